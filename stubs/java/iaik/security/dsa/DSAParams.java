/*
 * Stand-in for iaik.security.dsa.DSAParams, outside code which no registry serves:
 * a DSA parameter set (p, q, g), usable both as a DSAParameterSpec and as the
 * java.security.interfaces.DSAParams of a key.
 */
package iaik.security.dsa;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

public class DSAParams extends DSAParameterSpec {

    public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
        super(p, q, g);
    }

    public DSAParams(java.security.interfaces.DSAParams params) {
        super(params.getP(), params.getQ(), params.getG());
    }
}
