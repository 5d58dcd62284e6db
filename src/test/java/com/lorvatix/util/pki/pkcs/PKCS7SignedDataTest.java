/*
 * Signs content into PKCS#7 SignedData with generateSignedData, wraps it with
 * generateSignedDataContent, and checks that a separately loaded PKCS7SignedData gives the content
 * back and verifies it. The content can be attached or detached. For detached content, the data is
 * supplied as bytes or as a stream at verify time. Certificates are either the embedded ones or
 * ones the caller passes. Other tests cover tampered content, adding a second signer with
 * reSignSignedData, packages with no signers or no certificates, refused digests and keys, and
 * reading the output with Bouncy Castle's CMS classes. setUp must run first: it initializes the
 * library, opens the shared session and creates the two parties.
 */
package com.lorvatix.util.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PKCS7SignedDataTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Session session;
    private static PKCS12 alice;
    private static PKCS12 bob;
    /**
     * getBytes uses the platform default charset, so the byte length depends on the JVM; CHANGED
     * differs from DATA only by a trailing '!', so any verify against it must fail.
     */
    private static final byte[] DATA = "示例签名机构".getBytes();
    private static final byte[] CHANGED = "示例签名机构!".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        alice = PKCS12Test.party(tmp.getRoot(), "CN=Alice");
        bob = PKCS12Test.party(tmp.getRoot(), "CN=Bob");
    }

    /**
     * Wraps the raw SignedData in a ContentInfo with a throwaway instance, then loads it as DER
     * into a fresh instance, so each test reads back through the same path as stored output.
     */
    private static PKCS7SignedData loaded(byte[] signedData) throws Exception {
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        p7.loadDer(new PKCS7SignedData(session).generateSignedDataContent(signedData));
        return p7;
    }

    @Test
    public void signsAndVerifiesWithEachDigest() throws Exception {
        // Each digest is tried with attached content first and with detached content second.
        String[] digests = { "SHA1", "MD5", "MD2" };
        for (int i = 0; i < digests.length; i++) {
            PKCS7SignedData signer = new PKCS7SignedData(session);
            Mechanism digest = new Mechanism(digests[i]);
            X509Cert[] certs = alice.getCerts();

            // true attaches DATA inside the package; the content type is left null.
            PKCS7SignedData p7 = loaded(signer.generateSignedData(true, null, DATA, digest,
                    alice.getPrivateKey(), certs, null));
            assertArrayEquals(DATA, p7.getContent());
            assertEquals("CN=Alice", p7.getSignerCerts()[0].getSubject());
            // With no arguments, verification uses the embedded content and certificates; given
            // other bytes, it checks the signature against those bytes instead, so CHANGED must
            // return false.
            assertTrue(p7.verifyP7SignedData());
            assertTrue(p7.verifyP7SignedData(certs));
            assertFalse(p7.verifyP7SignedData(CHANGED));

            // false leaves the content out, so getContent is null and every check must supply
            // DATA, either as bytes or as a stream.
            p7 = loaded(signer.generateSignedData(false, PKCS7SignedData.DATA,
                    new ByteArrayInputStream(DATA), digest, alice.getPrivateKey(), certs, null));
            assertNull(p7.getContent());
            assertTrue(p7.verifyP7SignedData(DATA));
            assertTrue(p7.verifyP7SignedData(DATA, certs));
            assertTrue(p7.verifyP7SignedData(new ByteArrayInputStream(DATA)));
            assertTrue(p7.verifyP7SignedData(new ByteArrayInputStream(DATA), certs));
            assertFalse(p7.verifyP7SignedData(CHANGED, certs));
            assertFalse(p7.verifyP7SignedData(new ByteArrayInputStream(CHANGED)));
        }
    }

    @Test
    public void changedContentInsideFails() throws Exception {
        // Re-creates the SignedData with version 1 and the original digests, certificates and
        // signer infos, but with the content replaced by CHANGED. The digest no longer matches, so
        // verification must return false rather than throw.
        byte[] signed = new PKCS7SignedData(session).generateSignedData(true, null, DATA,
                new Mechanism("SHA1"), alice.getPrivateKey(), alice.getCerts(), null);
        SignedData sd = SignedData.getInstance(Parser.writeBytes2DERObj(signed));
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        p7.load(new SignedData(new DERInteger(1), sd.getDigestAlgorithms(), new ContentInfo(
                PKCSObjectIdentifiers.data, new DEROctetString(CHANGED)), sd.getCertificates(),
                null, sd.getSignerInfos()));
        assertFalse(p7.verifyP7SignedData());
        assertFalse(p7.verifyP7SignedData(alice.getCerts()));
    }

    @Test
    public void loadsEveryFormAndBouncyCastleReadsIt() throws Exception {
        PKCS7SignedData signer = new PKCS7SignedData(session);
        // An attached SHA1 package whose DER, multi-line Base64 and two files feed the seven loads
        // below.
        byte[] der = signer.generateSignedDataContent(signer.generateSignedData(true, null,
                DATA, new Mechanism("SHA1"), alice.getPrivateKey(), alice.getCerts(), null));
        byte[] b64 = Parser.singleLine2MultiLine(Base64.encode(der));
        File derFile = write("signed.der", der);
        File b64File = write("signed.txt", b64);

        PKCS7SignedData p7 = new PKCS7SignedData(session);
        // One instance is reused for all seven loads, so each load must replace what the previous
        // one left; case 4 gives load a path to the Base64 file.
        for (int i = 0; i < 7; i++) {
            switch (i) {
            case 0: p7.load(der); break;
            case 1: p7.load(b64); break;
            case 2: p7.loadDer(der); break;
            case 3: p7.loadBase64(b64); break;
            case 4: p7.load(b64File.getPath()); break;
            case 5: p7.loadDer(derFile.getPath()); break;
            default: p7.loadBase64(b64File.getPath());
            }
            assertArrayEquals(DATA, p7.getContent());
            assertTrue(p7.verifyP7SignedData());
        }
        // Bouncy Castle parses the same DER and must find exactly one signer that verifies with
        // Alice's certificate.
        assertTrue(bcVerifies(new CMSSignedData(der), 1));

        // For the detached MD5 package, Bouncy Castle gets the content separately as
        // CMSProcessableByteArray.
        byte[] detached = signer.generateSignedDataContent(signer.generateSignedData(false,
                null, DATA, new Mechanism("MD5"), alice.getPrivateKey(), alice.getCerts(), null));
        assertTrue(bcVerifies(new CMSSignedData(new CMSProcessableByteArray(DATA), detached), 1));
    }

    @Test
    public void reSignAddsSecondSigner() throws Exception {
        // Alice signs with SHA1, then reSignSignedData on the loaded instance adds Bob as a second
        // signer using MD5 over the same content.
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(true, null,
                DATA, new Mechanism("SHA1"), alice.getPrivateKey(), alice.getCerts(), null));
        byte[] both = p7.generateSignedDataContent(p7.reSignSignedData(new Mechanism("MD5"),
                bob.getPrivateKey(), bob.getCerts(), null));

        PKCS7SignedData reader = new PKCS7SignedData(session);
        reader.load(both);
        assertEquals(2, reader.getSignerCerts().length);
        assertTrue(reader.verifyP7SignedData());
        assertTrue(reader.verifyP7SignedData(new ByteArrayInputStream(DATA)));
        assertTrue(bcVerifies(new CMSSignedData(both), 2));
        // With only Alice's certificates supplied, Bob's signer has no certificate, so
        // verification throws 850604 with history 850649 instead of returning false.
        try {
            reader.verifyP7SignedData(alice.getCerts());
            fail();
        } catch (PKIException ex) {
            assertEquals("850604", ex.getErrCode());
            assertEquals("850649", ((PKIException) ex.getHistory()).getErrCode());
        }
    }

    @Test
    public void signsTheWholeStream() throws Exception {
        // available() of this stream counts only its first part
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream(DATA, 0, 6),
                new ByteArrayInputStream(DATA, 6, DATA.length - 6));
        // The stream reports 6 available bytes at first but holds all of DATA, so verifying
        // against the whole of DATA passes only if signing read to end of stream.
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(false, null,
                in, new Mechanism("SHA1"), alice.getPrivateKey(), alice.getCerts(), null));
        assertTrue(p7.verifyP7SignedData(DATA));
    }

    @Test
    public void packagesWithoutSignersOrCertificates() throws Exception {
        // Takes a genuine Alice package apart so that its parts can be rebuilt without the signer
        // infos, and then without the certificates.
        SignedData sd = SignedData.getInstance(Parser.writeBytes2DERObj(new PKCS7SignedData(
                session).generateSignedData(true, null, DATA, new Mechanism("SHA1"),
                alice.getPrivateKey(), alice.getCerts(), null)));
        PKCS7SignedData p7 = new PKCS7SignedData(session);
        // An empty signer-info set gives nothing to verify; both the attached and the stream forms
        // throw 850604.
        p7.load(new SignedData(new DERInteger(1), sd.getDigestAlgorithms(), sd.getContentInfo(),
                sd.getCertificates(), null, new DERSet()));
        try {
            p7.verifyP7SignedData();
            fail();
        } catch (PKIException ex) {
            assertEquals("850604", ex.getErrCode());
        }
        try {
            p7.verifyP7SignedData(new ByteArrayInputStream(DATA));
            fail();
        } catch (PKIException ex) {
            assertEquals("850604", ex.getErrCode());
        }

        // With the certificates removed, Alice's signer cannot find its certificate, and the
        // history code is 850649.
        p7.load(new SignedData(new DERInteger(1), sd.getDigestAlgorithms(), sd.getContentInfo(),
                null, null, sd.getSignerInfos()));
        try {
            p7.verifyP7SignedData();
            fail();
        } catch (PKIException ex) {
            assertEquals("850649", ((PKIException) ex.getHistory()).getErrCode());
        }
        // Bob re-signs the package that has no certificates; verifying then needs Alice's
        // certificate passed in, alongside Bob's, for her signer.
        p7 = loaded(p7.reSignSignedData(new Mechanism("MD5"), bob.getPrivateKey(),
                bob.getCerts(), null));
        assertTrue(p7.verifyP7SignedData(new X509Cert[] { alice.getCerts()[0],
                bob.getCerts()[0] }));
    }

    @Test
    public void refusesDigestsTheSessionsCannotSign() throws Exception {
        PKCS7SignedData p7 = loaded(new PKCS7SignedData(session).generateSignedData(true, null,
                DATA, new Mechanism("SHA1"), alice.getPrivateKey(), alice.getCerts(), null));
        // The first round asks generateSignedData for SHA256, the second asks reSignSignedData;
        // both must be refused with 850610.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    p7.generateSignedData(true, null, DATA, new Mechanism("SHA256"),
                            alice.getPrivateKey(), alice.getCerts(), null);
                } else {
                    p7.reSignSignedData(new Mechanism("SHA256"), bob.getPrivateKey(),
                            bob.getCerts(), null);
                }
                fail();
            } catch (PKIException ex) {
                assertEquals("850610", ex.getErrCode());
            }
        }
    }

    @Test
    public void refusesMissingCertificatesAndNonRsaKeys() throws Exception {
        PKCS7SignedData signer = new PKCS7SignedData(session);
        try {
            // Null certificates are refused with 850615 before anything is signed.
            signer.generateSignedData(true, null, DATA, new Mechanism("SHA1"),
                    alice.getPrivateKey(), null, null);
            fail();
        } catch (PKIException ex) {
            assertEquals("850615", ex.getErrCode());
        }
        // A 512-bit DSA key from the same session is refused with 850610, the same code as an
        // unsupported digest.
        JKey dsa = session.generateKeyPair(new Mechanism("DSA"), 512).getPrivateKey();
        try {
            signer.generateSignedData(true, null, DATA, new Mechanism("SHA1"), dsa,
                    alice.getCerts(), null);
            fail();
        } catch (PKIException ex) {
            assertEquals("850610", ex.getErrCode());
        }
    }

    /**
     * Writes the bytes under the temporary folder and returns the file for the path-based loaders.
     */
    private static File write(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Bouncy Castle's CMS reader finds the signers and each verifies with its certificate. */
    private static boolean bcVerifies(CMSSignedData cms, int signers) throws Exception {
        // Counts the signers while verifying; the first signer that fails verification makes the
        // whole check false.
        Iterator it = cms.getSignerInfos().getSigners().iterator();
        int n = 0;
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            // The owner is picked by serial number alone: any signer whose serial is not Alice's
            // is checked against Bob's certificate.
            PKCS12 owner = signer.getSID().getSerialNumber().equals(
                    alice.getCertificate().getSerialNumber()) ? alice : bob;
            // The library certificate is re-parsed through the JDK CertificateFactory because
            // SignerInformation.verify takes an X509Certificate.
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(owner.getCertificate().getEncoded()));
            if (!signer.verify(x509, "BC")) {
                return false;
            }
            n++;
        }
        // Also requiring the count means that a missing or extra signer fails, even if every
        // signer found verifies.
        return n == signers;
    }
}
