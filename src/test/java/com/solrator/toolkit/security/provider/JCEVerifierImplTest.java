package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorvatix.util.pki.TestPki;

public class JCEVerifierImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jdkCipherNeedsNoJceJarCheck() {
        JCEVerifierImpl verifier = new JCEVerifierImpl();
        verifier.verifyJCEJar(this);
        verifier.verifyJCEJar(this);
    }

    @Test
    public void integrityCheckRefusesThisBuild() {
        JCEVerifierImpl verifier = new JCEVerifierImpl();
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

    @Test
    public void acceptsAJarSignedByTheSignerOrByAKeyItCertified() throws Exception {
        KeyPair signerKeys = TestPki.rsa(1024);
        KeyPair leafKeys = TestPki.rsa(1024);
        X509Certificate signer = TestPki.selfSigned(signerKeys, "CN=Signer");
        check(sign("own", signerKeys.getPrivate(), signer), signer);
        check(sign("leaf", leafKeys.getPrivate(), TestPki.issue(leafKeys.getPublic(), "CN=Leaf",
                "CN=Signer", signerKeys.getPrivate())), signer);
    }

    @Test
    public void refusesAnUnsignedClassOrAnotherSigner() throws Exception {
        KeyPair signerKeys = TestPki.rsa(1024);
        KeyPair otherKeys = TestPki.rsa(1024);
        X509Certificate signer = TestPki.selfSigned(signerKeys, "CN=Signer");
        File mixed = folder.newFile("mixed.jar");
        ZipFile signed = new ZipFile(sign("own", signerKeys.getPrivate(), signer));
        try {
            zip(mixed, signed, "b/B.class");
        } finally {
            signed.close();
        }
        refused(mixed, signer, "Unsigned entry -- b/B.class");
        // same name as the signer, another key
        refused(sign("other", otherKeys.getPrivate(), TestPki.selfSigned(otherKeys, "CN=Signer")),
                signer, "a/A.class");
    }

    private static void check(File jar, X509Certificate signer) throws Exception {
        new IntegrityChecker(new URL("jar:" + jar.toURI() + "!/")).verify(signer);
    }

    private static void refused(File jar, X509Certificate signer, String why) throws Exception {
        try {
            check(jar, signer);
            fail(jar.getName());
        } catch (SecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(why));
        }
    }

    private File sign(String name, PrivateKey key, X509Certificate... chain) throws Exception {
        File plain = folder.newFile(name + ".zip");
        zip(plain, null, "a/", "a/A.class");
        File jar = folder.newFile(name + ".jar");
        ZipFile in = new ZipFile(plain);
        FileOutputStream out = new FileOutputStream(jar);
        try {
            new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
                    .generateCertPath(Arrays.asList(chain))).build().sign(in, out);
        } finally {
            in.close();
            out.close();
        }
        return jar;
    }

    /** Writes the entries of from (if any), then the named ones, each holding its own name. */
    private static void zip(File file, ZipFile from, String... names) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        try {
            if (from != null) {
                for (Enumeration<? extends ZipEntry> e = from.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(from.getInputStream(entry).readAllBytes());
                }
            }
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                if (!names[i].endsWith("/")) {
                    out.write(names[i].getBytes("UTF-8"));
                }
            }
        } finally {
            out.close();
        }
    }
}
