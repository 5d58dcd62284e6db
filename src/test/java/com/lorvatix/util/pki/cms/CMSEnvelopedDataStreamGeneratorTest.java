/*
 * Seals a 2000-byte payload for two recipients with CMSEnvelopedDataStreamGenerator, then opens it
 * with Bouncy Castle's streaming parser as each recipient in turn and expects the original bytes.
 * Four runs alternate DES and DESede through i % 2. The last two runs also set a buffer size of
 * 300 and BER-encoded recipients. The recipients come from PKCS12Test.party, whose .pfx files are
 * written to the class's temporary folder.
 */
package com.lorvatix.util.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.pkcs.PKCS12;
import com.lorvatix.util.pki.pkcs.PKCS12Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CMSEnvelopedDataStreamGeneratorTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bouncyCastleOpensTheStream() throws Exception {
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
        PKCS12 first = PKCS12Test.party(tmp.getRoot(), "CN=First");
        PKCS12 second = PKCS12Test.party(tmp.getRoot(), "CN=Second");
        byte[] data = new byte[2000];
        for (int i = 0; i < data.length; i++) {
            // The byte cast wraps, so the pattern repeats every 256 bytes and any shifted or
            // dropped chunk changes the output.
            data[i] = (byte) i;
        }
        String[] algs = { "DES/CBC/PKCS7Padding", "DESede/CBC/PKCS7Padding" };
        for (int i = 0; i < 4; i++) {
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator(session);
            gen.addKeyTransRecipient(first.getCertificate());
            gen.addKeyTransRecipient(second.getCertificate());
            if (i >= 2) {
                gen.setBufferSize(300);
                gen.setBEREncodeRecipients(true);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream out = gen.open(bytes, new Mechanism(algs[i % 2], new CBCParam()));
            // The first 1000 bytes go through the array write and the rest one byte at a time, so
            // both write paths feed the same envelope. close must come before toByteArray to
            // finish the envelope.
            out.write(data, 0, 1000);
            for (int j = 1000; j < data.length; j++) {
                out.write(data[j]);
            }
            out.close();

            PKCS12[] owners = { first, second };
            for (int k = 0; k < owners.length; k++) {
                assertArrayEquals(data, open(bytes.toByteArray(), owners[k]));
            }
        }
    }

    /** Bouncy Castle's streaming parser opens the envelope with the owner's private key. */
    private static byte[] open(byte[] envelope, PKCS12 owner) throws Exception {
        CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(envelope);
        // Both recipient infos must be present in every envelope.
        assertEquals(2, parser.getRecipientInfos().size());
        Iterator it = parser.getRecipientInfos().getRecipients().iterator();
        RecipientInformation recipient = (RecipientInformation) it.next();
        // Walks the recipients until a serial matches the owner's certificate. This relies on the
        // two certificates having different serial numbers, and it.next throws if none matches.
        while (!recipient.getRID().getSerialNumber().equals(
                owner.getCertificate().getSerialNumber())) {
            recipient = (RecipientInformation) it.next();
        }
        // The library key is converted to JCE form for Bouncy Castle's "BC" provider, and the
        // content is read byte by byte until read returns -1.
        InputStream in = recipient.getContentStream(
                Parser.convertPrivateKey(owner.getPrivateKey()), "BC").getContentStream();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            plain.write(b);
        }
        parser.close();
        return plain.toByteArray();
    }
}
