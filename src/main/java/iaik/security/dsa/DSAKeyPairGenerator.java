/*
 * Generates DSA key pairs. The initialize methods store a random source, a key size, a force flag
 * or explicit domain parameters, and generateKeyPair reads them. If no parameters were given,
 * generateKeyPair looks them up in a static cache keyed by key size, or derives a new prime pair
 * with a SHA-based search and finds a generator for it. It then draws the private value x,
 * computes y = g^x mod p, and in FIPS mode signs and verifies a fixed message with the new pair.
 * The cache is shared by every instance, and each constructor call fills it with built-in sets the
 * first time.
 */
package iaik.security.dsa;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.md.SHA;
import iaik.security.random.SecRandom;
import iaik.utils.NumberTheory;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.Hashtable;

public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator {

    /**
     * Hashes seeds during the prime search. It is per-instance state, reset at the start of each
     * search, so generatePrimePair is synchronized to keep concurrent calls from mixing digests.
     */
    private MessageDigest digest = new SHA();

    private static final boolean legacyMode = false;
    private static final boolean strictMode = false;

    private static final  BigInteger ZERO = BigInteger.valueOf(0L);
    private static final  BigInteger ONE = BigInteger.valueOf(1L);
    private static final  BigInteger TWO = BigInteger.valueOf(2L);
    /**
     * Fixed message signed and then verified by checkPairwiseConsistency.
     */
    private static final byte[] testData = { 0x61, 0x62, 0x63 };

    /**
     * Modulus size in bits. The value -1 means unset, and generateKeyPair replaces it with 1024.
     */
    private int keySize;

    /**
     * When null, generateKeyPair fetches the SecRandom default and stores it here, so later calls
     * reuse it.
     */
    private SecureRandom random;

    /**
     * Key size (boxed Integer) to DSAParams, shared across instances. It is created by
     * initStandardParams in the constructor, and parameters generated at run time are added to it.
     */
    private static Hashtable paramCache;

    /**
     * Domain parameters for the next key pair. Null means generateKeyPair resolves them on its
     * next call. Once set, they are reused for every later pair until an initialize call replaces
     * or clears them.
     */
    private DSAParams params;

    /**
     * Set only by initialize(int, boolean, SecureRandom). When true, getOrGenerateParams skips the
     * cache and always builds new parameters.
     */
    private boolean forceGenerate;

    /**
     * Returns {p, q} with q a 160-bit probable prime and p an L-bit probable prime where q divides
     * p - 1, and L = 512 + 64t. For t outside 0..8 it returns null. The callers shown keep t in
     * range because generateKeyPair clamps the key size. Example: t = 8 gives L = 1024, n = 1023 /
     * 160 = 6 and b = 1023 % 160 = 63. t = 0 gives L = 512, n = 3 and b = 31.
     */
    private synchronized BigInteger[] generatePrimePair(int t) {

        if (t < 0 || t > 8) return null;

        int L = 512 + 64 * t;
        int n = (L - 1) / 160;
        int b = (L - 1) % 160;

        BigInteger TWOp159 = TWO.pow(159);
        BigInteger TWOp160 = TWO.pow(160);

        digest.reset();

        // Each pass picks a fresh seed. It loops until q is prime and one of the 4096 p candidates
        // for that q is also prime.
        for (;;) {
            // OR-ing in 2^159 fixes the seed at exactly 160 bits.
            BigInteger s = new BigInteger(160, random).or(TWOp159);
            BigInteger t1 = s.add(ONE).mod(TWOp160);
            // Hashes the two's-complement bytes from toByteArray. For a value with its top bit
            // set, those bytes include a leading zero byte.
            BigInteger H1 = new BigInteger(1, digest.digest(s.toByteArray()));
            BigInteger H2 = new BigInteger(1, digest.digest(t1.toByteArray()));
            // U = SHA(s) xor SHA((s + 1) mod 2^160). Setting bit 159 and bit 0 next makes q an odd
            // number of exactly 160 bits.
            BigInteger U = H1.xor(H2);
            BigInteger q = U.or(TWOp159).or(ONE);
            if (!NumberTheory.isProbablePrime(q))
                continue;

            // Offset starts at 2 and grows by n + 1 for each counter value, so every p candidate
            // hashes seed values not used before.
            int offset = 2;
            for (int counter = 0; counter < 4096; counter++) {
                BigInteger[] V = new BigInteger[n+1];
                BigInteger offsetBigInt = BigInteger.valueOf(offset);
                for (int i = 0; i <= n; i++) {
                    BigInteger iBigInt = BigInteger.valueOf(i);
                    // V[i] = SHA((s + offset + i) mod 2^160), with i running from 0 to n, which
                    // gives n + 1 blocks of up to 160 bits.
                    V[i] = new BigInteger(1, digest.digest((s.add(offsetBigInt).add(iBigInt).mod(TWOp160)).toByteArray()));
                }
                // Cuts the last block to b bits so W has L - 1 bits. For L = 1024 that is 6 * 160
                // + 63 = 1023.
                V[n] = V[n].mod(TWO.pow(b));
                BigInteger W = ZERO;
                // Joins the blocks into one number, W = sum of V[i] * 2^(160 i), with block 0
                // lowest.
                for (int i = 0, j = 0; i <= n; i++, j += 160) {
                    W = W.add(V[i].shiftLeft(j));
                }
                // Setting bit L - 1 puts X in [2^(L-1), 2^L).
                BigInteger X = W.add(TWO.pow(L-1));
                // c = X mod 2q, so X - c is a multiple of 2q. Then p = X - c + 1 satisfies p ≡ 1
                // (mod 2q), which makes q divide p - 1.
                BigInteger c = X.mod(q.shiftLeft(1));
                BigInteger p = X.subtract(c.subtract(ONE));
                // Subtracting c - 1 can push p below 2^(L-1), so that candidate is rejected before
                // the primality test.
                if (p.compareTo(TWO.pow(L-1)) >= 0)
                    if(NumberTheory.isProbablePrime(p)) {
                        return new BigInteger[] {p, q};
                    }
                offset += n + 1;
            }
        }
    }

    /**
     * Tries h = 2, 3, ... and returns the first h^((p-1)/q) mod p that is not 1. Since q is prime
     * and divides p - 1, that value has order q modulo the prime p.
     */
    private BigInteger findGenerator(BigInteger p, BigInteger q) {
        BigInteger pMinus1 = p.subtract(ONE);
        BigInteger exp = pMinus1.divide(q);
        BigInteger g = ONE;
        do  {
            g = g.add(ONE);
        } while (g.modPow(exp, p).equals(ONE));
        return g.modPow(exp, p);
    }

    /**
     * Returns the cached parameters for this key size unless forceGenerate is set or nothing is
     * cached. In that case it generates new ones with t = (keySize - 512) / 64 (for example 768
     * gives t = 4) and stores them, replacing any earlier entry. Other instances then see the new
     * entry.
     */
    private DSAParams getOrGenerateParams(int keySize) {

        DSAParams params = getCachedParams(keySize);

        if (forceGenerate || params == null) {
            BigInteger[] result = generatePrimePair((keySize - 512) / 64);
            BigInteger p = result[0];
            BigInteger q = result[1];
            BigInteger g = findGenerator(p, q);
            params = new DSAParams(p, q, g);
            cacheParams(keySize, params);
        }

        return params;
    }

    /**
     * Draws x uniformly enough from [1, q - 1].
     */
    private BigInteger generatePrivateValue(DSAParams params) {
        BigInteger q = params.getQ();
        // a few bits more than the subprime size to reduce the modulo bias
        int extraBits = 8;
        // For a 160-bit q this draws 168 random bits.
        int bits = q.bitLength() + extraBits;
        BigInteger x = new BigInteger(bits, random);
        // mod (q - 1) gives 0..q-2, and adding one shifts that to 1..q-1, so x is never zero.
        x = x.mod(q.subtract(ONE)).add(ONE);
        return x;
    }

    /**
     * The public value is y = g^x mod p.
     */
    private BigInteger computePublicValue(DSAParams params, BigInteger x) {
        BigInteger p = params.getP();
        return params.getG().modPow(x, p);
    }

    /**
     * Signs a fixed message with the new private key and verifies it with the public key. A
     * mismatch, a failed sign or verify, or a missing provider, puts the security engine into its
     * error state instead of throwing.
     */
    private void checkPairwiseConsistency(KeyPair keyPair) {
        try {
            // Asks for DSA from one provider named in the call. If that provider is not
            // registered, the NoSuchProviderException branch sets the error state.
            Signature sig = Signature.getInstance("DSA", "Entrust");
            sig.initSign(keyPair.getPrivate());
            sig.update(testData);
            byte[] signature = sig.sign();
            // The same Signature object is switched to verify mode, so the data must be fed again
            // before verify.
            sig.initVerify(keyPair.getPublic());
            sig.update(testData);
            if (!sig.verify(signature)) {
                SecurityEngine.setErrorState("DSA pair-wise consistency test failed");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            SecurityEngine.setErrorState("Unable to perform pair-wise consistency test - please ensure all required Providers are registered");
        } catch (InvalidKeyException | SignatureException e) {
            SecurityEngine.setErrorState("DSA pair-wise consistency test failed");
        }
    }

    /**
     * Order matters: the crypto-allowed check runs before any field is touched, defaults are
     * applied before clamping, and parameters are resolved before x and y are drawn. Key sizes are
     * clamped to 512..1024 and rounded down to a multiple of 64.
     */
    public KeyPair generateKeyPair() {

        SecurityEngine.assertCryptoOperationsAllowed();

        // The default is stored in the field, so later calls reuse it.
        if (random == null) {
            random = SecRandom.getDefault();
        }

        // initialize(DSAParams, ...) also leaves keySize at -1. In that case params is already
        // set, so the 1024 chosen here is not used to pick parameters.
        if (keySize == -1) {
            keySize = 1024;
        }

        // Example: 2048 is clamped to 1024. 1000 stays in range and is then masked with 0xffc0,
        // which clears the low six bits: 1000 becomes 960 and 700 becomes 640.
        if (keySize < 512) keySize = 512;
        if (keySize > 1024) keySize = 1024;

        // Must be one of 512 - 1024 bits, in 64-bit increments.

        keySize = keySize & 0xffc0;

        // Only a null params triggers lookup or generation. After that the same parameters serve
        // every later key pair from this instance.
        if (params == null) {
            params = getOrGenerateParams(keySize);
        }

        BigInteger x = generatePrivateValue(params);
        BigInteger y = computePublicValue(params, x);

        // Both keys carry the same params object as their domain parameters.
        DSAPublicKey pubKey = new DSAPublicKey(y, params);
        DSAPrivateKey prvKey = new DSAPrivateKey(x, params);
        KeyPair keyPair = new KeyPair(pubKey, prvKey);
        // The check runs only in FIPS mode. A failure sets the engine error state, and the key
        // pair is still returned.
        if (SecurityEngine.isInFIPSMode()) {
            checkPairwiseConsistency(keyPair);
        }
        return keyPair;
    }

    /**
     * DSAParameterSpec implements java.security.interfaces.DSAParams, so the cast succeeds. Any
     * other spec type, or null, fails the instanceof test and throws.
     */
    public void initialize(java.security.spec.AlgorithmParameterSpec param, java.security.SecureRandom rand) throws java.security.InvalidAlgorithmParameterException {
        if (param instanceof DSAParameterSpec) {
            initialize((java.security.interfaces.DSAParams) param, rand);
        }
        else {
            throw new InvalidAlgorithmParameterException ("Not a DSAParameterSpec");
        }
    }

    /**
     * Copies the given parameters into a DSAParams, so generateKeyPair uses them directly and
     * never consults the cache. keySize is reset to -1, and forceGenerate is left as it was.
     */
    public void initialize(java.security.interfaces.DSAParams params, java.security.SecureRandom random) throws java.security.InvalidParameterException {
        this.random = random;
        this.keySize = -1;
        this.params = new DSAParams(params);
    }

    /**
     * With genParams true, the next generateKeyPair builds fresh parameters for this size even if
     * the cache has them, then overwrites the cached entry. Clearing params forces that
     * resolution.
     */
    public void initialize(int modulusLength, boolean genParams, java.security.SecureRandom random) throws java.security.InvalidParameterException {
        this.random = random;
        this.keySize = modulusLength;
        this.forceGenerate = genParams;
        this.params = null;
    }

    /**
     * Clears params so the next key pair resolves them for the new size. forceGenerate keeps
     * whatever an earlier call set.
     */
    public void initialize(int modulusLength, java.security.SecureRandom random) {
        this.random = random;
        this.keySize = modulusLength;
        this.params = null;
    }

    /**
     * A null random here makes generateKeyPair fall back to the SecRandom default.
     */
    public void initialize(int modulusLength) {
        initialize(modulusLength, null);
    }

    /**
     * Big-endian two's-complement bytes for the built-in 512-bit entry, read with new
     * BigInteger(byte[]) in initStandardParams. A leading zero byte keeps a value positive when
     * the next byte's top bit is set.
     */
    private static final byte[] prime512 = {
            (byte)0x00, (byte)0xc1, (byte)0x6c, (byte)0xba, (byte)0xd3, (byte)0x4d, (byte)0x47, (byte)0x5e,
            (byte)0xc5, (byte)0x39, (byte)0x66, (byte)0x95, (byte)0xd6, (byte)0x94, (byte)0xbc, (byte)0x8b,
            (byte)0xc4, (byte)0x7e, (byte)0x59, (byte)0x8e, (byte)0x23, (byte)0xb5, (byte)0xa9, (byte)0xd7,
            (byte)0xc5, (byte)0xce, (byte)0xc8, (byte)0x2d, (byte)0x65, (byte)0xb6, (byte)0x82, (byte)0x7d,
            (byte)0x44, (byte)0xe9, (byte)0x53, (byte)0x78, (byte)0x48, (byte)0x47, (byte)0x30, (byte)0xc0,
            (byte)0xbf, (byte)0xf1, (byte)0xf4, (byte)0xcb, (byte)0x56, (byte)0xf4, (byte)0x7c, (byte)0x6e,
            (byte)0x51, (byte)0x05, (byte)0x4b, (byte)0xe8, (byte)0x92, (byte)0x00, (byte)0xf3, (byte)0x0d,
            (byte)0x43, (byte)0xdc, (byte)0x4f, (byte)0xef, (byte)0x96, (byte)0x24, (byte)0xd4, (byte)0x66,
            (byte)0x5b
    };

    /**
     * Subprime for the built-in 512-bit entry, paired with prime512 and generator512.
     */
    private static final byte[] subprime512 = {
            (byte)0x00,
            (byte)0xb7, (byte)0xb8, (byte)0x10, (byte)0xb5, (byte)0x8c, (byte)0x09, (byte)0x34,
            (byte)0xf6, (byte)0x42, (byte)0x87, (byte)0x8f, (byte)0x36, (byte)0x0b, (byte)0x96, (byte)0xd7,
            (byte)0xcc, (byte)0x26, (byte)0xb5, (byte)0x3e, (byte)0x4d
    };

    private static final byte[] generator512 =
    {
            (byte) 0x4c, (byte) 0x53, (byte) 0xc7, (byte) 0x26, (byte) 0xbd, (byte) 0xbf, (byte) 0xbb, (byte) 0xa6,
            (byte) 0x54, (byte) 0x9d, (byte) 0x7e, (byte) 0x73, (byte) 0x19, (byte) 0x39, (byte) 0xc6, (byte) 0xc9,
            (byte) 0x3a, (byte) 0x86, (byte) 0x9a, (byte) 0x27, (byte) 0xc5, (byte) 0xdb, (byte) 0x17, (byte) 0xba,
            (byte) 0x3c, (byte) 0xac, (byte) 0x58, (byte) 0x9d, (byte) 0x7b, (byte) 0x3e, (byte) 0x00, (byte) 0x3f,
            (byte) 0xa7, (byte) 0x35, (byte) 0xf2, (byte) 0x90, (byte) 0xcf, (byte) 0xd0, (byte) 0x7a, (byte) 0x3e,
            (byte) 0xf1, (byte) 0x0f, (byte) 0x35, (byte) 0x15, (byte) 0x5f, (byte) 0x1a, (byte) 0x2e, (byte) 0xf7,
            (byte) 0x03, (byte) 0x35, (byte) 0xaf, (byte) 0x7b, (byte) 0x6a, (byte) 0x52, (byte) 0x11, (byte) 0xa1,
            (byte) 0x10, (byte) 0x35, (byte) 0x18, (byte) 0xfb, (byte) 0xa4, (byte) 0x4e, (byte) 0x97, (byte) 0x18
    };

    /**
     * Prime, subprime and generator tables for the 768-bit cache entry are built together in
     * initStandardParams.
     */
    private static final byte[] prime768 = {
            (byte) 0x00, (byte) 0xe4, (byte) 0xfd, (byte) 0xbd, (byte) 0xec, (byte) 0x27, (byte) 0x3a, (byte) 0xb8,
            (byte) 0x86, (byte) 0x2e, (byte) 0x27, (byte) 0x6d, (byte) 0x5f, (byte) 0xee, (byte) 0x67, (byte) 0x48,
            (byte) 0xb2, (byte) 0x3f, (byte) 0xcc, (byte) 0x72, (byte) 0x65, (byte) 0xff, (byte) 0xc6, (byte) 0x00,
            (byte) 0xcd, (byte) 0x01, (byte) 0xe0, (byte) 0x33, (byte) 0x68, (byte) 0xaa, (byte) 0xb5, (byte) 0x48,
            (byte) 0x72, (byte) 0xaa, (byte) 0x6c, (byte) 0x98, (byte) 0xf4, (byte) 0xd7, (byte) 0x96, (byte) 0xbb,
            (byte) 0x7d, (byte) 0x90, (byte) 0xcc, (byte) 0xb3, (byte) 0x6a, (byte) 0x45, (byte) 0xf5, (byte) 0x5a,
            (byte) 0x05, (byte) 0xbb, (byte) 0xa0, (byte) 0x6d, (byte) 0xdd, (byte) 0xd5, (byte) 0x3d, (byte) 0x1b,
            (byte) 0x41, (byte) 0x19, (byte) 0x60, (byte) 0xda, (byte) 0x09, (byte) 0x6f, (byte) 0xac, (byte) 0x07,
            (byte) 0x5f, (byte) 0x28, (byte) 0x33, (byte) 0xbf, (byte) 0x8f, (byte) 0x17, (byte) 0x3b, (byte) 0xea,
            (byte) 0x96, (byte) 0xca, (byte) 0x53, (byte) 0x02, (byte) 0x6a, (byte) 0x43, (byte) 0xb1, (byte) 0x7c,
            (byte) 0x9c, (byte) 0x00, (byte) 0xfd, (byte) 0x51, (byte) 0xb6, (byte) 0x9e, (byte) 0xa4, (byte) 0x04,
            (byte) 0xc0, (byte) 0xd6, (byte) 0x09, (byte) 0x6b, (byte) 0xaa, (byte) 0x65, (byte) 0x4b, (byte) 0xdd,
            (byte) 0x2b
    };

    private static final byte[] generator768 = {
            (byte) 0x62, (byte) 0xf9, (byte) 0x74, (byte) 0x5a, (byte) 0x06, (byte) 0xfb, (byte) 0x0f, (byte) 0xa3,
            (byte) 0xa9, (byte) 0x4e, (byte) 0xb6, (byte) 0xe6, (byte) 0xd8, (byte) 0xfd, (byte) 0x4e, (byte) 0xc8,
            (byte) 0x1c, (byte) 0xe0, (byte) 0x4b, (byte) 0x1a, (byte) 0x66, (byte) 0xf4, (byte) 0xc2, (byte) 0xe7,
            (byte) 0xe0, (byte) 0xfc, (byte) 0x2b, (byte) 0x74, (byte) 0x51, (byte) 0x25, (byte) 0x29, (byte) 0xd3,
            (byte) 0x38, (byte) 0x16, (byte) 0xc2, (byte) 0xa6, (byte) 0xbf, (byte) 0x90, (byte) 0x3a, (byte) 0x17,
            (byte) 0xe8, (byte) 0x40, (byte) 0x66, (byte) 0x42, (byte) 0xea, (byte) 0x4c, (byte) 0xf2, (byte) 0x9e,
            (byte) 0x7f, (byte) 0xd6, (byte) 0xd1, (byte) 0x2e, (byte) 0x16, (byte) 0x73, (byte) 0x4f, (byte) 0x06,
            (byte) 0x53, (byte) 0x5b, (byte) 0xfb, (byte) 0xd1, (byte) 0xa6, (byte) 0x1c, (byte) 0x36, (byte) 0xf1,
            (byte) 0x28, (byte) 0xba, (byte) 0xf4, (byte) 0x7a, (byte) 0x1e, (byte) 0x62, (byte) 0x0d, (byte) 0xfa,
            (byte) 0xdc, (byte) 0xf5, (byte) 0x6c, (byte) 0x76, (byte) 0xe4, (byte) 0x8c, (byte) 0x47, (byte) 0x9c,
            (byte) 0xc2, (byte) 0x0c, (byte) 0x2b, (byte) 0xfb, (byte) 0xb3, (byte) 0x6f, (byte) 0xaa, (byte) 0x8c,
            (byte) 0x36, (byte) 0x83, (byte) 0x4e, (byte) 0x96, (byte) 0xc8, (byte) 0x44, (byte) 0x20, (byte) 0xd0
    };

    private static final byte[] subprime768 = {
            (byte) 0x00, (byte) 0x83, (byte) 0xdc, (byte) 0x95, (byte) 0xb2, (byte) 0x05, (byte) 0x6a, (byte) 0x69,
            (byte) 0xa4, (byte) 0xe3, (byte) 0x88, (byte) 0x17, (byte) 0x72, (byte) 0xb3, (byte) 0x04, (byte) 0x6a,
            (byte) 0x77, (byte) 0x02, (byte) 0x1a, (byte) 0x7d, (byte) 0x69
    };

    /**
     * Prime for the built-in 1024-bit entry, the size generateKeyPair uses by default.
     */
    private static final byte[] prime1024 = {
            (byte) 0x00, (byte) 0x82, (byte) 0x7d, (byte) 0xd4, (byte) 0x9c, (byte) 0xa2, (byte) 0x05, (byte) 0x69,
            (byte) 0x84, (byte) 0xe9, (byte) 0x83, (byte) 0x71, (byte) 0xb1, (byte) 0x34, (byte) 0x0d, (byte) 0x5d,
            (byte) 0x71, (byte) 0x83, (byte) 0x92, (byte) 0x85, (byte) 0xb2, (byte) 0x5a, (byte) 0xca, (byte) 0xa3,
            (byte) 0x82, (byte) 0xd7, (byte) 0xac, (byte) 0x38, (byte) 0x6e, (byte) 0x94, (byte) 0x40, (byte) 0x84,
            (byte) 0x3f, (byte) 0x0a, (byte) 0x46, (byte) 0x7a, (byte) 0xa8, (byte) 0x75, (byte) 0xa8, (byte) 0xc1,
            (byte) 0xca, (byte) 0x3b, (byte) 0x70, (byte) 0xba, (byte) 0x6a, (byte) 0x97, (byte) 0x07, (byte) 0x12,
            (byte) 0xf6, (byte) 0xb1, (byte) 0x99, (byte) 0xed, (byte) 0x3e, (byte) 0xec, (byte) 0x53, (byte) 0x13,
            (byte) 0xf3, (byte) 0x94, (byte) 0x0a, (byte) 0x67, (byte) 0xbb, (byte) 0xd6, (byte) 0x9f, (byte) 0x38,
            (byte) 0x72, (byte) 0x29, (byte) 0x61, (byte) 0xab, (byte) 0x02, (byte) 0x3d, (byte) 0x17, (byte) 0xa1,
            (byte) 0x33, (byte) 0x3c, (byte) 0x52, (byte) 0x23, (byte) 0x5d, (byte) 0x9f, (byte) 0xb7, (byte) 0xd1,
            (byte) 0x0e, (byte) 0x95, (byte) 0xe3, (byte) 0xa5, (byte) 0x5e, (byte) 0xf9, (byte) 0xb0, (byte) 0x4f,
            (byte) 0xc7, (byte) 0xc9, (byte) 0x20, (byte) 0xc5, (byte) 0x72, (byte) 0xda, (byte) 0x7a, (byte) 0xc3,
            (byte) 0xd5, (byte) 0x0f, (byte) 0x24, (byte) 0x0d, (byte) 0xbb, (byte) 0x8e, (byte) 0x54, (byte) 0xda,
            (byte) 0x9e, (byte) 0xbb, (byte) 0x70, (byte) 0x21, (byte) 0x11, (byte) 0xc5, (byte) 0x35, (byte) 0x82,
            (byte) 0xe5, (byte) 0x35, (byte) 0x85, (byte) 0x2e, (byte) 0x9f, (byte) 0x59, (byte) 0x39, (byte) 0x79,
            (byte) 0xb3, (byte) 0x32, (byte) 0x50, (byte) 0xc8, (byte) 0x86, (byte) 0x83, (byte) 0x96, (byte) 0x19,
            (byte) 0x17
    };

    private static final byte[] subprime1024 = {
            (byte) 0x00, (byte) 0xfa, (byte) 0x50, (byte) 0x79, (byte) 0xda, (byte) 0xfa, (byte) 0x3f, (byte) 0x3a,
            (byte) 0xb1, (byte) 0xe8, (byte) 0x0a, (byte) 0x6d, (byte) 0xf5, (byte) 0xbd, (byte) 0x16, (byte) 0xf2,
            (byte) 0x24, (byte) 0xd8, (byte) 0xf8, (byte) 0xd7, (byte) 0x1b
    };

    private static final byte[] generator1024 = {
            (byte) 0x4f, (byte) 0xbd, (byte) 0xf5, (byte) 0x2e, (byte) 0x33, (byte) 0x04, (byte) 0xf0, (byte) 0x51,
            (byte) 0xc1, (byte) 0x7c, (byte) 0xa5, (byte) 0x5c, (byte) 0x93, (byte) 0x81, (byte) 0xb5, (byte) 0xc1,
            (byte) 0x7d, (byte) 0x4c, (byte) 0x20, (byte) 0x50, (byte) 0x76, (byte) 0x85, (byte) 0x34, (byte) 0x50,
            (byte) 0xcf, (byte) 0xd9, (byte) 0xfc, (byte) 0x72, (byte) 0xb2, (byte) 0xe1, (byte) 0xb2, (byte) 0xb1,
            (byte) 0x6f, (byte) 0xa0, (byte) 0x10, (byte) 0x48, (byte) 0xb8, (byte) 0xff, (byte) 0x17, (byte) 0xe7,
            (byte) 0xa9, (byte) 0x0a, (byte) 0xe1, (byte) 0xe0, (byte) 0x18, (byte) 0x05, (byte) 0x3e, (byte) 0x34,
            (byte) 0xd9, (byte) 0xd5, (byte) 0x61, (byte) 0xdf, (byte) 0x71, (byte) 0x4c, (byte) 0xc8, (byte) 0xdc,
            (byte) 0x92, (byte) 0xb1, (byte) 0x51, (byte) 0xb5, (byte) 0xdf, (byte) 0x66, (byte) 0x59, (byte) 0x70,
            (byte) 0x6b, (byte) 0x5e, (byte) 0x57, (byte) 0xc3, (byte) 0x19, (byte) 0xa2, (byte) 0xd6, (byte) 0x58,
            (byte) 0x3b, (byte) 0x7d, (byte) 0x32, (byte) 0xd2, (byte) 0xe9, (byte) 0xe1, (byte) 0xf1, (byte) 0x66,
            (byte) 0x3e, (byte) 0xaa, (byte) 0xac, (byte) 0x46, (byte) 0x0d, (byte) 0xcd, (byte) 0x4e, (byte) 0x67,
            (byte) 0x70, (byte) 0x36, (byte) 0xf7, (byte) 0xf9, (byte) 0xbe, (byte) 0x0b, (byte) 0x2e, (byte) 0x16,
            (byte) 0xa0, (byte) 0x5d, (byte) 0x69, (byte) 0x5d, (byte) 0x5b, (byte) 0x81, (byte) 0x13, (byte) 0xa9,
            (byte) 0x03, (byte) 0xcb, (byte) 0x38, (byte) 0x63, (byte) 0x56, (byte) 0x1a, (byte) 0xbd, (byte) 0x36,
            (byte) 0x4a, (byte) 0x5d, (byte) 0x6c, (byte) 0x15, (byte) 0x66, (byte) 0x17, (byte) 0xfa, (byte) 0x10,
            (byte) 0xa3, (byte) 0x20, (byte) 0x99, (byte) 0xe1, (byte) 0xd2, (byte) 0x34, (byte) 0x77, (byte) 0x13
    };

    /**
     * Prime for the entry cached under key 2048. generateKeyPair clamps sizes to at most 1024, so
     * it never looks up this key itself.
     */
    private static final byte[] prime2048 = {
            (byte) 0x00, (byte) 0x82, (byte) 0x7d, (byte) 0xd4, (byte) 0x9c, (byte) 0xa2, (byte) 0x05, (byte) 0x69,
            (byte) 0x84, (byte) 0xe9, (byte) 0x83, (byte) 0x71, (byte) 0xb1, (byte) 0x34, (byte) 0x0d, (byte) 0x5d,
            (byte) 0x71, (byte) 0x83, (byte) 0x92, (byte) 0x85, (byte) 0xb2, (byte) 0x5a, (byte) 0xca, (byte) 0xa3,
            (byte) 0x82, (byte) 0xd7, (byte) 0xac, (byte) 0x38, (byte) 0x6e, (byte) 0x94, (byte) 0x40, (byte) 0x84,
            (byte) 0x3f, (byte) 0x0a, (byte) 0x46, (byte) 0x7a, (byte) 0xa8, (byte) 0x75, (byte) 0xa8, (byte) 0xc1,
            (byte) 0xca, (byte) 0x3b, (byte) 0x70, (byte) 0xba, (byte) 0x6a, (byte) 0x97, (byte) 0x07, (byte) 0x12,
            (byte) 0xf6, (byte) 0xb1, (byte) 0x99, (byte) 0xed, (byte) 0x3e, (byte) 0xec, (byte) 0x53, (byte) 0x13,
            (byte) 0xf3, (byte) 0x94, (byte) 0x0a, (byte) 0x67, (byte) 0xbb, (byte) 0xd6, (byte) 0x9f, (byte) 0x38,
            (byte) 0x72, (byte) 0x29, (byte) 0x61, (byte) 0xab, (byte) 0x02, (byte) 0x3d, (byte) 0x17, (byte) 0xa1,
            (byte) 0x33, (byte) 0x3c, (byte) 0x52, (byte) 0x23, (byte) 0x5d, (byte) 0x9f, (byte) 0xb7, (byte) 0xd1,
            (byte) 0x0e, (byte) 0x95, (byte) 0xe3, (byte) 0xa5, (byte) 0x5e, (byte) 0xf9, (byte) 0xb0, (byte) 0x4f,
            (byte) 0xc7, (byte) 0xc9, (byte) 0x20, (byte) 0xc5, (byte) 0x72, (byte) 0xda, (byte) 0x7a, (byte) 0xc3,
            (byte) 0xd5, (byte) 0x0f, (byte) 0x24, (byte) 0x0d, (byte) 0xbb, (byte) 0x8e, (byte) 0x54, (byte) 0xda,
            (byte) 0x9e, (byte) 0xbb, (byte) 0x70, (byte) 0x21, (byte) 0x11, (byte) 0xc5, (byte) 0x35, (byte) 0x82,
            (byte) 0xe5, (byte) 0x35, (byte) 0x85, (byte) 0x2e, (byte) 0x9f, (byte) 0x59, (byte) 0x39, (byte) 0x79,
            (byte) 0xb3, (byte) 0x32, (byte) 0x50, (byte) 0xc8, (byte) 0x86, (byte) 0x83, (byte) 0x96, (byte) 0x19,
            (byte) 0x17
    };

    private static final byte[] subprime2048 = {
            (byte) 0x00, (byte) 0xfa, (byte) 0x50, (byte) 0x79, (byte) 0xda, (byte) 0xfa, (byte) 0x3f, (byte) 0x3a,
            (byte) 0xb1, (byte) 0xe8, (byte) 0x0a, (byte) 0x6d, (byte) 0xf5, (byte) 0xbd, (byte) 0x16, (byte) 0xf2,
            (byte) 0x24, (byte) 0xd8, (byte) 0xf8, (byte) 0xd7, (byte) 0x1b
    };

    private static final byte[] generator2048 = {
            (byte) 0x4f, (byte) 0xbd, (byte) 0xf5, (byte) 0x2e, (byte) 0x33, (byte) 0x04, (byte) 0xf0, (byte) 0x51,
            (byte) 0xc1, (byte) 0x7c, (byte) 0xa5, (byte) 0x5c, (byte) 0x93, (byte) 0x81, (byte) 0xb5, (byte) 0xc1,
            (byte) 0x7d, (byte) 0x4c, (byte) 0x20, (byte) 0x50, (byte) 0x76, (byte) 0x85, (byte) 0x34, (byte) 0x50,
            (byte) 0xcf, (byte) 0xd9, (byte) 0xfc, (byte) 0x72, (byte) 0xb2, (byte) 0xe1, (byte) 0xb2, (byte) 0xb1,
            (byte) 0x6f, (byte) 0xa0, (byte) 0x10, (byte) 0x48, (byte) 0xb8, (byte) 0xff, (byte) 0x17, (byte) 0xe7,
            (byte) 0xa9, (byte) 0x0a, (byte) 0xe1, (byte) 0xe0, (byte) 0x18, (byte) 0x05, (byte) 0x3e, (byte) 0x34,
            (byte) 0xd9, (byte) 0xd5, (byte) 0x61, (byte) 0xdf, (byte) 0x71, (byte) 0x4c, (byte) 0xc8, (byte) 0xdc,
            (byte) 0x92, (byte) 0xb1, (byte) 0x51, (byte) 0xb5, (byte) 0xdf, (byte) 0x66, (byte) 0x59, (byte) 0x70,
            (byte) 0x6b, (byte) 0x5e, (byte) 0x57, (byte) 0xc3, (byte) 0x19, (byte) 0xa2, (byte) 0xd6, (byte) 0x58,
            (byte) 0x3b, (byte) 0x7d, (byte) 0x32, (byte) 0xd2, (byte) 0xe9, (byte) 0xe1, (byte) 0xf1, (byte) 0x66,
            (byte) 0x3e, (byte) 0xaa, (byte) 0xac, (byte) 0x46, (byte) 0x0d, (byte) 0xcd, (byte) 0x4e, (byte) 0x67,
            (byte) 0x70, (byte) 0x36, (byte) 0xf7, (byte) 0xf9, (byte) 0xbe, (byte) 0x0b, (byte) 0x2e, (byte) 0x16,
            (byte) 0xa0, (byte) 0x5d, (byte) 0x69, (byte) 0x5d, (byte) 0x5b, (byte) 0x81, (byte) 0x13, (byte) 0xa9,
            (byte) 0x03, (byte) 0xcb, (byte) 0x38, (byte) 0x63, (byte) 0x56, (byte) 0x1a, (byte) 0xbd, (byte) 0x36,
            (byte) 0x4a, (byte) 0x5d, (byte) 0x6c, (byte) 0x15, (byte) 0x66, (byte) 0x17, (byte) 0xfa, (byte) 0x10,
            (byte) 0xa3, (byte) 0x20, (byte) 0x99, (byte) 0xe1, (byte) 0xd2, (byte) 0x34, (byte) 0x77, (byte) 0x13
    };

    /**
     * Stores under a boxed Integer key, replacing any earlier entry. It returns true only when the
     * key had no entry before, and the callers shown ignore the result. Hashtable methods are
     * synchronized, so concurrent puts do not corrupt the table.
     */
    private static boolean cacheParams(int keySize, DSAParams params) {
        return (paramCache.put(new Integer(keySize), params) == null);
    }

    /**
     * Returns null when nothing is cached for this size. paramCache must already exist, which the
     * constructor ensures by calling initStandardParams.
     */
    private static DSAParams getCachedParams(int keySize) {
        return (DSAParams) paramCache.get(new Integer(keySize));
    }

    /**
     * Fills the shared cache with the built-in sets for 512, 768, 1024 and 2048 bits, once.
     */
    private static synchronized void initStandardParams() {
        // The null check makes later calls do nothing. Because the method is static synchronized,
        // concurrent constructors fill the table only once.
        if (paramCache != null) return;
        paramCache = new Hashtable();
        // Each entry is built from the prime, subprime and generator tables for that size.
        cacheParams(512, new DSAParams(new BigInteger(prime512), new BigInteger(subprime512), new BigInteger(generator512)));
        cacheParams(768, new DSAParams(new BigInteger(prime768), new BigInteger(subprime768), new BigInteger(generator768)));
        cacheParams(1024, new DSAParams(new BigInteger(prime1024), new BigInteger(subprime1024), new BigInteger(generator1024)));
        cacheParams(2048, new DSAParams(new BigInteger(prime2048), new BigInteger(subprime2048), new BigInteger(generator2048)));
    }

    /**
     * Registers the algorithm name "DSA" with the JCA base class. It fills the shared cache before
     * any lookup can happen, then marks random, key size and parameters as unset, so
     * generateKeyPair applies its defaults unless initialize is called first.
     */
    public DSAKeyPairGenerator() {
        super("DSA");
        initStandardParams();
        this.random    = null;
        this.keySize   = -1;
        this.forceGenerate = false;
        this.params    = null;
    }

}
