/*
 * Stand-in for iaik.x509.extensions.IssuingDistributionPoint (a CRL extension class of the iaik
 * toolkit, which no registry serves): only its identifier, which the provider registers.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class IssuingDistributionPoint {

    public static final ObjectID oid = new ObjectID("2.5.29.28");
}
