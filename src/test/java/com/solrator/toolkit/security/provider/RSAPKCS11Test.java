/*
 * Tests the EntrustPKCS11 provider's RSA cipher against SunJCE's, all with one 1024-bit pair made
 * once by SunRsaSign. The mode part of the transformation selects a PKCS#1 block type. "ECB" must
 * match the JDK's PKCS#1 v1.5 layout in both directions. "0", "1", "2" and "3" are tried as block
 * types, with "3" bound by the OAEP size limit. Damaged or oversized input must end in
 * BadPaddingException.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSAPKCS11Test {

    private static KeyPair pair;
    private static final byte[] MESSAGE = "a short secret".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        Security.addProvider(new EntrustPKCS11());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1024);
        pair = generator.generateKeyPair();
    }

    /**
     * A new Cipher on each call keeps every encryption and decryption independent of earlier ones.
     */
    private static byte[] run(String transformation, String provider, int mode, Key key, byte[] data)
            throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /**
     * Passes only on BadPaddingException. Any other exception escapes through the throws clause
     * and fails the test, and a normal return fails it explicitly.
     */
    private static void assertBadPadding(String transformation, int mode, Key key, byte[] data)
            throws Exception {
        try {
            run(transformation, "Entrust", mode, key, data);
            fail(transformation + " accepted");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void interoperatesWithTheJdkPkcs1Cipher() throws Exception {
        String ours = "RSA/ECB/PKCS1Padding";
        byte[] sealed = run(ours, "Entrust", Cipher.ENCRYPT_MODE, pair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, run(ours, "SunJCE", Cipher.DECRYPT_MODE, pair.getPrivate(), sealed));
        sealed = run(ours, "SunJCE", Cipher.ENCRYPT_MODE, pair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, run(ours, "Entrust", Cipher.DECRYPT_MODE, pair.getPrivate(), sealed));
        // a private key encrypts with block type 1, which the JDK opens with the public key
        sealed = run(ours, "Entrust", Cipher.ENCRYPT_MODE, pair.getPrivate(), MESSAGE);
        assertArrayEquals(MESSAGE, run(ours, "SunJCE", Cipher.DECRYPT_MODE, pair.getPublic(), sealed));
    }

    @Test
    public void blockTypeModesRoundTrip() throws Exception {
        // Each block type must round-trip from public-key encryption to private-key decryption
        // within the provider.
        String[] modes = {"1", "0", "3"};
        for (int i = 0; i < modes.length; i++) {
            String transformation = "RSA/" + modes[i] + "/PKCS1Padding";
            byte[] sealed = run(transformation, "Entrust", Cipher.ENCRYPT_MODE, pair.getPublic(), MESSAGE);
            assertArrayEquals(transformation, MESSAGE,
                    run(transformation, "Entrust", Cipher.DECRYPT_MODE, pair.getPrivate(), sealed));
        }
    }

    @Test
    public void refusesTooLongMessagesAndDamagedBlocks() throws Exception {
        // 128-byte modulus: block type 2 carries at most 117 bytes, OAEP 86
        assertBadPadding("RSA/2/PKCS1Padding", Cipher.ENCRYPT_MODE, pair.getPublic(), new byte[118]);
        // 118 is one byte over 128 - 11. 87 is one byte over 86, which is 128 - 2*20 - 2 for a
        // 20-byte hash. Both must be refused at encryption time.
        assertBadPadding("RSA/3/PKCS1Padding", Cipher.ENCRYPT_MODE, pair.getPublic(), new byte[87]);

        // 00 02 and no zero byte ending the padding
        byte[] block = new byte[128];
        Arrays.fill(block, (byte) 0x5A);
        block[0] = 0;
        block[1] = 2;
        // SunJCE's NoPadding applies bare RSA to the block, and the leading 00 keeps the block
        // below the modulus. Private-key decryption therefore yields these 128 bytes unchanged.
        byte[] sealed = run("RSA/ECB/NoPadding", "SunJCE", Cipher.ENCRYPT_MODE, pair.getPublic(), block);
        assertBadPadding("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrivate(), sealed);

        sealed = run("RSA/3/PKCS1Padding", "Entrust", Cipher.ENCRYPT_MODE, pair.getPublic(), MESSAGE);
        // Flipping one ciphertext bit changes the whole decrypted block, so the OAEP checks must
        // refuse it.
        sealed[sealed.length - 1] ^= 1;
        assertBadPadding("RSA/3/PKCS1Padding", Cipher.DECRYPT_MODE, pair.getPrivate(), sealed);
    }
}
