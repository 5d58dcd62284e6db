package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The obsolete key attributes certificate extension (2.5.29.2).
 */
public class KeyAttributes {
   /**
    * This identifier marks the obsolete key attributes extension in certificates.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.2");
}
