/*
 * Stand-in for iaik.asn1.SEQUENCE (the iaik toolkit's ASN.1 SEQUENCE, which no registry serves).
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ConstructedType {

    DEREncodable toDER() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        for (int i = 0; i < components.size(); i++) {
            vector.add(getComponentAt(i).toDER());
        }
        return new DERSequence(vector);
    }
}
