package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The version information certificate extension (1.2.840.113533.7.65.0).
 */
public class EntrustVersInfo {
   /**
    * This identifier marks the version information extension among certificate extensions.
    */
   public static final ObjectID oid = new ObjectID("1.2.840.113533.7.65.0");
}
