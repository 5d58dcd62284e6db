/*
 * Stand-in for iaik.security.rsa.RSAPublicKey (the iaik toolkit's RSA public key, which no
 * registry serves): a java.security.interfaces.RSAPublicKey, X.509 encoded through Bouncy Castle.
 */
package iaik.security.rsa;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Holds the modulus and exponent as passed, unchecked, and getEncoded gives a SubjectPublicKeyInfo
 * under rsaEncryption with a NULL parameter.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    private final BigInteger modulus;
    private final BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new RSAPublicKeyStructure(modulus, publicExponent)).getDEREncoded();
    }
}
