package com.solrator.toolkit.security.provider;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

/**
 * Opens the jar named by a jar file URL, with signature verification on.
 */
final class JceJarFileAction implements PrivilegedExceptionAction
{

    private final URL jarUrl;

    /**
     * @param jarUrl a jar file URL such as jar:file:/lib/jce.jar!/
     */
    JceJarFileAction(URL jarUrl)
    {
        this.jarUrl = jarUrl;
    }

    /**
     * @return the opened JarFile.
     */
    public Object run() throws Exception
    {
        // Parsing the URL does not connect; only the file URL inside it is used.
        JarURLConnection conn = (JarURLConnection)jarUrl.openConnection();
        // The jar file's own URL, for example file:/lib/jce.jar from jar:file:/lib/jce.jar!/.
        URL file_url = conn.getJarFileURL();
        // toURI throws for a URL that is not a valid URI. Passing true makes reading an entry
        // check its signature.
        return new JarFile(new File(file_url.toURI()), true);
    }
}
