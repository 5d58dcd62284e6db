package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The hold instruction code CRL entry extension (2.5.29.23).
 */
public class HoldInstructionCode {
   /**
    * This identifier marks the hold instruction code inside a CRL entry.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.23");
}
