/*
 * Tests X509Cert on certificates generated with Bouncy Castle. It covers parsing from DER bytes,
 * from Base64 text wrapped into lines, and from X509Cert's own structure. It checks the issuer,
 * subject and signature algorithm names X509Cert reports, and its public key as a typed JKey the
 * software session can use. It also checks the error code for bytes that are not a certificate.
 */
package com.lorvatix.util.pki.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class X509CertTest {

    /** A certificate for the pair, signed by itself with the given algorithm. */
    private static X509Certificate cert(KeyPair pair, String sigAlg) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial is fixed at 7, and the certificate is valid for one day from now.
        gen.setSerialNumber(BigInteger.valueOf(7));
        gen.setIssuerDN(new X500Principal("CN=Signer,O=Lorvatix"));
        gen.setSubjectDN(new X500Principal("CN=Signer,O=Lorvatix"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm(sigAlg);
        return gen.generate(pair.getPrivate(), "BC");
    }

    private static KeyPair pair(String alg, int bits) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(alg, "BC");
        gen.initialize(bits);
        return gen.generateKeyPair();
    }

    @Test
    public void readsDerAndBase64Lines() throws Exception {
        // The subject key and the signing key come from separate pairs; only parsing is checked,
        // not the signature.
        X509Certificate bc = TestPki.issue(TestPki.rsa(512).getPublic(),
                "CN=User,O=Lorvatix,C=CN", "CN=Test CA,O=Lorvatix,C=CN",
                TestPki.rsa(512).getPrivate());
        byte[] der = bc.getEncoded();
        X509Cert cert = new X509Cert(der);
        // Base64 text wrapped into 64-character CRLF lines parses to the same DER.
        X509Cert fromText = new X509Cert(Parser.singleLine2MultiLine(Base64.encode(der)));
        assertArrayEquals(der, cert.getEncoded());
        assertArrayEquals(der, fromText.getEncoded());
        // Rebuilding from the parsed structure gives back exactly the same bytes.
        assertArrayEquals(der, new X509Cert(cert.getCertStructure()).getEncoded());
        assertEquals(bc.getSerialNumber(), cert.getSerialNumber());
        assertEquals(PrincipalUtil.getIssuerX509Principal(bc).toString(), cert.getIssuer());
        assertEquals(PrincipalUtil.getSubjectX509Principal(bc).toString(), cert.getSubject());
        // PKCS7SignedData matches issuers through X509Name's own form
        assertEquals(cert.getIssuer(), new X509Name(cert.getIssuer()).toString());
        // X509Cert reports a SHA1withRSA signature as SHA1withRSAEncryption.
        assertEquals("SHA1withRSAEncryption", cert.getSignatureAlgName());
    }

    @Test
    public void publicKeysOfEachTypeVerifyTheirSigners() throws Exception {
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        // The columns are: the key pair algorithm, the signature algorithm for the generator, the
        // prefix of the JKey type, and the name X509Cert reports, which is also used as the
        // signing Mechanism. EC keys are reported with the type prefix ECIES.
        String[][] cases = {
                { "RSA", "SHA1withRSA", "RSA", "SHA1withRSAEncryption" },
                { "DSA", "SHA1withDSA", "DSA", "SHA1withDSA" },
                { "ECDSA", "SHA1withECDSA", "ECIES", "SHA1withECDSA" } };
        // EC uses a 192-bit curve size; RSA and DSA use 512-bit keys.
        int[] bits = { 512, 512, 192 };
        byte[] data = "signed".getBytes();
        for (int i = 0; i < cases.length; i++) {
            KeyPair pair = pair(cases[i][0], bits[i]);
            X509Cert cert = new X509Cert(cert(pair, cases[i][1]).getEncoded());
            assertEquals(cases[i][3], cert.getSignatureAlgName());
            JKey pubKey = cert.getPublicKey();
            assertEquals(cases[i][2] + "_Public", pubKey.getKeyType());
            assertArrayEquals(pair.getPublic().getEncoded(), pubKey.getKey());
            Mechanism mech = new Mechanism(cases[i][3]);
            JKey prvKey = new JKey(cases[i][2] + "_Private", pair.getPrivate().getEncoded());
            // Signing with the private key and verifying with the key read from the certificate
            // shows that the certificate carries the matching key.
            assertTrue(session.verifySign(mech, pubKey, data, session.sign(mech, prvKey, data)));
        }
    }

    @Test
    public void anUnnamedAlgorithmGivesItsOid() throws Exception {
        X509Cert cert = new X509Cert(cert(TestPki.rsa(512), "SHA224withRSA").getEncoded());
        // X509Cert has no name for SHA224withRSA, so it returns the dotted OID.
        assertEquals("1.2.840.113549.1.1.14", cert.getSignatureAlgName());
    }

    @Test
    public void bytesThatAreNoCertificateGive850411() throws Exception {
        // Plain text and a DER sequence holding only the integer 1 both fail with the same code.
        byte[][] bad = { "no certificate".getBytes(), new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 } };
        for (int i = 0; i < bad.length; i++) {
            try {
                new X509Cert(bad[i]);
                fail();
            } catch (PKIException ex) {
                assertEquals("850411", ex.getErrCode());
            }
        }
    }
}
