/*
 * Stand-in for iaik.utils.CryptoUtils (block helpers of the iaik toolkit, which no registry
 * serves).
 */
package iaik.utils;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** True when both blocks have the same length and the same bytes. */
    public static boolean equalsBlock(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        int difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference |= a[i] ^ b[i];
        }
        return difference == 0;
    }

    /** out[i] = a[i] XOR b[i] over the length of a. */
    public static void xorBlock(byte[] a, byte[] b, byte[] out) {
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
    }
}
