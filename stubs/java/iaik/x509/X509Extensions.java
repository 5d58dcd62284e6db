/*
 * Stand-in for iaik.x509.X509Extensions (the iaik toolkit's X.509 extension registry, which no
 * registry serves): keeps the class registered for each extension identifier.
 */
package iaik.x509;

import iaik.asn1.ObjectID;

import java.util.Hashtable;

public class X509Extensions {

    private static final Hashtable implementations = new Hashtable();

    public static void register(ObjectID oid, Class implementation) {
        implementations.put(oid, implementation);
    }
}
