/*
 * Tests the provider's DSA Signature with one key pair it generates. Signatures are exchanged with
 * the JDK's SUN provider in both directions, out-of-range and malformed signatures are rejected,
 * and keys of another algorithm are refused. The sign and verify helpers take the algorithm and
 * provider names, so each check states which provider signs and which verifies.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvatix.util.pki.TestPki;

public class EntrustDSAPKCS11Test {

    private static final byte[] MESSAGE = "payment order 1".getBytes();
    private static final byte[] CHANGED = "payment order 2".getBytes();

    private static KeyPair pair;

    @BeforeClass
    public static void makePair() throws Exception {
        // Registers the provider only when it is absent, since other test classes in the same JVM
        // may already have added it.
        if (Security.getProvider("Entrust") == null) {
            Security.addProvider(new EntrustPKCS11());
        }
        // No initialize call, so the provider's default key size and parameters are used.
        pair = KeyPairGenerator.getInstance("DSA", "Entrust").generateKeyPair();
    }

    private static byte[] sign(String algorithm, String provider, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        signature.update(MESSAGE);
        return signature.sign();
    }

    private static boolean verify(String algorithm, String provider, PublicKey key, byte[] data,
            byte[] sig) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(sig);
    }

    @Test
    public void signaturesInteroperateWithTheJdk() throws Exception {
        // Rebuilds both keys from their X.509 and PKCS#8 encodings through SUN, so the JDK signs
        // and verifies with its own key objects.
        KeyFactory factory = KeyFactory.getInstance("DSA", "SUN");
        PublicKey jdkPublic = factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        PrivateKey jdkPrivate = factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));

        // The provider signs under the name DSA and SUN verifies under SHA1withDSA, so the two
        // only interoperate if the provider's DSA hashes with SHA-1.
        byte[] ours = sign("DSA", "Entrust", pair.getPrivate());
        assertTrue(verify("SHA1withDSA", "SUN", jdkPublic, MESSAGE, ours));
        assertFalse(verify("SHA1withDSA", "SUN", jdkPublic, CHANGED, ours));

        byte[] theirs = sign("SHA1withDSA", "SUN", jdkPrivate);
        assertTrue(verify("DSA", "Entrust", pair.getPublic(), MESSAGE, theirs));
        // Passing SUN's public key object shows that the provider also verifies with a
        // DSAPublicKey it did not create.
        assertTrue(verify("DSA", "Entrust", jdkPublic, MESSAGE, theirs));
        assertFalse(verify("DSA", "Entrust", pair.getPublic(), CHANGED, theirs));
    }

    @Test
    public void rejectsOutOfRangeAndMalformedSignatures() throws Exception {
        // s must lie in 1..q-1, so an encoding with r = 1 and s = q is well formed but out of
        // range, and verify must return false instead of throwing.
        BigInteger q = ((DSAPublicKey) pair.getPublic()).getParams().getQ();
        ASN1EncodableVector rs = new ASN1EncodableVector();
        rs.add(new DERInteger(BigInteger.ONE));
        rs.add(new DERInteger(q));
        assertFalse(verify("DSA", "Entrust", pair.getPublic(), MESSAGE, new DERSequence(rs).getDEREncoded()));
        try {
            // Three bytes are not a DER sequence of two integers, so verify must throw
            // SignatureException.
            verify("DSA", "Entrust", pair.getPublic(), MESSAGE, new byte[] { 1, 2, 3 });
            fail("a malformed signature must throw");
        } catch (SignatureException expected) {
        }
    }

    @Test(expected = InvalidKeyException.class)
    public void rejectsKeysOfOtherAlgorithms() throws Exception {
        // Signing with a 512-bit RSA private key must fail at initSign with InvalidKeyException.
        Signature.getInstance("DSA", "Entrust").initSign(TestPki.rsa(512).getPrivate());
    }
}
