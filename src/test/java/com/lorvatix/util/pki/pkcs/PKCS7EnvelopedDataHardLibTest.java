/*
 * Seals content for one recipient through a hardware-library session, then opens it through a
 * software session with the recipient's private key and checks the content comes back unchanged.
 * Both libraries are initialized first. Only the hardware library is finalized, in a finally
 * block, so it is released even when an assertion fails.
 */
package com.lorvatix.util.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;

import java.security.KeyPair;

import org.junit.Test;

import com.lorvatix.util.pki.TestPki;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.param.CBCParam;

public class PKCS7EnvelopedDataHardLibTest {

    @Test
    public void sealedThroughTheDeviceOpensInSoftware() throws Exception {
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize(JCrypto.JHARD_LIB, null);
        crypto.initialize(JCrypto.JSOFT_LIB, null);
        KeyPair pair = TestPki.rsa(512);
        X509Cert cert = new X509Cert(TestPki.selfSigned(pair, "CN=recipient,O=test").getEncoded());
        byte[] content = "sealed by the device".getBytes();
        // the device encrypts with an all-zero IV, so the envelope must name that IV
        CBCParam zero = new CBCParam();
        // Eight zero bytes, one DES block.
        zero.setIv(new byte[8]);
        try {
            PKCS7EnvelopedData sealer = new PKCS7EnvelopedData(crypto.openSession(JCrypto.JHARD_LIB));
            sealer.addRecipient(cert);
            byte[] sealed = sealer.generateEnvelopedDataContent(sealer.generateEnvelopedData(
                    null, content, new Mechanism("DES/CBC/PKCS7Padding", zero)));
            PKCS7EnvelopedData opener = new PKCS7EnvelopedData(crypto.openSession(JCrypto.JSOFT_LIB));
            opener.load(sealed);
            // The private key is wrapped from the JDK's PKCS#8 encoding as an RSA_Private JKey, so
            // the software session opens the envelope without the device.
            assertArrayEquals(content, opener.getContent(cert,
                    new JKey("RSA_Private", pair.getPrivate().getEncoded())));
        } finally {
            crypto.finalize(JCrypto.JHARD_LIB, null);
        }
    }
}
