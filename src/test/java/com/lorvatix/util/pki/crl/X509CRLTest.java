/*
 * Builds a CA, two certificates and a CRL with Bouncy Castle's X509V2CRLGenerator once for the
 * class. The tests then read the encoded CRL with X509CRL and check its fields, revocation
 * lookups, signature check and authority key identifier against what was put in. The CRL lists
 * only the "revoked" certificate, sets its next update one day later, and carries an authority key
 * identifier taken from the CA certificate. A library session is opened here because verify needs
 * one.
 */
package com.lorvatix.util.pki.crl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Session;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.BeforeClass;
import org.junit.Test;

public class X509CRLTest {

    private static final String CA_DN = "CN=Test CA,O=Lorvatix,C=CN";

    private static KeyPair caKeys;
    private static X509Certificate caCert;
    private static X509Certificate revoked;
    private static X509Certificate valid;
    /**
     * Bouncy Castle's own parsed CRL, the reference that the library's X509CRL is compared with
     * field by field.
     */
    private static java.security.cert.X509CRL bcCrl;
    private static X509CRL crl;
    private static Session session;

    @BeforeClass
    public static void makeCrl() throws Exception {
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        caKeys = TestPki.rsa(512);
        caCert = TestPki.selfSigned(caKeys, CA_DN);
        KeyPair user = TestPki.rsa(512);
        // Both certificates are issued for the same user key and differ only in subject and serial
        // number, so revocation must be decided by serial.
        revoked = TestPki.issue(user.getPublic(), "CN=Revoked", CA_DN, caKeys.getPrivate());
        valid = TestPki.issue(user.getPublic(), "CN=Valid", CA_DN, caKeys.getPrivate());

        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(new X500Principal(CA_DN));
        gen.setThisUpdate(new Date());
        // 86400000 ms is 24 hours, so the next update falls one day after now.
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        gen.setSignatureAlgorithm("SHA1withRSA");
        gen.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                new AuthorityKeyIdentifierStructure(caCert));
        bcCrl = gen.generate(caKeys.getPrivate(), "BC");
        // The library's CRL, parsed from the same DER bytes.
        crl = new X509CRL(bcCrl.getEncoded());
    }

    @Test
    public void readsTheCrlsFields() throws Exception {
        // The generator writes a v2 CRL, whose encoded version field holds 1, so getVersion must
        // report the human-readable 2.
        assertEquals(2, crl.getVersion());
        assertEquals(new X509Cert(caCert.getEncoded()).getSubject(), crl.getIssuer());
        assertEquals("SHA1withRSAEncryption", crl.getSignatureAlgName());
        // The OID of SHA-1 with RSA, matching the name asserted above.
        assertEquals("1.2.840.113549.1.1.5", crl.getSignatureAlgOID());
        assertEquals(bcCrl.getThisUpdate(), crl.getThisUpdate());
        assertEquals(bcCrl.getNextUpdate(), crl.getNextUpdate());
        assertArrayEquals(bcCrl.getSignature(), crl.getSignature());
        assertArrayEquals(bcCrl.getTBSCertList(), crl.getTBSCertList());
        assertArrayEquals(bcCrl.getEncoded(), crl.getEncoded());
        // The stream constructor must yield the same encoding as the byte-array one.
        X509CRL fromStream = new X509CRL(new ByteArrayInputStream(bcCrl.getEncoded()));
        assertArrayEquals(bcCrl.getEncoded(), fromStream.getEncoded());
    }

    @Test
    public void findsTheRevokedSerialEveryWay() throws Exception {
        BigInteger sn = revoked.getSerialNumber();
        // The serial is passed as lowercase hex without a prefix, as BigInteger.toString(16)
        // writes it.
        assertTrue(crl.isRevoke(sn.toString(16)));
        assertTrue(crl.isRevoke(sn));
        assertTrue(crl.isRevoke(new X509Cert(revoked.getEncoded())));
        assertFalse(crl.isRevoke(valid.getSerialNumber().toString(16)));
        assertFalse(crl.isRevoke(valid.getSerialNumber()));
        assertFalse(crl.isRevoke(new X509Cert(valid.getEncoded())));
    }

    @Test
    public void aCrlWithoutEntriesOrNextUpdate() throws Exception {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(new X500Principal(CA_DN));
        gen.setThisUpdate(new Date());
        gen.setSignatureAlgorithm("SHA1withRSA");
        X509CRL empty = new X509CRL(gen.generate(caKeys.getPrivate(), "BC").getEncoded());
        // Without setNextUpdate the CRL has no next update, and getNextUpdate returns null.
        assertNull(empty.getNextUpdate());
        assertFalse(empty.isRevoke(revoked.getSerialNumber()));
        // A CRL with no entries still verifies with the CA's public key.
        assertTrue(empty.verify(new X509Cert(caCert.getEncoded()).getPublicKey(), session));
    }

    @Test
    public void verifiesWithTheIssuersKeyOnly() throws Exception {
        JKey caKey = new X509Cert(caCert.getEncoded()).getPublicKey();
        assertTrue(crl.verify(caKey, session));
        // A fresh, unrelated RSA key, for which verify must return false rather than throw.
        JKey otherKey = new JKey("RSA_Public", TestPki.rsa(512).getPublic().getEncoded());
        assertFalse(crl.verify(otherKey, session));
        try {
            // Two bytes are not a valid key encoding, so verify throws with code "850206", unlike
            // the well-formed wrong key above.
            crl.verify(new JKey("RSA_Public", new byte[] {1, 2}), session);
            fail();
        } catch (PKIException ex) {
            assertEquals("850206", ex.getErrCode());
        }
    }

    @Test
    public void readsTheAuthorityKeyIdentifier() throws Exception {
        // The expected identifier is derived from the CA public key, the same key the generator
        // put into the extension through caCert.
        byte[] expected = new SubjectKeyIdentifierStructure(caKeys.getPublic()).getKeyIdentifier();
        assertArrayEquals(expected, crl.getAuthorityKeyIdentifierExt().getKeyIdentifier());
        // The extension also names the serial number of the issuing CA's certificate.
        assertEquals(caCert.getSerialNumber(),
                crl.getAuthorityKeyIdentifierExt().getAuthorityCertSerialNumber());
    }

    @Test
    public void bytesThatAreNoCrlGive850416() throws Exception {
        try {
            // The DER of a certificate, which is not a CRL, gets the same code as bytes that are
            // not DER at all, through both constructors.
            new X509CRL(caCert.getEncoded());
            fail();
        } catch (PKIException ex) {
            assertEquals("850416", ex.getErrCode());
        }
        try {
            new X509CRL(new ByteArrayInputStream("no crl".getBytes()));
            fail();
        } catch (PKIException ex) {
            assertEquals("850416", ex.getErrCode());
        }
    }
}
