/*
 * Tests the hardware session JHARDLib against a software session. It covers RSA key pairs that are
 * either exported or kept on the device by id, signing and encryption that cross between the two
 * sessions, symmetric ciphers, a master key, digests, random bytes, stored certificate objects,
 * the refused stream forms, and the output of main. Both libraries are initialized once for the
 * class, and every test shares the hard session, the soft session and one exportable 512-bit pair.
 * A device failure comes back as a session-level PKIException whose history holds the device's own
 * exception and code.
 */
package com.lorvatix.util.pki.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.GenKeyAttribute;

public class JHARDLibTest {

    /**
     * Contains non-ASCII characters, turned into bytes with the platform's default charset.
     */
    private static final byte[] DATA = "device session data 设备".getBytes();

    private static Session hard;
    private static Session soft;
    private static JKeyPair pair;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize(JCrypto.JHARD_LIB, null);
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        hard = JCrypto.getInstance().openSession(JCrypto.JHARD_LIB);
        soft = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        // Made once and shared by every test, which only reads it.
        pair = hard.generateKeyPair(new Mechanism("RSA"), 512);
    }

    @AfterClass
    public static void close() throws Exception {
        // Only the hardware library is finalized; the software library stays initialized.
        JCrypto.getInstance().finalize(JCrypto.JHARD_LIB, null);
    }

    /** The device's code under the session's code. */
    private static void assertFails(String code, String deviceCode, PKIException e) {
        assertEquals(code, e.getErrCode());
        // getHistory holds the device's exception, which is cast to PKIException here.
        assertEquals(deviceCode, ((PKIException) e.getHistory()).getErrCode());
    }

    @Test
    public void exportablePairWorksWithTheSoftwareSession() throws Exception {
        assertEquals("RSA_Public", pair.getPublicKey().getKeyType());
        assertEquals("RSA_Private", pair.getPrivateKey().getKeyType());
        Mechanism sha1 = new Mechanism("SHA1withRSAEncryption");
        byte[] signed = hard.sign(sha1, pair.getPrivateKey(), DATA);
        // Each side verifies the other's signature, so both sessions produce the same signature
        // format for the same key.
        assertTrue(soft.verifySign(sha1, pair.getPublicKey(), DATA, signed));
        assertTrue(hard.verifySign(sha1, pair.getPublicKey(), DATA,
                soft.sign(sha1, pair.getPrivateKey(), DATA)));
    }

    @Test
    public void signsAndVerifiesWithEachDigest() throws Exception {
        String[] names = { "MD2withRSAEncryption", "MD5withRSAEncryption", "SHA1withRSAEncryption" };
        for (int i = 0; i < names.length; i++) {
            Mechanism m = new Mechanism(names[i]);
            byte[] signed = hard.sign(m, pair.getPrivateKey(), DATA);
            assertTrue(hard.verifySign(m, pair.getPublicKey(), DATA, signed));
            try {
                // Changed data makes verifySign throw 850106 with device code 192, rather than
                // return false.
                hard.verifySign(m, pair.getPublicKey(), "changed".getBytes(), signed);
                fail(names[i]);
            } catch (PKIException e) {
                assertFails("850106", "192", e);
            }
        }
    }

    @Test
    public void keptPairWorksByKeyId() throws Exception {
        // This pair stays on the device: its private JKey has no key bytes, only an id, and its
        // type ends in ID.
        JKeyPair kept = hard.generateKeyPair(
                new Mechanism("RSA", new GenKeyAttribute(false, 7, true)), 512);
        JKey id = kept.getPrivateKey();
        assertNull(id.getKey());
        assertEquals("RSA_PrivateID", id.getKeyType());
        Mechanism md5 = new Mechanism("MD5withRSAEncryption");
        assertTrue(soft.verifySign(md5, kept.getPublicKey(), DATA, hard.sign(md5, id, DATA)));
        Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
        // Data encrypted by the software session with the exported public key decrypts on the
        // device under the id.
        assertArrayEquals(DATA, hard.decrypt(rsa, id, soft.encrypt(rsa, kept.getPublicKey(), DATA)));
        // the pair's public half, named by the same id, verifies and encrypts
        JKey pubId = new JKey("RSA_PublicID", id.getKeyID());
        assertTrue(hard.verifySign(md5, pubId, DATA, hard.sign(md5, id, DATA)));
        assertArrayEquals(DATA, hard.decrypt(rsa, id, hard.encrypt(rsa, pubId, DATA)));

        // asked again without generating, the device finds the stored pair
        Mechanism stored = new Mechanism("RSA", new GenKeyAttribute(false, 7, false));
        // The same attribute values with the last flag set to false return the stored pair, with
        // the same key bytes and id, rather than a new one.
        JKeyPair found = hard.generateKeyPair(stored, 512);
        assertArrayEquals(kept.getPublicKey().getKey(), found.getPublicKey().getKey());
        assertEquals(id.getKeyID(), found.getPrivateKey().getKeyID());

        assertTrue(hard.destroyKeyPair(stored));
        try {
            // Destroying the pair a second time throws rather than returning false.
            hard.destroyKeyPair(stored);
            fail();
        } catch (PKIException e) {
            assertEquals("850105", e.getErrCode());
        }
        try {
            // The id no longer names a key, so signing fails with 850105 over device code 5378.
            hard.sign(md5, id, DATA);
            fail();
        } catch (PKIException e) {
            assertFails("850105", "5378", e);
        }
    }

    @Test
    public void encryptsWithRsa() throws Exception {
        Mechanism rsa = new Mechanism("RSA/ECB/PKCS1PADDING");
        byte[] sealed = hard.encrypt(rsa, pair.getPublicKey(), DATA);
        assertArrayEquals(DATA, hard.decrypt(rsa, pair.getPrivateKey(), sealed));
        // Device RSA ciphertext also decrypts in the software session with the exported private
        // key.
        assertArrayEquals(DATA, soft.decrypt(rsa, pair.getPrivateKey(), sealed));
    }

    @Test
    public void encryptsWithEachSymmetricMechanism() throws Exception {
        String[] names = { "DES/ECB/PKCS7Padding", "DES/CBC/PKCS7Padding",
                "DESede/ECB/PKCS7Padding", "DESede/CBC/PKCS7Padding", "RC4",
                "RC2/ECB/PKCS7Padding", "RC2/CBC/PKCS7Padding" };
        String[] keys = { "DES", "DES", "DESede", "DESede", "RC4_KEY", "RC2", "RC2" };
        // the device uses an all-zero IV, as JHARDLib passes none
        CBCParam zero = new CBCParam();
        zero.setIv(new byte[8]);
        for (int i = 0; i < names.length; i++) {
            // DESede keys are 192 bits, and all the others are 64.
            JKey key = hard.generateKey(new Mechanism(keys[i]), keys[i].startsWith("DESede") ? 192 : 64);
            byte[] sealed = hard.encrypt(new Mechanism(names[i]), key, DATA);
            // The software side knows RC4 without the _KEY suffix, so the suffix is removed from
            // the key type.
            assertArrayEquals(names[i], DATA, soft.decrypt(new Mechanism(names[i], zero),
                    new JKey(keys[i].replace("_KEY", ""), key.getKey()), sealed));
            assertArrayEquals(names[i], DATA, hard.decrypt(new Mechanism(names[i]), key, sealed));
        }
    }

    @Test
    public void masterKeyEncrypts() throws Exception {
        Mechanism des3 = new Mechanism("DESede/ECB/PKCS7Padding");
        // A device key named by a number rather than by bytes; only the device can use it, so the
        // round trip stays in the hardware session.
        JKey master = new JKey("MASTERKEY", 1);
        byte[] sealed = hard.encrypt(des3, master, DATA);
        assertArrayEquals(DATA, hard.decrypt(des3, master, sealed));
    }

    @Test
    public void digestsAndRandom() throws Exception {
        String[] names = { "MD2", "MD5", "SHA1" };
        for (int i = 0; i < names.length; i++) {
            Mechanism m = new Mechanism(names[i]);
            // Device and software digests must match byte for byte.
            assertArrayEquals(names[i], soft.digest(m, DATA), hard.digest(m, DATA));
        }
        // An odd length such as 37 comes back with exactly that many bytes.
        assertEquals(37, hard.generateRandom(new Mechanism("Random"), 37).length);
    }

    @Test
    public void keepsCertificateObjects() throws Exception {
        byte[] cert = TestPki.selfSigned(TestPki.rsa(512), "CN=device,O=test").getEncoded();
        byte[] keyId = "CERT_TEST_1".getBytes();
        byte[] dn = "CN=device,O=test".getBytes();
        // Certificate objects are stored under both a DN and a key id, and getCertObject finds
        // them by the key id alone.
        assertTrue(hard.createCertObject(dn, cert, keyId));
        assertArrayEquals(cert, hard.getCertObject(keyId));
        assertTrue(hard.destroyCertObject(dn, keyId));
        // A second destroy returns false rather than throwing, unlike getCertObject below.
        assertFalse(hard.destroyCertObject(dn, keyId));
        try {
            hard.getCertObject(keyId);
            fail();
        } catch (PKIException e) {
            assertFails("850104", "5384", e);
        }
        // by key id alone, every DN's object goes
        assertTrue(hard.createCertObject(dn, cert, keyId));
        assertTrue(hard.createCertObject("CN=other".getBytes(), cert, keyId));
        // A null DN destroys the objects stored under the key id for both DNs.
        assertTrue(hard.destroyCertObject(null, keyId));
        assertFalse(hard.destroyCertObject(null, keyId));
    }

    @Test
    public void streamFormsAreRefused() throws Exception {
        // The codes line up with the switch cases: digest, mac, verifyMac, sign, verifySign,
        // encrypt, decrypt. The keys can be null because each stream form is refused with its
        // code.
        String[] codes = { "850102", "850103", "850104", "850105", "850106", "850100", "850101" };
        Mechanism m = new Mechanism("SHA1");
        for (int i = 0; i < codes.length; i++) {
            InputStream in = new ByteArrayInputStream(DATA);
            try {
                switch (i) {
                case 0: hard.digest(m, in); break;
                case 1: hard.mac(m, null, in); break;
                case 2: hard.verifyMac(m, null, in, DATA); break;
                case 3: hard.sign(m, null, in); break;
                case 4: hard.verifySign(m, null, in, DATA); break;
                case 5: hard.encrypt(m, null, in); break;
                default: hard.decrypt(m, null, in);
                }
                fail(codes[i]);
            } catch (PKIException e) {
                assertEquals(codes[i], e.getErrCode());
                assertTrue(e.getErrDesc().contains("didn't support Stream-Operation"));
            }
        }
    }

    @Test
    public void mainPrintsTheVersionAndReadsTheStoredCertificate() throws Exception {
        byte[] cert = TestPki.selfSigned(TestPki.rsa(512), "CN=main,O=test").getEncoded();
        // A certificate is stored under this key id before main runs, and the test expects nothing
        // on standard error.
        hard.createCertObject("CN=main,O=test".getBytes(), cert, "DA_SJY_RSA_1".getBytes());
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard output and error are redirected to catch what main prints, and put back in
        // finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(errors, true));
        try {
            JHARDLib.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The first line is "HardLib", the device version and CRLF; more may follow.
        assertTrue(printed.toString().startsWith("HardLib " + JHARDLib.getInstance().Version() + "\r\n"));
        assertEquals("", errors.toString());
    }
}
