/*
 * Checks that SecurityEngine's error state blocks RSA objects created before it was set: key
 * generation and PKCS#1 encryption both throw SecurityException carrying the first reason given.
 */
package com.solrator.toolkit.security.fips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.provider.EntrustPKCS11;

import java.security.KeyPairGenerator;
import java.security.Security;

import javax.crypto.Cipher;

import org.junit.Test;

/** Runs in a JVM of its own (see pom.xml): the error state lasts for the run. */
public class SecurityEngineErrorStateTest {

    @Test
    public void errorStateStopsKeyGenerationAndPadding() throws Exception {
        // Generator and cipher are made and used successfully before the error state, so the
        // failures below come from the state itself.
        Security.addProvider(new EntrustPKCS11());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "Entrust");
        generator.initialize(512);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPublic());

        SecurityEngine.setErrorState("self-test failed");
        // A second reason must not replace the first; both checks below expect the first message.
        SecurityEngine.setErrorState("a later reason");
        try {
            generator.generateKeyPair();
            fail("generated in the error state");
        } catch (SecurityException e) {
            assertEquals("self-test failed", e.getMessage());
        }
        try {
            cipher.doFinal(new byte[] {1, 2, 3});
            fail("padded in the error state");
        } catch (SecurityException e) {
            assertEquals("self-test failed", e.getMessage());
        }
    }
}
