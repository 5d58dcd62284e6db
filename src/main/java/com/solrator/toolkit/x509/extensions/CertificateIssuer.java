package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ObjectID;

/**
 * The certificate issuer CRL entry extension (2.5.29.29).
 */
public class CertificateIssuer {
   /**
    * This identifier marks the extension inside a CRL entry's extensions.
    */
   public static final ObjectID oid = new ObjectID("2.5.29.29");
}
