package com.solrator.toolkit.security.provider;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that a toolkit jar is signed by the toolkit's code signer.
 */
final class IntegrityChecker
{

    private final URL jarUrl;

    /**
     * @param jarUrl the jar file URL, such as jar:file:/lib/toolkit.jar!/
     */
    IntegrityChecker(URL jarUrl)
    {
        this.jarUrl = jarUrl;
    }

    /**
     * Verify the jar against the code-signer certificate.
     *
     * @param signer the code-signer certificate.
     * @exception SecurityException if an entry outside META-INF is unsigned, is not signed by
     *            a chain holding the signer certificate or a certificate it signed, or has a
     *            signature or digest that does not verify.
     */
    void verify(X509Certificate signer) throws Exception
    {
        JarFile jar = null;
        try {
            // Opened with signature verification on, under this code's own privileges.
            jar = (JarFile)AccessController.doPrivileged(new JceJarFileAction(jarUrl));
        }
        catch (PrivilegedActionException pe) {
            // Rethrows the action's own exception instead of the wrapper.
            throw pe.getException();
        }
        try {
            Vector entries = new Vector();
            byte[] buf = new byte[8192];
            Enumeration e = jar.entries();
            // Each entry must be read to its end before its signers are known. Reading also
            // checks its digest, and a mismatch throws SecurityException.
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry)e.nextElement();
                // Every entry is kept so the second pass sees the same list once all entries have
                // been read.
                entries.addElement(je);
                InputStream is = jar.getInputStream(je);
                try {
                    while (is.read(buf, 0, buf.length) != -1) {
                        // need to read entire entry
                    }
                }
                finally {
                    is.close();
                }
            }

            e = entries.elements();
            while (e.hasMoreElements()) {
                JarEntry je = (JarEntry)e.nextElement();
                // Directories and META-INF entries carry no signers of their own and are skipped.
                if (je.isDirectory() || je.getName().startsWith("META-INF")) {
                    continue;
                }
                CodeSigner[] signers = je.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    throw new SecurityException("Unsigned entry -- " + je.getName()
                            + " in " + jarUrl);
                }
                boolean trusted = false;
                // One signer whose path holds the code signer is enough; the remaining signers are
                // not checked.
                for (int i = 0; i < signers.length && !trusted; i++) {
                    trusted = holdsSigner(signers[i].getSignerCertPath().getCertificates().toArray(
                            new Certificate[0]), signer);
                }
                if (!trusted) {
                    throw new SecurityException(je.getName() + " in " + jarUrl
                            + " is not signed by the toolkit's code signer");
                }
            }
        }
        finally {
            // Closed even when a check throws.
            jar.close();
        }
    }

    /**
     * Whether the chain holds the signer certificate or a certificate the signer signed,
     * reached from the first certificate through certificates each signed by the next.
     */
    private static boolean holdsSigner(Certificate[] chain, X509Certificate signer)
    {
        for (int i = 0; i < chain.length; i++) {
            // Each certificate must verify under the next one's key. The first break returns
            // false, even if a later certificate would match.
            if (i > 0) {
                try {
                    chain[i - 1].verify(chain[i].getPublicKey());
                }
                catch (Exception ex) {
                    return false;
                }
            }
            // An exact match with the signer counts at any position the walk reaches.
            if (chain[i].equals(signer)) {
                return true;
            }
            // Only an X.509 certificate naming the signer as its issuer is checked.
            if (chain[i] instanceof X509Certificate
                    && ((X509Certificate)chain[i]).getIssuerX500Principal().equals(
                            signer.getSubjectX500Principal())) {
                try {
                    // A certificate counts when it verifies under the signer's key. If it does
                    // not, the walk continues.
                    chain[i].verify(signer.getPublicKey());
                    return true;
                }
                catch (Exception ex) {
                }
            }
        }
        // No certificate in the chain matched the signer.
        return false;
    }
}
