package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The obsolete basic constraints certificate extension (2.5.29.10).
 */
public class OldBasicConstraints {
   /**
    * This identifier is the obsolete form, distinct from the current basic constraints.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.10");
}
