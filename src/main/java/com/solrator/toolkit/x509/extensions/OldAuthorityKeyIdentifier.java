package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The obsolete authority key identifier certificate extension (2.5.29.1).
 */
public class OldAuthorityKeyIdentifier {
   /**
    * This identifier is the obsolete form, distinct from the current authority key identifier.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.1");
}
