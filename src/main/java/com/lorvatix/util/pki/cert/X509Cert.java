/*
 * Wraps a Bouncy Castle X509CertificateStructure, either parsed from DER or Base64 bytes or taken
 * as given, and reads the serial number, issuer and subject names, signature algorithm name and
 * public key from it. getPublicKey maps the key algorithm OID to a JKey type string and returns
 * the whole DER-encoded SubjectPublicKeyInfo. RecipientInf relies on this class for the issuer,
 * serial and RSA key of an envelope recipient.
 */
package com.lorvatix.util.pki.cert;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.cipher.JKey;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public class X509Cert
{
    private X509CertificateStructure certStructure = null;

    /**
     * @param certData DER编码的证书，或其Base64编码(可分多行)
     */
    public X509Cert(byte[] certData) throws PKIException
    {
        // Any failure while checking, decoding or parsing the input is rethrown as PKIException
        // with the INIT_CERT code and the original cause.
        try
        {
            byte[] derData = certData;
            if (Parser.isBase64Encode(certData))
                derData = Base64.decode(Parser.convertBase64(certData));
            ByteArrayInputStream bis = new ByteArrayInputStream(derData);
            ASN1InputStream dis = new ASN1InputStream(bis);
            certStructure = X509CertificateStructure.getInstance(dis.readObject());
        }
        catch (Exception ex)
        {
            throw new PKIException(PKIException.INIT_CERT, PKIException.INIT_CERT_DES, ex);
        }
        // Catches parsing that ends without an exception but also without a structure, so this
        // constructor never yields an X509Cert with a null structure.
        if (certStructure == null)
            throw new PKIException(PKIException.INIT_CERT, PKIException.INIT_CERT_DES);
    }

    /**
     * The argument is stored unchecked; every getter dereferences it, so a null here makes each
     * getter throw NullPointerException.
     */
    public X509Cert(X509CertificateStructure certStructure)
    {
        this.certStructure = certStructure;
    }

    public X509CertificateStructure getCertStructure()
    {
        return certStructure;
    }

    public byte[] getEncoded() throws PKIException
    {
        try
        {
            return Parser.writeDERObj2Bytes(certStructure);
        }
        catch (Exception ex)
        {
            throw new PKIException(PKIException.ENCODED_CERT, PKIException.ENCODED_CERT_DES, ex);
        }
    }

    public BigInteger getSerialNumber()
    {
        return certStructure.getSerialNumber().getValue();
    }

    public String getIssuer()
    {
        // This is the string form of the X509Name; RecipientInf builds a new X509Name from this
        // string.
        return certStructure.getIssuer().toString();
    }

    public String getSubject()
    {
        return certStructure.getSubject().toString();
    }

    public String getSignatureAlgName()
    {
        DERObjectIdentifier oid = certStructure.getSignatureAlgorithm().getObjectId();
        String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(oid);
        // An OID that has no entry in the name table is returned in its dotted-decimal form rather
        // than as null.
        if (sigAlgName == null)
            return oid.getId();
        return sigAlgName;
    }

    /**
     * @return 证书公钥，内容为主题公钥信息的DER编码
     */
    public JKey getPublicKey() throws PKIException
    {
        SubjectPublicKeyInfo spki = certStructure.getSubjectPublicKeyInfo();
        DERObjectIdentifier oid = spki.getAlgorithmId().getObjectId();
        String keyType = null;
        // Only the RSA, DSA and EC public key OIDs are accepted, and any other OID throws SPKI_KEY
        // with that OID appended to the message.
        if (oid.equals(PKCSObjectIdentifiers.rsaEncryption))
            keyType = "RSA_Public";
        else if (oid.equals(X9ObjectIdentifiers.id_dsa))
            keyType = "DSA_Public";
        else if (oid.equals(X9ObjectIdentifiers.id_ecPublicKey))
            keyType = "ECIES_Public";
        else
            throw new PKIException(PKIException.SPKI_KEY, PKIException.SPKI_KEY_DES + " "
                    + PKIException.ERR_KEY_TYPE_DES + " " + oid.getId());
        // The key bytes are the full SubjectPublicKeyInfo, with its algorithm identifier, and not
        // the bare key bit string.
        return new JKey(keyType, Parser.writeDERObj2Bytes(spki));
    }
}
