package com.solrator.toolkit.security.provider;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Finds, through a class loader, the jar file holding each class of the
 * self-integrity check.
 */
final class IntegrityUrlsAction implements PrivilegedAction
{

    private final ClassLoader loader;
    private final JCEVerifierImpl verifier;

    /**
     * @param loader the class loader to search; null means the system class loader.
     * @param verifier resolves the class resource URLs to jar file URLs.
     */
    IntegrityUrlsAction(ClassLoader loader, JCEVerifierImpl verifier)
    {
        this.loader = loader;
        this.verifier = verifier;
    }

    /**
     * @return one jar file URL per integrity class name, in the same order. A slot is null when
     *         the class is not found or is not loaded from a jar.
     */
    public Object run()
    {
        String[] names = JCEVerifierImpl.getIntegrityClassNames();
        // Same length and order as the names. Slots left unresolved stay null.
        URL[] urls = new URL[names.length];
        for (int i = 0; i < names.length; i++) {
            URL res = (loader == null) ? ClassLoader.getSystemResource(names[i])
                                       : loader.getResource(names[i]);
            // Classes from a folder or from the runtime image have no jar to verify.
            if (res == null || !res.getProtocol().equalsIgnoreCase("jar")) {
                continue;
            }
            try {
                // A jar that is not on the local file system is refused with SecurityException.
                urls[i] = JCEVerifierImpl.resolveJarUrlOf(verifier, res);
            }
            catch (MalformedURLException e) {
                // A malformed URL aborts the whole run rather than leaving a null slot.
                throw new SecurityException("Invalid jar file URL -- " + res + ": " + e);
            }
        }
        return urls;
    }
}
