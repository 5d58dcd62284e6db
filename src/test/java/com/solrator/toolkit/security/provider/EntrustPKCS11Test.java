/*
 * Registers the EntrustPKCS11 provider, then checks two things. It serves SHA-1 under the names
 * SHA, SHA-1 and SHA1 with the same result as the SUN provider. Its RSA key pair generator and RSA
 * cipher can be looked up by provider name.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;

import org.junit.Test;

public class EntrustPKCS11Test {

    @Test
    public void installsAndServesShaAndTheRsaClasses() throws Exception {
        Security.addProvider(new EntrustPKCS11());
        byte[] data = "abc, twice: abc".getBytes("UTF-8");
        byte[] expected = MessageDigest.getInstance("SHA-1", "SUN").digest(data);
        String[] names = {"SHA", "SHA-1", "SHA1"};
        for (int i = 0; i < names.length; i++) {
            MessageDigest digest = MessageDigest.getInstance(names[i], "Entrust");
            // Feeding bytes 0-4 and then the rest checks that a digest built up in pieces equals
            // SUN's one-shot digest of the whole input.
            digest.update(data, 0, 5);
            digest.update(data, 5, data.length - 5);
            assertArrayEquals(names[i], expected, digest.digest());
        }
        assertTrue(KeyPairGenerator.getInstance("RSA", "Entrust") instanceof RSAKeyPairGenerator);
        assertEquals("Entrust", Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust").getProvider().getName());
    }
}
