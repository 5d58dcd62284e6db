/*
 * Checks JCEVerifierImpl in a plain test build. The self-integrity check must fail with its "could
 * not even find the base jar" message. resolveJarUrlOf must accept a local jar URL but refuse a
 * plain file URL and a jar on a remote host.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;

public class JCEVerifierImplTest {

    @Test
    public void integrityCheckRefusesThisBuild() {
        JCEVerifierImpl verifier = new JCEVerifierImpl();
        // This call sits outside the try, so it must return without throwing here; only
        // checkIntegrity is expected to fail.
        verifier.verifyJCEJar(this);
        try {
            verifier.checkIntegrity(this);
            fail("the toolkit's classes are not in a jar signed by its code signer");
        } catch (SecurityException e) {
            assertEquals("Self-Integrity Check FAILED. Could not even find the Toolkit base jar file",
                    e.getMessage());
        }
    }

    @Test
    public void resolvesOnlyLocalJarUrls() throws Exception {
        JCEVerifierImpl verifier = new JCEVerifierImpl();
        // The class path inside the jar is dropped, leaving the jar's root URL ending in "!/".
        assertEquals("jar:file:/lib/jce.jar!/", JCEVerifierImpl.resolveJarUrlOf(verifier,
                new URL("jar:file:/lib/jce.jar!/javax/crypto/Cipher.class")).toString());
        String[] refused = {"file:/lib/classes/javax/crypto/Cipher.class",
                "jar:http://example.com/lib/jce.jar!/javax/crypto/Cipher.class"};
        for (int i = 0; i < refused.length; i++) {
            try {
                JCEVerifierImpl.resolveJarUrlOf(verifier, new URL(refused[i]));
                fail(refused[i]);
            } catch (SecurityException expected) {
            }
        }
    }
}
