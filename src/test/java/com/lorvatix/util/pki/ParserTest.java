/*
 * Unit tests for Parser's static helpers: recognising Base64 text and wrapping it into lines,
 * comparing byte arrays, encoding and decoding DER, turning typed JKey objects into JCE keys, and
 * the name=value device form of RSA keys. Failures are checked through PKIException error codes.
 * RSA key pairs come from TestPki, which registers the Bouncy Castle provider.
 */
package com.lorvatix.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvatix.util.pki.cipher.JKey;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class ParserTest {

    /**
     * The order matters: deviceFormOfRsaKeysRoundTrips reads the values by index, and the rebuild
     * call takes them in its own order.
     */
    private static final String[] PRIVATE_NAMES = { "Modulus", "PublicExponent",
            "PrivateExponent", "Prime1", "Prime2", "Exponent1", "Exponent2", "Coefficient" };

    @Test
    public void base64TextRules() throws Exception {
        // Base64 text with CR and LF line breaks counts as Base64, while PEM armour and raw DER
        // bytes do not; convertBase64 drops the breaks.
        assertTrue(Parser.isBase64Encode("QUJD\r\nRA==\n".getBytes()));
        assertFalse(Parser.isBase64Encode("-----BEGIN".getBytes()));
        assertFalse(Parser.isBase64Encode(new byte[] { 0x30, (byte) 0x82 }));
        assertArrayEquals("QUJDRA==".getBytes(), Parser.convertBase64("QUJD\r\nRA==\n".getBytes()));

        StringBuffer line = new StringBuffer();
        // 150 letters wrap into lines of 64, 64 and 22 characters joined by CRLF, and no character
        // is lost.
        for (int i = 0; i < 150; i++)
            line.append((char) ('A' + i % 26));
        String multi = new String(Parser.singleLine2MultiLine(line.toString().getBytes()));
        String[] lines = multi.split("\r\n");
        assertEquals(3, lines.length);
        assertEquals(64, lines[0].length());
        assertEquals(64, lines[1].length());
        assertEquals(line.toString(), lines[0] + lines[1] + lines[2]);
        // Exactly 64 characters stay one line: the output is 64 bytes, so no CRLF is added.
        assertEquals(64, Parser.singleLine2MultiLine(line.substring(0, 64).getBytes()).length);
    }

    @Test
    public void comparesArrays() {
        assertTrue(Parser.isEqualArray(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
        assertFalse(Parser.isEqualArray(new byte[] { 1, 2 }, new byte[] { 1, 3 }));
        assertFalse(Parser.isEqualArray(new byte[] { 1, 2 }, new byte[] { 1 }));
        assertFalse(Parser.isEqualArray(new byte[] { 1 }, null));
    }

    @Test
    public void derEncodingRoundTripsAndIsDefiniteLength() throws Exception {
        // Written from a BER sequence, the bytes come out in definite-length DER: tag 30, length
        // 06, then the INTEGER 5 and a one-byte OCTET STRING.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(5));
        v.add(new DEROctetString(new byte[] { 9 }));
        byte[] der = Parser.writeDERObj2Bytes(new BERSequence(v));
        assertArrayEquals(Hex.decode("3006020105040109"), der);
        assertEquals(new DERSequence(v), Parser.writeBytes2DERObj(der));
        try {
            // The header claims five content bytes but only one follows, so decoding fails with
            // BYTES_DEROBJ.
            Parser.writeBytes2DERObj(new byte[] { 0x30, 0x05, 0x02 });
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.BYTES_DEROBJ, ex.getErrCode());
        }
    }

    @Test
    public void convertsKeysByType() throws Exception {
        KeyPair rsa = TestPki.rsa(512);
        JKey pub = new JKey("RSA_Public", rsa.getPublic().getEncoded());
        JKey prv = new JKey("RSA_Private", rsa.getPrivate().getEncoded());
        assertTrue(Parser.convertPublicKey(pub) instanceof JCERSAPublicKey);
        assertTrue(Parser.convertPrivateKey(prv) instanceof JCERSAPrivateCrtKey);
        // The suffix of the type name chooses public or private decoding; a name with no suffix,
        // such as DES, gives a secret key.
        assertEquals(rsa.getPublic(), Parser.convertKey(pub));
        assertEquals(rsa.getPrivate(), Parser.convertKey(prv));
        SecretKey des = (SecretKey) Parser.convertKey(new JKey("DES", new byte[8]));
        assertEquals("DES", des.getAlgorithm());
        SecretKey pbe = Parser.convertSecretKey(new JKey("PBEWithSHA1AndDES", "pw".getBytes()));
        assertTrue(pbe.getAlgorithm().equalsIgnoreCase("PBEWithSHA1AndDES"));
        // A PBE type keeps the bytes as password characters rather than as raw key material.
        assertArrayEquals("pw".toCharArray(), ((PBEKey) pbe).getPassword());

        // Each bad key pairs with the code at the same index. A DES private type fails private
        // conversion, and so do eight zero bytes given as an RSA private key. A private encoding
        // given as public fails public conversion. A DES key with no bytes fails symmetric
        // conversion.
        JKey[] bad = { new JKey("DES_Private", new byte[8]), new JKey("RSA_Private", new byte[8]),
                new JKey("RSA_Public", prv.getKey()), new JKey("DES", (byte[]) null) };
        String[] codes = { PKIException.COV_PRV_KEY, PKIException.COV_PRV_KEY,
                PKIException.COV_PUB_KEY, PKIException.COV_SYM_KEY };
        for (int i = 0; i < bad.length; i++) {
            try {
                Parser.convertKey(bad[i]);
                fail("case " + i);
            } catch (PKIException ex) {
                assertEquals(codes[i], ex.getErrCode());
            }
        }
    }

    /**
     * Parses the name=value text of the device form into Properties.
     */
    private static Properties lines(byte[] data) throws Exception {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(data));
        return p;
    }

    private static byte[] hex(Properties p, String name) {
        return Hex.decode(p.getProperty(name));
    }

    @Test
    public void deviceFormOfRsaKeysRoundTrips() throws Exception {
        KeyPair rsa = TestPki.rsa(512);
        byte[] pubEncoded = rsa.getPublic().getEncoded();
        byte[] prvEncoded = rsa.getPrivate().getEncoded();

        // The public form has exactly two entries, and the exponent 65537 is written as hex
        // 010001.
        Properties pub = lines(Parser.softKey2HardCustomKey("RSA_Public", pubEncoded));
        assertEquals(2, pub.size());
        assertEquals("010001", pub.getProperty("Pub_Exponent"));
        assertArrayEquals(pubEncoded, Parser.customData2SoftPublicKey("RSA_Public",
                hex(pub, "Pub_Modulus"), hex(pub, "Pub_Exponent")));

        Properties prv = lines(Parser.softKey2HardCustomKey("RSA_Private", prvEncoded));
        // The private form has one entry for each of the eight CRT components.
        assertEquals(PRIVATE_NAMES.length, prv.size());
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.getPrivate();
        // the modulus is written without a sign byte
        assertEquals(key.getModulus(), new BigInteger(prv.getProperty("Modulus"), 16));
        // 512 bits are 64 bytes, which is 128 hex digits.
        assertEquals(128, prv.getProperty("Modulus").length());
        byte[][] v = new byte[PRIVATE_NAMES.length][];
        for (int i = 0; i < v.length; i++)
            v[i] = hex(prv, PRIVATE_NAMES[i]);
        // The rebuild takes the modulus, then the private exponent, then the public exponent, so
        // v[2] comes before v[1].
        assertArrayEquals(prvEncoded, Parser.customData2SoftPrivateKey("RSA_Private",
                v[0], v[2], v[1], v[3], v[4], v[5], v[6], v[7]));

        // Null key bytes give null, while a symmetric type or an unknown type name is refused with
        // its own code.
        assertNull(Parser.softKey2HardCustomKey("RSA_Public", null));
        try {
            Parser.softKey2HardCustomKey("DES", new byte[8]);
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.COV_SOFT_HARD_KEY, ex.getErrCode());
        }
        try {
            Parser.customData2SoftPublicKey("SYMMETRY", v[0], v[1]);
            fail();
        } catch (PKIException ex) {
            assertEquals(PKIException.COV_HARD_SOFT_KEY, ex.getErrCode());
        }
    }
}
