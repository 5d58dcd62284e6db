/*
 * Stand-in for iaik.utils.NumberTheory (number theory helpers of the iaik toolkit, which no
 * registry serves): the primality test, through BigInteger's Miller-Rabin and Lucas tests.
 */
package iaik.utils;

import java.math.BigInteger;

public final class NumberTheory {

    private NumberTheory() {
    }

    /** True when n is prime with an error chance below 2^-100. */
    public static boolean isProbablePrime(BigInteger n) {
        return n.isProbablePrime(100);
    }
}
