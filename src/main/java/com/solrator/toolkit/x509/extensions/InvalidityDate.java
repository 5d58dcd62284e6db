package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The invalidity date CRL entry extension (2.5.29.24).
 */
public class InvalidityDate {
   /**
    * This identifier marks the invalidity date inside a CRL entry.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.24");
}
