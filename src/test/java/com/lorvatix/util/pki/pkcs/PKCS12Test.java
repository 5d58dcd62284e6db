/*
 * Writes .pfx files with TestPki into a temporary folder and reads them back with PKCS12. PKCS12
 * needs its calls in order: load parses the file, decrypt opens it with the password, and only
 * then do getCerts, getCertificate and getPrivateKey return data. party wraps that sequence for
 * other test classes. The tests cover a two-certificate chain, a file written by the JDK's PKCS12
 * KeyStore, and the error code of each failing step.
 */
package com.lorvatix.util.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cert.X509Cert;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS12Test {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** A 1024-bit RSA key with a self-signed certificate, in a .pfx loaded and decrypted by PKCS12. */
    public static PKCS12 party(File dir, String dn) throws Exception {
        KeyPair pair = TestPki.rsa(1024);
        // substring(3) drops the leading "CN=", so "CN=First" gives the file name "First.pfx". The
        // password is always "111".
        File file = TestPki.pfx(dir, dn.substring(3) + ".pfx", pair.getPrivate(), "111",
                TestPki.selfSigned(pair, dn));
        PKCS12 p12 = new PKCS12();
        p12.load(file.getPath());
        p12.decrypt("111".toCharArray());
        return p12;
    }

    @Test
    public void readsKeyAndChainKeyCertificateFirst() throws Exception {
        KeyPair ca = TestPki.rsa(1024);
        KeyPair user = TestPki.rsa(1024);
        X509Certificate caCert = TestPki.selfSigned(ca, "CN=Root CA");
        X509Certificate userCert = TestPki.issue(user.getPublic(), "CN=User", "CN=Root CA",
                ca.getPrivate());
        File file = TestPki.pfx(tmp.getRoot(), "chain.pfx", user.getPrivate(), "1234",
                userCert, caCert);

        PKCS12 p12 = new PKCS12();
        p12.load(file.getPath());
        // After load alone, the outer authenticated safe can be read and has the PKCS#7 data
        // content type; decrypt is not needed for this.
        assertEquals(PKCSObjectIdentifiers.data, p12.getPfx().getAuthSafe().getContentType());
        p12.decrypt("1234".toCharArray());
        // The key's certificate is expected at index 0 and the CA's certificate at index 1.
        X509Cert[] certs = p12.getCerts();
        assertEquals(2, certs.length);
        assertEquals("CN=User", certs[0].getSubject());
        assertEquals("CN=Root CA", certs[1].getSubject());
        assertEquals(userCert.getSerialNumber(), p12.getCertificate().getSerialNumber());
        assertEquals("RSA_Private", p12.getPrivateKey().getKeyType());
        // The private key bytes must equal the JDK's encoding of the original key.
        assertArrayEquals(user.getPrivate().getEncoded(), p12.getPrivateKey().getKey());
    }

    @Test
    public void readsAPfxInTheJdksDefaultForm() throws Exception {
        KeyPair pair = TestPki.rsa(1024);
        X509Certificate cert = TestPki.selfSigned(pair, "CN=Jdk");
        // Uses the overload that takes the JDK's own PKCS12 KeyStore, so PKCS12 must read the
        // layout the JDK writes.
        File file = TestPki.pfx(KeyStore.getInstance("PKCS12"), tmp.getRoot(), "jdk.pfx",
                pair.getPrivate(), "1234", cert);
        PKCS12 p12 = new PKCS12();
        p12.load(file.getPath());
        p12.decrypt("1234".toCharArray());
        assertEquals(cert.getSerialNumber(), p12.getCertificate().getSerialNumber());
        assertArrayEquals(pair.getPrivate().getEncoded(), p12.getPrivateKey().getKey());
    }

    @Test
    public void errorCodes() throws Exception {
        KeyPair pair = TestPki.rsa(1024);
        File file = TestPki.pfx(tmp.getRoot(), "one.pfx", pair.getPrivate(), "1234",
                TestPki.selfSigned(pair, "CN=One"));
        PKCS12 p12 = new PKCS12();
        p12.load(file.getPath());
        try {
            // A wrong password fails with DECRYPT_P12_ERR and leaves no key or certificate, so the
            // two getters below fail with their own codes.
            p12.decrypt("4321".toCharArray());
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.DECRYPT_P12_ERR, ex.getErrCode());
        }
        try {
            p12.getPrivateKey();
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.P12_GETPRVKEY_ERR, ex.getErrCode());
        }
        try {
            p12.getCertificate();
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.P12_GETPUBCERT_ERR, ex.getErrCode());
        }
        try {
            // A file that does not exist fails at load.
            new PKCS12().load(new File(tmp.getRoot(), "none.pfx").getPath());
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.LOAD_P12_ERR, ex.getErrCode());
        }
    }
}
