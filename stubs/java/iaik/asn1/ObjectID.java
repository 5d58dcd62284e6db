/*
 * Stand-in for iaik.asn1.ObjectID (an ASN.1 object identifier of the iaik toolkit, which no
 * registry serves). Holds the dotted identifier, checked through Bouncy Castle's
 * DERObjectIdentifier; equal identifiers are equal objects, so they can key a table.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class ObjectID {

    private final String id;

    public ObjectID(String id) {
        this.id = new DERObjectIdentifier(id).getId();
    }

    public boolean equals(Object other) {
        return other instanceof ObjectID && id.equals(((ObjectID) other).id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
