package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The obsolete CRL distribution points certificate extension (2.5.29.25).
 */
public class OldCRLDistributionPoints {
   /**
    * This identifier is the obsolete form, distinct from the current CRL distribution points.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.25");
}
