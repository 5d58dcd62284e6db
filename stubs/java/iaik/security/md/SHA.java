/*
 * Stand-in for iaik.security.md.SHA (the iaik toolkit's SHA-1 MessageDigest, which no registry
 * serves): computes SHA-1 with Bouncy Castle's SHA1Digest.
 */
package iaik.security.md;

import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class SHA extends MessageDigest {

    private final SHA1Digest digest = new SHA1Digest();

    public SHA() {
        super("SHA");
    }

    protected int engineGetDigestLength() {
        return digest.getDigestSize();
    }

    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    protected byte[] engineDigest() {
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    protected void engineReset() {
        digest.reset();
    }
}
