/*
 * Checks a software crypto session against the JDK's own implementations. Digests, MACs,
 * signatures, and symmetric, password-based and RSA encryption each run through both the
 * byte-array and the InputStream overloads, and each result is either compared with a JDK result
 * or decrypted back. One session and one 1024-bit RSA pair are made once for the class and shared
 * by every test, so a test that finalizes the library must initialize it again and replace the
 * shared session before it returns. Failures are checked by the error code of the PKIException,
 * and the last test runs the library's main method and checks the file it writes.
 */
package com.lorvatix.util.pki.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class JSoftLibTest {

    /**
     * Longer than one cipher block, so CBC chaining and padding are exercised. getBytes uses the
     * platform charset, so the exact length follows that charset.
     */
    private static final byte[] DATA = "JSoftLib 测试数据, more than one block long".getBytes();

    private static Session session;
    /**
     * Made once in openSession and reused by the signing, RSA encryption and unsupported-mechanism
     * tests.
     */
    private static JKeyPair rsa;

    @BeforeClass
    public static void openSession() throws Exception {
        // The library must be initialized before openSession can open a session on it.
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        rsa = session.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    private static ByteArrayInputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * Compares only the error code, so any cause that yields the same code passes.
     */
    private static void assertCode(String code, PKIException ex) {
        assertEquals(code, ex.getErrCode());
    }

    @Test
    public void sessionsAreOpenedByName() throws Exception {
        JCrypto jcrypto = JCrypto.getInstance();
        assertTrue(jcrypto.openSession(JCrypto.JSOFT_LIB) instanceof JSoftLib);
        try {
            // An unknown library name and, below, a finalized library both give the same code
            // "850002".
            jcrypto.openSession("NO_SUCH_LIB");
            fail();
        } catch (PKIException ex) {
            assertCode("850002", ex);
        }
        assertTrue(jcrypto.finalize(JCrypto.JSOFT_LIB, null));
        try {
            jcrypto.openSession(JCrypto.JSOFT_LIB);
            fail();
        } catch (PKIException ex) {
            assertCode("850002", ex);
        }
        // Re-initializing and reassigning the shared session keeps the tests that run after this
        // one working, since JUnit does not fix the order of tests.
        assertTrue(jcrypto.initialize(JCrypto.JSOFT_LIB, null));
        session = jcrypto.openSession(JCrypto.JSOFT_LIB);
    }

    @Test
    public void digestsEqualTheJdks() throws Exception {
        // Each pair holds the session's mechanism name and the JDK's algorithm name, which differ
        // in spelling, as SHA1 against SHA-1.
        String[][] names = { { "MD2", "MD2" }, { "MD5", "MD5" }, { "SHA1", "SHA-1" } };
        for (int i = 0; i < names.length; i++) {
            byte[] expected = MessageDigest.getInstance(names[i][1]).digest(DATA);
            Mechanism mech = new Mechanism(names[i][0]);
            assertArrayEquals(expected, session.digest(mech, DATA));
            assertArrayEquals(expected, session.digest(mech, in(DATA)));
        }
    }

    @Test
    public void macsEqualTheJdksAndVerify() throws Exception {
        // A random 20-byte key serves both as the session's HMAC key and, as raw bytes, as the JDK
        // Mac key, so the two results must match.
        byte[] keyData = session.generateRandom(new Mechanism("Random"), 20);
        JKey key = new JKey("HMAC", keyData);
        String[][] names = { { "HMac-MD5", "HmacMD5" }, { "HMac-SHA1", "HmacSHA1" } };
        byte[] changed = "changed".getBytes();
        for (int i = 0; i < names.length; i++) {
            Mac jdk = Mac.getInstance(names[i][1]);
            jdk.init(new SecretKeySpec(keyData, names[i][1]));
            byte[] expected = jdk.doFinal(DATA);
            Mechanism mech = new Mechanism(names[i][0]);
            assertArrayEquals(expected, session.mac(mech, key, DATA));
            assertArrayEquals(expected, session.mac(mech, key, in(DATA)));
            assertTrue(session.verifyMac(mech, key, DATA, expected));
            assertTrue(session.verifyMac(mech, key, in(DATA), expected));
            // The changed input must make both verifyMac overloads return false rather than throw.
            assertFalse(session.verifyMac(mech, key, changed, expected));
            assertFalse(session.verifyMac(mech, key, in(changed), expected));
        }
    }

    /**
     * Signs with the private key, then checks that the public key accepts the original data and
     * rejects other data, for both overloads. The stream signature is made by its own call, so the
     * stream path is checked on its own.
     */
    private static void assertSignsAndVerifies(String mechName, JKeyPair pair) throws Exception {
        Mechanism mech = new Mechanism(mechName);
        byte[] sign = session.sign(mech, pair.getPrivateKey(), DATA);
        assertTrue(session.verifySign(mech, pair.getPublicKey(), DATA, sign));
        assertFalse(session.verifySign(mech, pair.getPublicKey(), "changed".getBytes(), sign));
        byte[] streamSign = session.sign(mech, pair.getPrivateKey(), in(DATA));
        assertTrue(session.verifySign(mech, pair.getPublicKey(), in(DATA), streamSign));
        // Three zero bytes serve as stream input that differs from DATA.
        assertFalse(session.verifySign(mech, pair.getPublicKey(), in(new byte[3]), streamSign));
    }

    @Test
    public void signsAndVerifiesWithRsaDsaAndEcKeys() throws Exception {
        assertSignsAndVerifies("MD5withRSAEncryption", rsa);
        assertSignsAndVerifies("SHA1withRSAEncryption", rsa);
        // A DSA pair with a 512-bit key, whose private key is expected to report the type
        // "DSA_Private".
        JKeyPair dsa = session.generateKeyPair(new Mechanism("DSA"), 512);
        assertEquals("DSA_Private", dsa.getPrivateKey().getKeyType());
        assertSignsAndVerifies("SHA1withDSA", dsa);
        // An EC pair is generated under the mechanism name "ECIES" with 192 bits and then signed
        // with SHA1withECDSA. Its public key type reads "ECIES_Public".
        JKeyPair ec = session.generateKeyPair(new Mechanism("ECIES"), 192);
        assertEquals("ECIES_Public", ec.getPublicKey().getKeyType());
        assertSignsAndVerifies("SHA1withECDSA", ec);
    }

    /**
     * Encrypts DATA, checks that the ciphertext differs and decrypts it back, then repeats this
     * through streams. It returns the byte-array ciphertext so callers can compare modes or
     * lengths.
     */
    private static byte[] assertRoundTrip(Mechanism mech, JKey enKey, JKey deKey) throws Exception {
        byte[] enc = session.encrypt(mech, enKey, DATA);
        assertFalse(Arrays.equals(DATA, enc));
        assertArrayEquals(DATA, session.decrypt(mech, deKey, enc));
        byte[] streamEnc = session.encrypt(mech, enKey, in(DATA));
        assertArrayEquals(DATA, session.decrypt(mech, deKey, in(streamEnc)));
        return enc;
    }

    @Test
    public void symmetricCiphersInEcbAndCbc() throws Exception {
        String[] types = { "DES", "DESede", "AES", "RC2" };
        // Key sizes in bits, matched to types by index: 8 bytes for DES, 24 for DESede, and 16 for
        // AES and RC2.
        int[] lengths = { 64, 192, 128, 128 };
        for (int i = 0; i < types.length; i++) {
            JKey key = session.generateKey(new Mechanism(types[i]), lengths[i]);
            byte[] ecb = assertRoundTrip(new Mechanism(types[i] + "/ECB/PKCS7Padding"), key, key);
            CBCParam cbcParam = new CBCParam();
            // AES has a 16-byte block, so it gets a 16-byte random IV. The other ciphers here use
            // the CBCParam as constructed.
            if (types[i].equals("AES"))
                cbcParam.setIv(session.generateRandom(new Mechanism("Random"), 16));
            Mechanism cbc = new Mechanism(types[i] + "/CBC/PKCS7Padding", cbcParam);
            // DATA spans several blocks, so chaining makes the CBC output differ from the ECB
            // output under the same key, even if a first block were to match.
            assertFalse(Arrays.equals(ecb, assertRoundTrip(cbc, key, key)));
        }
        JKey rc4 = session.generateKey(new Mechanism("RC4"), 128);
        // RC4 is a stream cipher with no padding, so the ciphertext length equals DATA.length.
        assertEquals(DATA.length, assertRoundTrip(new Mechanism("RC4"), rc4, rc4).length);
    }

    @Test
    public void pbeMechanismsDecryptWhatTheyEncrypt() throws Exception {
        String[] types = { "PBEWithMD5AndDES", "PBEWITHSHAAND2-KEYTRIPLEDES-CBC",
                "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", "PBEWITHSHAAND40BITRC4",
                "PBEWITHSHAAND128BITRC4", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2",
                "PBEWithSHA1AndDES" };
        for (int i = 0; i < types.length; i++) {
            // Each PBE key keeps the password bytes as its key and the mechanism name as its type,
            // as the two asserts below require.
            JKey key = session.generatePBEKey(new Mechanism(types[i]), "12345678".toCharArray());
            assertEquals(types[i], key.getKeyType());
            assertArrayEquals("12345678".getBytes(), key.getKey());
            // Encrypts with a PBEParam as constructed. Case 10 of the unsupported-mechanism test
            // shows the same call failing without one.
            assertRoundTrip(new Mechanism(types[i], new PBEParam()), key, key);
        }
    }

    @Test
    public void rsaPkcs1WithSmallAndLargeKeys() throws Exception {
        Mechanism mech = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertRoundTrip(mech, rsa.getPublicKey(), rsa.getPrivateKey());
        // over 2048 bits the session takes its own branch; the JDK must read what it writes
        JKeyPair large = session.generateKeyPair(new Mechanism("RSA"), 2056);
        byte[] enc = assertRoundTrip(mech, large.getPublicKey(), large.getPrivateKey());
        // A 2056-bit modulus is 257 bytes (2056 / 8), and PKCS#1 RSA ciphertext always has the
        // modulus length.
        assertEquals(257, enc.length);
        // Decrypting with the JDK's SunJCE provider, after converting the key through Parser,
        // shows the output is standard PKCS#1 and not only readable by the session.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, Parser.convertPrivateKey(large.getPrivateKey()));
        assertArrayEquals(DATA, jdk.doFinal(enc));
        // a stream that offers its data in parts is read to its end
        assertArrayEquals(DATA, jdk.doFinal(session.encrypt(mech, large.getPublicKey(),
                new SequenceInputStream(in(Arrays.copyOf(DATA, 8)),
                        in(Arrays.copyOfRange(DATA, 8, DATA.length))))));
    }

    @Test
    public void unsupportedMechanismsGiveTheOperationsCode() throws Exception {
        // SHA256 must be refused by every operation. Each index i runs case i and expects
        // codes[i].
        Mechanism bad = new Mechanism("SHA256");
        JKey key = new JKey("DES", new byte[8]);
        // Codes repeat across operations, for example digest and generatePBEKey both expect
        // "850202", so a code alone does not name the failing call.
        String[] codes = { "850202", "850203", "850204", "850205", "850206", "850200",
                "850201", "850202", "850203", "850200", "850200", "850201" };
        for (int i = 0; i < codes.length; i++) {
            try {
                switch (i) {
                case 0: session.digest(bad, DATA); break;
                case 1: session.mac(bad, key, DATA); break;
                case 2: session.verifyMac(bad, key, DATA, DATA); break;
                case 3: session.sign(bad, rsa.getPrivateKey(), DATA); break;
                case 4: session.verifySign(bad, rsa.getPublicKey(), DATA, DATA); break;
                case 5: session.generateKey(bad, 128); break;
                case 6: session.generateKeyPair(bad, 512); break;
                case 7: session.generatePBEKey(bad, "1".toCharArray()); break;
                case 8: session.generateRandom(bad, 8); break;
                // a CBC or PBE mechanism without its parameter
                case 9: session.encrypt(new Mechanism("DES/CBC/PKCS7Padding"), key, DATA); break;
                case 10: session.encrypt(new Mechanism("PBEWithSHA1AndDES"),
                        new JKey("PBEWithSHA1AndDES", DATA), DATA); break;
                default: session.decrypt(new Mechanism("DES/CBC/PKCS7Padding"), key, in(DATA));
                }
                // fail throws an AssertionError, which the catch below does not take, so a call
                // that succeeds stops the test with its case number.
                fail("case " + i);
            } catch (PKIException ex) {
                assertCode(codes[i], ex);
                // For the three missing-parameter cases, the cause kept by getHistory must itself
                // be a PKIException whose code ends with the fixed suffix given here.
                if (i >= 9)
                    assertTrue(((PKIException) ex.getHistory()).getErrCode().endsWith("参数为空"));
            }
        }
    }

    @Test
    public void mainWritesItsPbeCipherText() throws Exception {
        // main is expected to write its output to this fixed file.
        File dir = new File("C:/test");
        File out = new File(dir, "test");
        // mkdirs returns true only when it created the directory, so the cleanup below removes
        // directories only if this test made them.
        boolean made = dir.mkdirs();
        try {
            JSoftLib.main(new String[0]);
            assertTrue(out.length() > 0);
        } finally {
            // Runs even when the assertion fails, so a later run does not find an old file.
            out.delete();
            if (made) {
                dir.delete();
                dir.getParentFile().delete();
            }
        }
    }
}
