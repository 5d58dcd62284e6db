/*
 * Stand-in for iaik.asn1.ASN1 (the iaik toolkit's DER coder, which no registry serves). Decodes
 * DER bytes into INTEGER and SEQUENCE values and encodes them again, through Bouncy Castle.
 */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;

public class ASN1 {

    private final ASN1Object object;

    public ASN1(byte[] encoding) throws CodingException {
        DERObject decoded;
        try {
            ASN1InputStream in = new ASN1InputStream(encoding);
            decoded = in.readObject();
            if (decoded == null || in.readObject() != null) {
                throw new CodingException("Not a single DER value");
            }
        } catch (IOException e) {
            throw new CodingException("Cannot decode DER: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new CodingException("Cannot decode DER: " + e);
        }
        object = ASN1Object.fromDER(decoded);
    }

    public ASN1(ASN1Object object) {
        this.object = object;
    }

    public ASN1Object toASN1Object() {
        return object;
    }

    public byte[] toByteArray() throws CodingException {
        try {
            return object.toDER().getDERObject().getEncoded("DER");
        } catch (IOException e) {
            throw new CodingException("Cannot encode DER: " + e.getMessage());
        }
    }
}
