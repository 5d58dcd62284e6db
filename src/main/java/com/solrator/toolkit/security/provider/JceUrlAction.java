package com.solrator.toolkit.security.provider;

import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Finds the URL of the JCE Cipher class resource through a class loader.
 */
final class JceUrlAction implements PrivilegedAction
{

    private final ClassLoader loader;

    /**
     * @param loader the class loader to search; null means the system class loader.
     */
    JceUrlAction(ClassLoader loader)
    {
        this.loader = loader;
    }

    /**
     * @return the URL of javax/crypto/Cipher.class, or null if it cannot be found.
     */
    public Object run()
    {
        // A null loader cannot be asked for resources, so the system class loader's lookup stands
        // in for it.
        if (loader == null) {
            return ClassLoader.getSystemResource("javax/crypto/Cipher.class");
        }
        return loader.getResource("javax/crypto/Cipher.class");
    }
}
