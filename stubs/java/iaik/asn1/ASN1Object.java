/*
 * Stand-in for iaik.asn1.ASN1Object (the base of the iaik toolkit's ASN.1 values, which no
 * registry serves). Each value converts to and from Bouncy Castle's ASN.1 classes, which do the
 * DER coding.
 */
package iaik.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;

public abstract class ASN1Object {

    abstract DEREncodable toDER();

    static ASN1Object fromDER(DEREncodable value) throws CodingException {
        if (value instanceof DERInteger) {
            return new INTEGER(((DERInteger) value).getValue());
        }
        if (value instanceof DERSequence) {
            DERSequence sequence = (DERSequence) value;
            SEQUENCE result = new SEQUENCE();
            for (int i = 0; i < sequence.size(); i++) {
                result.addComponent(fromDER(sequence.getObjectAt(i)));
            }
            return result;
        }
        // Only INTEGER and SEQUENCE decode in this stub; anything else throws, unlike the iaik
        // toolkit, which also decodes its other ASN.1 types such as ObjectID.
        throw new CodingException("Unsupported ASN.1 type: " + value.getClass().getName());
    }
}
