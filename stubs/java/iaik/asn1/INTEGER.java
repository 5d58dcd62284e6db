/*
 * Stand-in for iaik.asn1.INTEGER (the iaik toolkit's ASN.1 INTEGER, which no registry serves).
 */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;

public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(BigInteger value) {
        this.value = value;
    }

    /** The value, a BigInteger. */
    public Object getValue() {
        return value;
    }

    DEREncodable toDER() {
        return new DERInteger(value);
    }
}
