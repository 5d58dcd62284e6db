/*
 * Builds PKCS#7 enveloped data for recipient certificates, wraps it in a ContentInfo with
 * generateEnvelopedDataContent, and opens it in a separate PKCS7EnvelopedData that has loaded
 * those bytes, then checks that the plaintext comes back byte for byte. setUp runs once before
 * every test and sets the shared state: it initializes the crypto library, opens the one session
 * all instances use, creates three parties' PKCS12 stores in the temporary folder, and fixes the
 * plaintext. The tests cover several symmetric mechanisms, one or two recipients, a recipient
 * whose certificate is signed with SHA256withRSA, every load form, the sign-and-envelope variant,
 * and the error codes for refused input.
 */
package com.lorvatix.util.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.util.encoders.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS7EnvelopedDataTest {

    /**
     * As a class rule, the folder exists before setUp creates the party stores in it and is
     * deleted after the last test, together with the files written by write.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opened once in setUp and passed to every PKCS7EnvelopedData here, so every test in the class
     * shares it.
     */
    private static Session session;
    /**
     * first and second receive envelopes; other never does and is used only to show that a
     * non-recipient is refused.
     */
    private static PKCS12 first;
    private static PKCS12 second;
    private static PKCS12 other;
    private static byte[] data;

    @BeforeClass
    public static void setUp() throws Exception {
        // The library must be initialized before a session can be opened on the same library
        // constant.
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        first = PKCS12Test.party(tmp.getRoot(), "CN=First");
        second = PKCS12Test.party(tmp.getRoot(), "CN=Second");
        other = PKCS12Test.party(tmp.getRoot(), "CN=Other");
        // Six characters as UTF-16LE give 12 bytes, which is not a multiple of the 8-byte DES
        // block, so PKCS7Padding has to add 4 bytes and strip them again on opening.
        data = "数字信封测试".getBytes("UTF-16LE");
    }

    /**
     * Opens the bytes in a new instance so decryption never relies on state left in the instance
     * that built the envelope; load accepts the DER ContentInfo directly.
     */
    private static PKCS7EnvelopedData reader(byte[] contentInfo) throws Exception {
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        p7.load(contentInfo);
        return p7;
    }

    /**
     * Checks both the thrown code and the code of the exception kept as its history; if the
     * history is not a PKIException, the cast throws and the test fails.
     */
    private static void assertCodes(PKIException ex, String code, String cause) {
        assertEquals(code, ex.getErrCode());
        assertEquals(cause, ((PKIException) ex.getHistory()).getErrCode());
    }

    @Test
    public void eachRecipientOpensWithEachAlgorithm() throws Exception {
        // Only the CBC modes take a CBCParam; the ECB modes and the RC4 stream cipher are built
        // without one.
        Mechanism[] mechs = { new Mechanism("DES/CBC/PKCS7Padding", new CBCParam()),
                new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam()),
                new Mechanism("DES/ECB/PKCS7Padding"), new Mechanism("DESede/ECB/PKCS7Padding"),
                new Mechanism("RC4") };
        for (int i = 0; i < mechs.length; i++) {
            PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
            // Recipients added here are the ones used by the three-argument generateEnvelopedData
            // call.
            p7.addRecipient(first.getCertificate());
            p7.addRecipient(second.getCertificate());
            // The inner call produces the raw enveloped data and the outer call wraps it in a
            // ContentInfo, the form that load expects.
            PKCS7EnvelopedData opened = reader(p7.generateEnvelopedDataContent(
                    p7.generateEnvelopedData(PKCS7EncryptedData.DATA, data, mechs[i])));
            assertArrayEquals(data, opened.getContent(first.getCertificate(), first.getPrivateKey()));
            assertArrayEquals(data, opened.getContent(second.getCertificate(), second.getPrivateKey()));

            // Although first is still added to p7, this overload envelopes only for the
            // certificate passed at the end: second opens it and first is refused.
            opened = reader(p7.generateEnvelopedDataContent(p7.generateEnvelopedData(null, data,
                    mechs[i], second.getCertificate())));
            assertArrayEquals(data, opened.getContent(second.getCertificate(), second.getPrivateKey()));
            try {
                opened.getContent(first.getCertificate(), first.getPrivateKey());
                fail();
            } catch (PKIException ex) {
                // Opening with a certificate that is not among the envelope's recipients fails
                // with code 850624 and history 850634.
                assertCodes(ex, "850624", "850634");
            }
        }
    }

    @Test
    public void opensRc2Envelopes() throws Exception {
        // RC2 goes through both the plain envelope and the CryptoAPI sign-and-envelope path.
        Mechanism[] mechs = { new Mechanism("RC2/CBC/PKCS7Padding", new CBCParam()),
                new Mechanism("RC2/ECB/PKCS7Padding") };
        for (int i = 0; i < mechs.length; i++) {
            PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
            PKCS7EnvelopedData opened = reader(p7.generateEnvelopedDataContent(
                    p7.generateEnvelopedData(null, data, mechs[i], first.getCertificate())));
            assertArrayEquals(data, opened.getContent(first.getCertificate(), first.getPrivateKey()));
            // Signs with first's key and certificate and envelopes for second, so only second's
            // private key can open it; no certificate is passed to this overload.
            opened = reader(p7.generateCryptoAPISignAndEnvContent(p7.generateSignAndEnvDataExtendCryptAPI(
                    PKCS7EncryptedData.DATA, data, mechs[i], first.getPrivateKey(),
                    first.getCertificate(), second.getCertificate())));
            assertArrayEquals(data, opened.getContentExtendCryptoAPI(second.getPrivateKey()));
        }
    }

    @Test
    public void opensForARecipientCertifiedWithSha256WithRsa() throws Exception {
        // Makes a self-signed 1024-bit RSA certificate (same subject and issuer) signed with
        // SHA256withRSA, so that recipient matching is tried on a certificate outside the PKCS12
        // parties.
        KeyPair pair = TestPki.rsa(1024);
        X509Cert cert = new X509Cert(TestPki.issue(pair.getPublic(), "CN=Sha256", "CN=Sha256",
                pair.getPrivate(), "SHA256withRSA").getEncoded());
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        PKCS7EnvelopedData opened = reader(p7.generateEnvelopedDataContent(p7.generateEnvelopedData(
                null, data, new Mechanism("DESede/CBC/PKCS7Padding", new CBCParam()), cert)));
        // The JDK private key is given to the library as a JKey of type RSA_Private built from its
        // encoded form.
        assertArrayEquals(data, opened.getContent(cert,
                new JKey("RSA_Private", pair.getPrivate().getEncoded())));
    }

    @Test
    public void loadsEveryFormAndUnwrapsContentInfo() throws Exception {
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        p7.addRecipient(first.getCertificate());
        // ECB needs no parameter, so the envelope can be rebuilt from the key alone.
        byte[] env = p7.generateEnvelopedData(null, data, new Mechanism("DES/ECB/PKCS7Padding"));
        byte[] der = p7.generateEnvelopedDataContent(env);
        // The Base64 text is split over several lines so the loaders must accept line breaks.
        byte[] b64 = Parser.singleLine2MultiLine(Base64.encode(der));
        File derFile = write("env.der", der);
        File b64File = write("env.txt", b64);
        // Seven cases cover load, loadDer and loadBase64, on both bytes and file paths; each case
        // uses a fresh instance. For example, case 4 passes the DER file to load by path.
        for (int i = 0; i < 7; i++) {
            PKCS7EnvelopedData opened = new PKCS7EnvelopedData(session);
            switch (i) {
            case 0: opened.load(der); break;
            case 1: opened.load(b64); break;
            case 2: opened.loadDer(der); break;
            case 3: opened.loadBase64(b64); break;
            case 4: opened.load(derFile.getPath()); break;
            case 5: opened.loadDer(derFile.getPath()); break;
            default: opened.loadBase64(b64File.getPath());
            }
            assertArrayEquals(data, opened.getContent(first.getCertificate(), first.getPrivateKey()));
        }

        // Unwrapping the ContentInfo must give back exactly the enveloped bytes it was built from.
        assertArrayEquals(env, p7.getEnvelopedDataFromContentInfo(der));
        // A ContentInfo of the plain data type holds no enveloped data, so unwrapping it must fail
        // with 850632.
        byte[] plain = Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.data,
                new DEROctetString(data)));
        try {
            p7.getEnvelopedDataFromContentInfo(plain);
            fail();
        } catch (PKIException ex) {
            assertEquals("850632", ex.getErrCode());
        }
        try {
            // A fresh instance with no added recipient and no certificate argument has nobody to
            // envelope for, which fails with 850619.
            new PKCS7EnvelopedData(session).generateEnvelopedData(null, data,
                    new Mechanism("RC4"));
            fail();
        } catch (PKIException ex) {
            assertEquals("850619", ex.getErrCode());
        }
    }

    @Test
    public void cryptoApiSignedEnvelope() throws Exception {
        PKCS7EnvelopedData p7 = new PKCS7EnvelopedData(session);
        byte[] der = p7.generateCryptoAPISignAndEnvContent(p7.generateSignAndEnvDataExtendCryptAPI(
                PKCS7EncryptedData.DATA, data, new Mechanism("DESede/CBC/PKCS7Padding",
                        new CBCParam()), first.getPrivateKey(), first.getCertificate(),
                second.getCertificate()));
        PKCS7EnvelopedData opened = reader(der);
        // Both overloads must open the envelope: one with second's certificate and private key,
        // the other with the private key alone.
        assertArrayEquals(data, opened.getContentExtendCryptoAPI(second.getCertificate(),
                second.getPrivateKey()));
        assertArrayEquals(data, opened.getContentExtendCryptoAPI(second.getPrivateKey()));
        try {
            // other is neither signer nor recipient, so opening fails with 850637 and history
            // 850639.
            opened.getContentExtendCryptoAPI(other.getCertificate(), other.getPrivateKey());
            fail();
        } catch (PKIException ex) {
            assertCodes(ex, "850637", "850639");
        }
    }

    /**
     * Writes the bytes to a named file in the temporary folder and returns it so that the
     * path-based loaders can read it.
     */
    private static File write(String name, byte[] bytes) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }
}
