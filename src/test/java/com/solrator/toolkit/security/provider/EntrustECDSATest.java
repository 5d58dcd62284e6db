/*
 * Tests the toolkit's ECDSA Signature against Bouncy Castle. setUp converts one BC prime256v1 key
 * pair into the toolkit's ECParameters, ECDSAPrivateKey and ECDSAPublicKey with the same
 * generator, order, scalar and point, so that signatures cross in both directions. It registers BC
 * and the provider only if absent, and keeps the provider object so constructorNeedsTheProvider
 * can put it back. The other tests cover out-of-range and malformed signatures, reuse after a
 * rejection, the nonce's size on a 384-bit order, keys that are confined by a small ConfinedKey
 * subclass, refused keys, and the constructor's need for the registered provider.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvatix.util.pki.TestPki;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

public class EntrustECDSATest {

    private static final byte[] MESSAGE = "order 42: pay 100.00".getBytes();

    /**
     * Kept so that constructorNeedsTheProvider can re-register the same instance after removing it
     * by name.
     */
    private static Provider entrust;
    private static KeyPair bcPair;
    private static ECDSAPrivateKey privateKey;
    private static ECDSAPublicKey publicKey;

    @BeforeClass
    public static void setUp() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        entrust = Security.getProvider("Entrust");
        if (entrust == null) {
            entrust = new EntrustPKCS11();
            Security.addProvider(entrust);
        }
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime256v1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", "BC");
        generator.initialize(spec);
        bcPair = generator.generateKeyPair();
        // The toolkit's parameters hold only the generator point and the order n taken from the BC
        // curve spec.
        ECParameters params = new ECParameters(new ECPoint(spec.getG()), spec.getN());
        // Copies the private scalar D and the public point Q, so both key forms describe the same
        // pair.
        privateKey = new ECDSAPrivateKey(params, ((ECPrivateKey) bcPair.getPrivate()).getD());
        publicKey = new ECDSAPublicKey(params, new ECPoint(((ECPublicKey) bcPair.getPublic()).getQ()));
    }

    private static byte[] sign(PrivateKey key) throws Exception {
        // The class is built directly rather than through Signature.getInstance; its constructor
        // requires the provider to be registered.
        Signature signature = new EntrustECDSA();
        signature.initSign(key);
        signature.update(MESSAGE);
        return signature.sign();
    }

    private static boolean verify(byte[] message, byte[] signed) throws Exception {
        Signature signature = new EntrustECDSA();
        signature.initVerify(publicKey);
        signature.update(message);
        return signature.verify(signed);
    }

    /**
     * Encodes r and s as a DER SEQUENCE of two INTEGERs, the signature layout both BC and the
     * class under test read, so that invalid values can be crafted.
     */
    private static byte[] der(BigInteger r, BigInteger s) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(r));
        v.add(new DERInteger(s));
        return new DERSequence(v).getEncoded();
    }

    @Test
    public void signsAndVerifiesAlongsideBouncyCastle() throws Exception {
        // BC verifies under SHA1withECDSA, so this passes only if the class under test signs the
        // SHA-1 hash of the message.
        Signature bc = Signature.getInstance("SHA1withECDSA", "BC");
        bc.initVerify(bcPair.getPublic());
        bc.update(MESSAGE);
        assertTrue(bc.verify(sign(privateKey)));

        bc.initSign(bcPair.getPrivate());
        bc.update(MESSAGE);
        byte[] signed = bc.sign();
        assertTrue(verify(MESSAGE, signed));
        assertFalse(verify("order 42: pay 900.00".getBytes(), signed));
    }

    @Test
    public void verifyRejectsValuesOutOfRangeAndNonSignatures() throws Exception {
        BigInteger order = privateKey.getECParameters().getOrder();
        // Valid r and s lie in 1..n-1, so r = n and s = 0 are both out of range; verify must
        // return false, not throw.
        assertFalse(verify(MESSAGE, der(order, BigInteger.ONE)));
        assertFalse(verify(MESSAGE, der(BigInteger.ONE, BigInteger.ZERO)));
        try {
            // Four bytes that are not a DER sequence must make verify throw SignatureException.
            verify(MESSAGE, new byte[] {1, 2, 3, 4});
            fail();
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void verifyStartsAfreshAfterARejectedSignature() throws Exception {
        // One input is rejected by returning false, the other by throwing, so the reset is checked
        // on both paths.
        byte[][] rejected = {der(privateKey.getECParameters().getOrder(), BigInteger.ONE), {1, 2, 3, 4}};
        byte[] signed = sign(privateKey);
        Signature signature = new EntrustECDSA();
        signature.initVerify(publicKey);
        for (int i = 0; i < rejected.length; i++) {
            signature.update(MESSAGE);
            try {
                // The catch allows the throwing case; either way the next update and verify on the
                // same object must accept the real signature, so a rejection cannot leave stale
                // data behind.
                assertFalse(signature.verify(rejected[i]));
            } catch (SignatureException expected) {
            }
            signature.update(MESSAGE);
            assertTrue(signature.verify(signed));
        }
    }

    @Test
    public void nonceSpansAnOrderOfMoreThan320Bits() throws Exception {
        // The secp384r1 order n has 384 bits, so a nonce limited to 320 bits would show up below.
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp384r1");
        BigInteger n = spec.getN();
        BigInteger d = BigInteger.valueOf(123456789);
        ASN1Sequence rs = (ASN1Sequence) ASN1Object.fromByteArray(
                sign(new ECDSAPrivateKey(new ECParameters(new ECPoint(spec.getG()), n), d)));
        BigInteger r = ((DERInteger) rs.getObjectAt(0)).getValue();
        BigInteger s = ((DERInteger) rs.getObjectAt(1)).getValue();
        BigInteger e = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(MESSAGE));
        // Solves s = k^-1 (e + r·d) mod n for the nonce: k = s^-1 (e + r·d) mod n, where e is the
        // whole 160-bit SHA-1 value because it is shorter than n.
        BigInteger k = s.modInverse(n).multiply(e.add(r.multiply(d))).mod(n);
        // A k uniform below a 384-bit n is under 2^320 with probability about 2^320 / 2^384 =
        // 2^-64, so this check fails only if the nonce is restricted.
        assertTrue(k.bitLength() > 320);
    }

    @Test
    public void confinedKeySignsTheSha1Hash() throws Exception {
        // Confined.b returns its input, so the signature is whatever hash the class passed to the
        // key; it must equal the SHA-1 digest of MESSAGE.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(MESSAGE),
                sign(new Confined(true, "ECDSA")));
    }

    @Test
    public void refusesKeysItCannotSignWith() throws Exception {
        // A confined key that may not sign, a confined key naming RSA, and an ordinary RSA key:
        // each must be refused at initSign with InvalidKeyException.
        PrivateKey[] keys = {new Confined(false, "ECDSA"), new Confined(true, "RSA"),
            TestPki.rsa(512).getPrivate()};
        for (int i = 0; i < keys.length; i++) {
            try {
                new EntrustECDSA().initSign(keys[i]);
                fail(keys[i].getAlgorithm());
            } catch (InvalidKeyException expected) {
            }
        }
        try {
            // Calling engineSign on an object that was never initialized must throw
            // SignatureException.
            new EntrustECDSA().engineSign();
            fail();
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void constructorNeedsTheProvider() {
        // With the provider removed by name, the constructor must throw IllegalArgumentException;
        // finally re-adds the saved instance so that tests running later still find it.
        Security.removeProvider("Entrust");
        try {
            new EntrustECDSA();
            fail();
        } catch (IllegalArgumentException expected) {
        } finally {
            Security.addProvider(entrust);
        }
    }

    /** A confined key whose signature is the hash it was given. */
    private static final class Confined extends ConfinedKey {
        /**
         * Returned by c(); the refusal test expects a key whose c() is false to be rejected at
         * initSign.
         */
        private final boolean maySign;
        private final String algorithm;

        Confined(boolean maySign, String algorithm) {
            this.maySign = maySign;
            this.algorithm = algorithm;
        }

        public boolean c() {
            return maySign;
        }

        /**
         * Returns the hash unchanged, which lets a test compare the signature output with the
         * expected SHA-1 digest.
         */
        public byte[] b(byte[] hash) {
            return hash;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        /**
         * The key has no external form, so format and encoding are both null.
         */
        public String getFormat() {
            return null;
        }

        public byte[] getEncoded() {
            return null;
        }
    }
}
