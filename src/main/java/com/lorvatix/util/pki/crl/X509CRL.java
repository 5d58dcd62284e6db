/*
 * Wraps a parsed X.509 certificate revocation list built on BouncyCastle ASN.1 classes. Each
 * constructor turns DER bytes, a stream or a ready CertificateList into the shared certList field
 * and caches its revoked entries, which later calls read. Accessors expose the version, issuer,
 * dates, signature algorithm, signature bytes and the authority key identifier extension. The
 * isRevoke overloads check a serial number against the cached entries, and verify re-encodes the
 * to-be-signed part and hands it, with the signature, to a Session. Parsing and encoding failures
 * are reported as PKIException with a code for each operation.
 */
package com.lorvatix.util.pki.crl;

import com.lorvatix.util.pki.PKIConstant;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.extension.AuthorityKeyIdentifierExt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

public class X509CRL
{
    /**
     * Parsed CRL that every accessor reads; only the constructors assign it.
     */
    private CertificateList certList = null;

    /**
     * Revoked entries cached at construction so the isRevoke overloads can scan them directly; a
     * null value is treated by those methods as no revocations.
     */
    private TBSCertList.CRLEntry[] crlEntries = null;

    /**
     * Reads only the first ASN.1 object from the bytes and ignores any trailing data; a top-level
     * object that is not a SEQUENCE fails the cast. Any Exception is wrapped as INIT_CRL with its
     * cause kept, while other Throwables are wrapped without the cause.
     */
    public X509CRL(byte[] derCRL)   throws PKIException
    {
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(derCRL);
            ASN1InputStream dis = new ASN1InputStream(bis);
            ASN1Sequence seq = (ASN1Sequence) dis.readObject();
            certList = new CertificateList(seq);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
        }
        catch (Exception ex)
        {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, ex);
        }
        catch (Throwable th)
        {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES);
        }
    }

    /**
     * Takes an already parsed structure without further checks; a null argument fails here with
     * NullPointerException.
     */
    public X509CRL(CertificateList certList)
    {
        this.certList = certList;
        crlEntries = certList.getTBSCertList().getRevokedCertificates();
    }

    /**
     * Same parsing as the byte-array constructor but from a stream; reading stops after the first
     * object and the stream is not closed here.
     */
    public X509CRL(InputStream is) throws PKIException
    {
        try
        {
            ASN1InputStream dis = new ASN1InputStream(is);
            ASN1Sequence seq = (ASN1Sequence) dis.readObject();
            certList = new CertificateList(seq);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
        }
        catch (Exception ex)
        {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES, ex);
        }
        catch (Throwable th)
        {
            throw new PKIException(PKIException.INIT_CRL, PKIException.INIT_CRL_DES);
        }
    }

    public CertificateList getCertificateList()
    {
        return certList;
    }

    /**
     * DER encoding of the whole CRL through Parser; any failure is reported as ENCODED_CRL.
     */
    public byte[] getEncoded() throws PKIException
    {
        byte[] encoded = null;
        try
        {
            encoded = Parser.writeDERObj2Bytes(certList);
        }
        catch (Exception ex)
        {
            throw new PKIException(PKIException.ENCODED_CRL, PKIException.ENCODED_CRL_DES, ex);
        }
        return encoded;
    }

    public int getVersion()
    {
        return certList.getVersion();
    }

    public String getIssuer()
    {
        X509Name x509Issuer = certList.getIssuer();
        return x509Issuer.toString();
    }

    /**
     * Looks the OID up in PKIConstant.oid2SigAlgName; an unmapped algorithm falls back to the
     * dotted OID text from getSignatureAlgOID.
     */
    public String getSignatureAlgName()
    {
        AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
        DERObjectIdentifier oid = algID.getObjectId();

        boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
        if (!isContain)
            return getSignatureAlgOID();
        String sigAlgName = (String) PKIConstant.oid2SigAlgName.get(oid);
        return sigAlgName;
    }

    public String getSignatureAlgOID()
    {
        AlgorithmIdentifier algID = certList.getSignatureAlgorithm();
        DERObjectIdentifier oid = algID.getObjectId();
        return oid.getId();
    }

    public Date getThisUpdate()
    {
        Time thisUpdate = certList.getThisUpdate();
        return thisUpdate.getDate();
    }

    /**
     * nextUpdate is optional in a CRL, so null here means the issuer gave no next-update time.
     */
    public Date getNextUpdate()
    {
        Time nextUpdate = certList.getNextUpdate();
        if (nextUpdate == null)
            return null;
        return nextUpdate.getDate();
    }

    /**
     * Raw bytes of the signature BIT STRING, which verify passes on unchanged.
     */
    public byte[] getSignature()
    {
        DERBitString derBit = certList.getSignature();
        return derBit.getBytes();
    }

    /**
     * Re-encodes the to-be-signed part in DER; these are the bytes the signature covers, and
     * verify checks against them.
     */
    public byte[] getTBSCertList() throws PKIException
    {
        byte[] bTBSCertList = null;
        try
        {
            bTBSCertList = Parser.writeDERObj2Bytes(certList.getTBSCertList()
                    .getDERObject());
        }
        catch (Exception e)
        {
            throw new PKIException(PKIException.TBSCRL_BYTES, PKIException.TBSCRL_BYTES_DES, e);
        }
        return bTBSCertList;
    }

    /**
     * Returns null when the CRL has no extensions or no authority key identifier. The extension
     * value is an OCTET STRING whose content is itself DER, so it is parsed a second time and cast
     * to a sequence; bad encoding or a non-sequence is reported as ENCODED_CRL.
     */
    public AuthorityKeyIdentifierExt getAuthorityKeyIdentifierExt() throws PKIException
    {
        DERObject derObj = null;
        try
        {
            derObj = certList.getDERObject();
            TBSCertList tbsCertList = certList.getTBSCertList();
            if (tbsCertList.getExtensions() == null)
                return null;

            X509Extension extension = tbsCertList.getExtensions()
                    .getExtension(X509Extensions.AuthorityKeyIdentifier);
            if (extension == null)
                return null;
            byte[] data = extension.getValue().getOctets();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ASN1InputStream derIns = new ASN1InputStream(bis);
            derObj = derIns.readObject();

            AuthorityKeyIdentifierExt authorityKeyIdentifier = new AuthorityKeyIdentifierExt(
                    (ASN1Sequence) derObj);
            return authorityKeyIdentifier;
        }
        catch (Exception e)
        {
            throw new PKIException(PKIException.ENCODED_CRL, PKIException.ENCODED_CRL_DES, e);
        }
        
    }

    /**
     * The serial is read as hexadecimal, so "1A" matches an entry with serial 26. A non-hex string
     * throws NumberFormatException, which is not caught. Linear scan that returns on the first
     * match.
     */
    public boolean isRevoke(String certSerialNumber)
    {
        if (crlEntries == null)
            return false;
        BigInteger tmpSN = null;
        BigInteger sn = new BigInteger(certSerialNumber, 16);
        for (int i = 0; i < crlEntries.length; i++)
        {
            tmpSN = crlEntries[i].getUserCertificate().getValue();
            if (sn.equals(tmpSN))
                return true;
        }
        return false;
    }

    /**
     * Same linear scan with a ready BigInteger; a null argument throws only when there is at least
     * one entry to compare.
     */
    public boolean isRevoke(BigInteger certSerialNumber)
    {
        if (crlEntries == null)
            return false;
        BigInteger tmpSN = null;
        for (int i = 0; i < crlEntries.length; i++)
        {
            tmpSN = crlEntries[i].getUserCertificate().getValue();
            if (certSerialNumber.equals(tmpSN))
                return true;
        }
        return false;
    }

    /**
     * Only the serial number is compared; the certificate's issuer is not checked against the CRL
     * issuer.
     */
    public boolean isRevoke(X509Cert cert)
    {
        if (crlEntries == null)
            return false;
        BigInteger tmpSN = null;
        BigInteger sn = cert.getSerialNumber();
        for (int i = 0; i < crlEntries.length; i++)
        {
            tmpSN = crlEntries[i].getUserCertificate().getValue();
            if (sn.equals(tmpSN))
                return true;
        }
        return false;
    }

    /**
     * Maps the signature OID to one of five mechanism names; any other OID throws
     * NONSUPPORT_SIGALG with the dotted OID appended. The DER to-be-signed bytes and the raw
     * signature go to session.verifySign, and any exception from it is wrapped with code 850206.
     */
    public boolean verify(JKey pubKey , Session session) throws PKIException
    {
        DERObjectIdentifier oid = certList.getSignatureAlgorithm().getObjectId();

        Mechanism mechanism = null;
        if (oid.equals(PKCSObjectIdentifiers.md2WithRSAEncryption))
            mechanism = new Mechanism("MD2withRSAEncryption");
        else if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption))
            mechanism = new Mechanism("MD5withRSAEncryption");
        else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption))
            mechanism = new Mechanism("SHA1withRSAEncryption");
        else if (oid.equals(PKCSObjectIdentifiers.sha1WithECEncryption))
            mechanism = new Mechanism("SHA1withECDSA");
        else if (oid.equals(PKCSObjectIdentifiers.sha1WithDSA))
            mechanism = new Mechanism("SHA1withDSA");
        else
            throw new PKIException(PKIException.NONSUPPORT_SIGALG, PKIException.NONSUPPORT_SIGALG_DES + ":" + oid.getId());
        // Encoding errors surface here as TBSCRL_BYTES, before the session is used.
        byte[] tbsData = getTBSCertList();
        boolean verify = false;
        try
        {
            verify = session.verifySign(mechanism, pubKey, tbsData,getSignature());
        }
        catch (Exception ex)
        {
            throw new PKIException("850206", "验证签名操作失败", ex);
        }
        return verify;
    }
}
