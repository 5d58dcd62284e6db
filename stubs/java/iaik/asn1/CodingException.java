/*
 * Stand-in for iaik.asn1.CodingException (the iaik toolkit's ASN.1 encoding/decoding error,
 * which no registry serves).
 */
package iaik.asn1;

public class CodingException extends Exception {

    public CodingException(String message) {
        super(message);
    }
}
