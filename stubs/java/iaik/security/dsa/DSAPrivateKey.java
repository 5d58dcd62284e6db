/*
 * Stand-in for iaik.security.dsa.DSAPrivateKey, outside code which no registry serves:
 * a DSA private key x with its parameter set, encoded as a PKCS#8 PrivateKeyInfo through
 * Bouncy Castle's ASN.1 classes.
 */
package iaik.security.dsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class DSAPrivateKey implements java.security.interfaces.DSAPrivateKey {

    private final BigInteger x;
    private final DSAParams params;

    public DSAPrivateKey(BigInteger x, DSAParams params) {
        this.x = x;
        this.params = params;
    }

    public BigInteger getX() {
        return x;
    }

    public java.security.interfaces.DSAParams getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
                new DSAParameter(params.getP(), params.getQ(), params.getG()).getDERObject());
        return new PrivateKeyInfo(algId, new DERInteger(x).getDERObject()).getDEREncoded();
    }
}
