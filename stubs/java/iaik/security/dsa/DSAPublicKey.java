/*
 * Stand-in for iaik.security.dsa.DSAPublicKey, outside code which no registry serves:
 * a DSA public key y with its parameter set, encoded as an X.509 SubjectPublicKeyInfo through
 * Bouncy Castle's ASN.1 classes.
 */
package iaik.security.dsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

    private final BigInteger y;
    private final DSAParams params;

    public DSAPublicKey(BigInteger y, DSAParams params) {
        this.y = y;
        this.params = params;
    }

    public BigInteger getY() {
        return y;
    }

    public java.security.interfaces.DSAParams getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
                new DSAParameter(params.getP(), params.getQ(), params.getG()));
        return new SubjectPublicKeyInfo(algId, new DERInteger(y)).getDEREncoded();
    }
}
