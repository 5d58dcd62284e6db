/*
 * Builds and opens PKCS#7 enveloped data. On the sending side, a random session key is generated
 * through the shared Session, the content is encrypted with it, and the key is RSA-encrypted once
 * per recipient certificate. The result is DER-encoded EnvelopedData, which can then be wrapped in
 * a ContentInfo. On the receiving side, one of the load methods parses a ContentInfo into the
 * envelopedData field. After that, getContent or getContentExtendCryptoAPI finds the recipient's
 * entry, RSA-decrypts the session key and decrypts the content. The two static tables map
 * mechanism names to algorithm OIDs and back, so an envelope written with one name is read back
 * with the same name. The CryptoAPI variants put a CMS SignedData (SHA-1, via the BC provider)
 * inside the envelope and verify it after decryption.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.EncryptedContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.EnvelopedData;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * <p>
 * Title: 封装PKCS#7信封数据
 * </p>
 */
public class PKCS7EnvelopedData {
    /**
     * Every key generation, encrypt and decrypt call in this class goes through this session, for
     * both building and opening envelopes.
     */
    private Session session = null;
    /**
     * Set only by the load methods and read by getContent and getContentExtendCryptoAPI, so a load
     * must come before either of those.
     */
    private EnvelopedData envelopedData = null;
    /**
     * Filled by addRecipient and read only by the three-argument generateEnvelopedData; entries
     * are never removed, so they carry over to later calls on the same object.
     */
    private List recipientCerts = new ArrayList();
    
    /**
     * Keyed by the exact, case-sensitive mechanism type string; generation looks up the
     * content-encryption OID here, e.g. "DES/CBC/PKCS7Padding" gives desCBCEncryption.
     */
    public static Hashtable MECH_OID = new Hashtable();

    /**
     * Reverse of MECH_OID, used when opening an envelope: the OID found in the
     * EncryptedContentInfo is turned back into the mechanism string that picks the key type and
     * mode.
     */
    public static Hashtable OID_MECH = new Hashtable();

    static {
    	MECH_OID.put("DES/CBC/PKCS7Padding", PKCSObjectIdentifiers.desCBCEncryption);
    	MECH_OID.put("DES/ECB/PKCS7Padding", PKCSObjectIdentifiers.desEncryption);
        MECH_OID.put("DESede/CBC/PKCS7Padding", PKCSObjectIdentifiers.des3CBCEncryption);
        MECH_OID.put("DESede/ECB/PKCS7Padding", PKCSObjectIdentifiers.des3Encryption);
        MECH_OID.put("RSA/ECB/PKCS1PADDING", PKCSObjectIdentifiers.rsaEncryption);
        MECH_OID.put("RC2/CBC/PKCS7Padding",PKCSObjectIdentifiers.rc2CBCEncryption);
        MECH_OID.put("RC2/ECB/PKCS7Padding",PKCSObjectIdentifiers.rc2Encryption);
        MECH_OID.put("RC4",PKCSObjectIdentifiers.rc4Encryption);
        
        MECH_OID.put("PBEWithMD5AndDES",PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
        MECH_OID.put("PBEWithSHA1AndDES",PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
        MECH_OID.put("PBEWITHSHAAND2-KEYTRIPLEDES-CBC",PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC);
        MECH_OID.put("PBEWITHSHAAND3-KEYTRIPLEDES-CBC",PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC);
        
        // Each entry mirrors one put into MECH_OID above; an OID added to one table without the
        // other can be written but not read back, or read but not written.
        OID_MECH.put(PKCSObjectIdentifiers.desCBCEncryption, "DES/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.desEncryption, "DES/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption, "DESede/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.des3Encryption, "DESede/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rsaEncryption, "RSA/ECB/PKCS1PADDING");
        OID_MECH.put(PKCSObjectIdentifiers.rc2CBCEncryption,"RC2/CBC/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rc2Encryption,"RC2/ECB/PKCS7Padding");
        OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption,"RC4");
        
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC,"PBEWithMD5AndDES");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC,"PBEWithSHA1AndDES");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd2DESCBC,"PBEWITHSHAAND2-KEYTRIPLEDES-CBC");
        OID_MECH.put(PKCSObjectIdentifiers.pbeWithSHAAnd3DESCBC,"PBEWITHSHAAND3-KEYTRIPLEDES-CBC");
    }
    
    /**
     * 用给定的会话创建一个数字信封对象。
     * 
     * @param session
     *            -输入：指定创建数字信封的会话对象
     */
    public PKCS7EnvelopedData(Session session) {
        // The session is kept for the object's whole life; both the generate and the parse methods
        // use it.
        this.session = session;
    }

    /**
     * 把一个接收者数字证书加入到数字信封的接收者列表中。
     * 
     * @param recipientCert
     *            -输入：接收者数字证书
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public void addRecipient(X509Cert recipientCert) throws PKIException {
        // No check is made here, so a certificate added twice produces two RecipientInfo entries
        // in the next envelope.
        recipientCerts.add(recipientCert);
    }

    /**
     * 为接收者列表中的所有证书封装数字信封。 其中用户指定的接收者证书(包括其状态和有效性)由调用者来检查。
     * 用户指定的内容编码算法是数字信封算法匹配表中的算法。 待封装的数字信封数据内容是DER编码的数字信封。
     * 
     * @param contentType
     *            -输入：待加解密数据类型,一般为data。在不需要使用比较异常的类型的话，可以为null
     * @param content
     *            -输入：采用加密算法对数据进行加密。
     * @param contentEncryptionAlg
     *            -输入：指定该特殊加密算法。（可以传DES/CBC，RC2CBC，RC2ECB等常用的算法，不可以传MD2,MD5等Hash算法。）
     * @return DER编码的数字信封
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public byte[] generateEnvelopedData(String contentType, byte[] content,
                                        Mechanism contentEncryptionAlg)
            throws PKIException {
        // contentType为null默认为pkcs7 data类型
        if (contentType == null) {
            // With no content type given, the EncryptedContentInfo is labelled with the PKCS#7
            // data type, the same OID that getContent checks for.
            contentType = PKCS7SignedData.DATA;
        }
        // At least one addRecipient call is required before this overload; with an empty list no
        // session key is generated at all.
        if(recipientCerts.size() == 0){
            throw new PKIException(PKIException.NULL_P7_RECIPIENTCERT_ERR,PKIException.NULL_P7_RECIPIENTCERT_ERR_DES);
        }
        // An exact match on the mechanism type; the OID found becomes the algorithm identifier
        // written into the envelope and later read through OID_MECH.
        DERObjectIdentifier tOID = (DERObjectIdentifier)MECH_OID.get(contentEncryptionAlg.getMechanismType());
        // 构造算法标识符
        AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(contentEncryptionAlg,tOID);
        // A fresh key is generated on each call; getSessionKey returns null for a mechanism type
        // it has no branch for, which is turned into FAIL_P7_GENERATEKEY_ERR here.
        JKey sessionKey = getSessionKey(contentEncryptionAlg);
        if(sessionKey == null){
            throw new PKIException(PKIException.FAIL_P7_GENERATEKEY_ERR,PKIException.FAIL_P7_GENERATEKEY_ERR_DES);
        }
        // 用每个接收者的公钥加密会话密钥
        ASN1EncodableVector derV = new ASN1EncodableVector();
        // The same session key is wrapped separately for each recipient, so any one of them can
        // open the single encrypted content.
        for(int i=0;i<recipientCerts.size();i++){
            X509Cert recipientCert = (X509Cert)recipientCerts.get(i);
             BigInteger sn = recipientCert.getSerialNumber();
             String issuer = recipientCert.getIssuer();
             // The issuer string is re-parsed into an X509Name; getContent builds the same pair
             // from the reader's certificate and compares it with this one to find its entry.
             IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(issuer), sn);
             AlgorithmIdentifier KeyEncryptionAlg = null;
             // 仅支持RSA证书
             if (recipientCert.getSignatureAlgName().indexOf("RSA") == -1) {
                 throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_ERR_DES);
             }
            // A recipient is accepted only if its certificate's signature algorithm name contains
            // "RSA" (e.g. SHA1withRSA). Otherwise the check above aborts the whole call, even
            // after earlier recipients were processed, and no envelope is returned.
            KeyEncryptionAlg = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.rsaEncryption, new DERNull());
             JKey pubKey = recipientCert.getPublicKey();
             // The raw session key bytes are wrapped with RSA PKCS#1 v1.5 under the recipient's
             // public key; getContent reverses this with the matching private key.
             byte[] encryptedKey = session.encrypt(
                     new Mechanism("RSA/ECB/PKCS1PADDING"), pubKey, sessionKey.getKey());
             // Each RecipientInfo carries version 0, the issuer and serial that identify the
             // certificate, the rsaEncryption identifier with NULL parameters, and the wrapped
             // key.
             RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), issuerAndSn,
                     KeyEncryptionAlg, new DEROctetString(
                             encryptedKey));
             derV.add(recipientInfo);
        }
        // All RecipientInfos collected in the loop go into one SET, in the order the certificates
        // were added.
        ASN1Set recipientInfos = new BERSet(derV);
        // The content is encrypted only once, after all keys are wrapped, using the caller's
        // mechanism (and its IV for CBC modes) and the session key.
        byte[] encryptedContent = session.encrypt(contentEncryptionAlg,
                sessionKey, content);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                new DERObjectIdentifier(contentType), contentEncryptAlg,
                new DEROctetString(encryptedContent));
        EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0), recipientInfos,
                encryptedContentInfo);
        // The bytes are a bare EnvelopedData, not a ContentInfo; pass them through
        // generateEnvelopedDataContent before handing them to load, which expects a ContentInfo.
        return Parser.writeDERObj2Bytes(envelopedData);
    }

    /**
     * 封装数字信封。 其中用户指定的接收者证书(包括其状态和有效性)由调用者来检查。
     * 用户指定的内容编码算法是数字信封算法匹配表中的算法。 待封装的数字信封数据内容是DER编码的数字信封。
     * 
     * @param contentType
     *            -输入：待加解密数据类型,一般为data。在不需要使用比较异常的类型的话，可以为null
     * @param content
     *            -输入：采用加密算法对数据进行加密。
     * @param contentEncryptionAlg
     *            -输入：指定该特殊加密算法。（可以传DES/CBC，RC2CBC，RC2ECB等常用的算法，不可以传MD2,MD5等Hash算法。）
     * @param recipientCert
     *            -输入：接收者数字证书
     * @return DER编码的数字信封
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public byte[] generateEnvelopedData(String contentType, byte[] content,
                                        Mechanism contentEncryptionAlg,
                                        X509Cert recipientCert)
            throws PKIException {
        // contentType为null默认为pkcs7 data类型
        if (contentType == null) {
            contentType = PKCS7SignedData.DATA;
        }
        // This overload ignores the recipientCerts list and builds an envelope for just the one
        // certificate given.
        if(recipientCert == null){
            throw new PKIException(PKIException.NULL_P7_RECIPIENTCERT_ERR,PKIException.NULL_P7_RECIPIENTCERT_ERR_DES);
        }
        BigInteger sn = recipientCert.getSerialNumber();
        String issuer = recipientCert.getIssuer();
        IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(issuer), sn);
        // From here the steps match the list-based overload, except that the RSA check below
        // chooses between building the envelope and failing.
        DERObjectIdentifier tOID = (DERObjectIdentifier)MECH_OID.get(contentEncryptionAlg.getMechanismType());
        // 构造算法标识符
        AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(contentEncryptionAlg,tOID);
        JKey sessionKey = getSessionKey(contentEncryptionAlg);
        if(sessionKey == null){
            throw new PKIException(PKIException.FAIL_P7_GENERATEKEY_ERR,PKIException.FAIL_P7_GENERATEKEY_ERR_DES);
        }
        // 用接收者的公钥加密会话密钥
        AlgorithmIdentifier KeyEncryptionAlg = null;
        // 仅支持RSA证书
        if (recipientCert.getSignatureAlgName().indexOf("RSA") != -1) {
            KeyEncryptionAlg = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.rsaEncryption, new DERNull());
            // Same key wrapping as the list-based overload, done once for this recipient.
            JKey pubKey = recipientCert.getPublicKey();
            byte[] encryptedKey = session.encrypt(
                    new Mechanism("RSA/ECB/PKCS1PADDING"), pubKey, sessionKey.getKey());
            RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), issuerAndSn,
                    KeyEncryptionAlg, new DEROctetString(
                            encryptedKey));
            // A one-element SET, so getContentExtendCryptoAPI, which reads only the first
            // RecipientInfo, can also open envelopes made here.
            ASN1EncodableVector derV = new ASN1EncodableVector();
            derV.add(recipientInfo);
            ASN1Set recipientInfos = new BERSet(derV);
            byte[] encryptedContent = session.encrypt(contentEncryptionAlg,
                    sessionKey, content);
            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                    new DERObjectIdentifier(contentType), contentEncryptAlg,
                    new DEROctetString(encryptedContent));
            EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0), recipientInfos,
                    encryptedContentInfo);
            return Parser.writeDERObj2Bytes(envelopedData);
        } else {
            // Reached when the certificate's signature algorithm name lacks "RSA"; nothing is
            // encrypted in that case.
            throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_ERR_DES);
        }
    }

    /**
     * 封装数字信封内容。
     * 
     * @param content
     *            -输入：DER编码的数字信封数据
     * @return 封装后的数字信封内容
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public byte[] generateEnvelopedDataContent(byte[] content)
            throws PKIException {
        // Parses the bare EnvelopedData bytes and re-encodes them inside a ContentInfo tagged with
        // the envelopedData OID, which is the form load and getEnvelopedDataFromContentInfo read.
        EnvelopedData envelopedData = EnvelopedData.getInstance(Parser.writeBytes2DERObj(content));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData,
                envelopedData);
        return Parser.writeDERObj2Bytes(contentInfo);
    }

    /**
     * 封装Crypto API 签名和数字信封扩展内容。 扩展函数不查询证书状态。
     * 
     * @param content
     *            -输入：DER编码的数字信封数据
     * @return 封装后的数字信封内容
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public byte[] generateCryptoAPISignAndEnvContent(byte[] content)
            throws PKIException {
        // Same wrapping as generateEnvelopedDataContent; use it on the output of
        // generateSignAndEnvDataExtendCryptAPI before calling load.
        EnvelopedData envelopedData = EnvelopedData.getInstance(Parser.writeBytes2DERObj(content));
        ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData,
                envelopedData);
        return Parser.writeDERObj2Bytes(contentInfo);
    }

    /**
     * 产生Crypto API形式的签名数字信封：先用签名者私钥对内容做CMS签名，再把签名数据封装为数字信封。
     * 扩展函数不查询证书状态。
     * 
     * @param contentType
     *            -输入：待加解密数据类型
     * @param content
     *            -输入：待签名并加密的数据
     * @param contentEncryptionAlg
     *            -输入：内容加密算法
     * @param signerPriKey
     *            -输入：签名者私钥
     * @param signerCert
     *            -输入：签名者证书
     * @param recipientCert
     *            -输入：接收者数字证书
     * @return DER编码的数字信封
     * @exception PKIException
     *                -说明：封装数字信封出错
     */
    public byte[] generateSignAndEnvDataExtendCryptAPI(String contentType, byte[] content,
                                       Mechanism contentEncryptionAlg,
                                       JKey signerPriKey,
                                       X509Cert signerCert, X509Cert recipientCert) throws PKIException{

        // contentType为null默认为pkcs7 data类型
        if (contentType == null) {
            // The label is applied to the envelope's encrypted content, even though that content
            // will be a CMS SignedData encoding rather than the raw data.
            contentType = PKCS7SignedData.DATA;
        }
        if(recipientCert == null){
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR_DES);
        }
        
        // 处理签名数据
        X509Certificate javaSignerCert = null;
        PrivateKey javaSignerPriKey = null;
        // 签名者私钥
        javaSignerPriKey = Parser.convertPrivateKey(signerPriKey);
        // Crypto API的签名数字信封使用 X509Certificate
        try {
            // 签名者证书

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate is re-encoded and parsed by the JDK factory because the CMS
            // generator and CertStore below take java.security X509Certificate objects.
            ByteArrayInputStream bais = new ByteArrayInputStream(signerCert.getEncoded());
            javaSignerCert = (X509Certificate) cf.generateCertificate(bais);
        }
        catch (Exception ex) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex);
        }
        // The store holds only the signer's certificate; it is embedded in the SignedData so
        // getContentExtendCryptoAPI can find the verifying certificate without outside input.
        Collection collection = new ArrayList();
        collection.add(javaSignerCert);
        CollectionCertStoreParameters certStorePara = new CollectionCertStoreParameters(collection);
        CertStore certs = null;
        try {
            // Requests the BouncyCastle provider by name; if no provider called "BC" is
            // registered, NoSuchProviderException is thrown and reported as
            // GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR.
            certs = CertStore.getInstance("Collection", certStorePara, "BC");
        }
        catch (NoSuchProviderException ex1) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex1);
        }
        catch (NoSuchAlgorithmException ex1) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex1);
        }
        catch (InvalidAlgorithmParameterException ex1) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex1);
        }

        // Create signature container
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // Add our signer info
        gen.addSigner(javaSignerPriKey, javaSignerCert, CMSSignedDataGenerator.DIGEST_SHA1);
        // Add certificates
        try {
            // Adds the certificate collected above to the SignedData; failures of the CMS layer or
            // the store are reported under the same error code as the other signing steps.
            gen.addCertificatesAndCRLs(certs);
        } catch (CMSException ex2) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex2);
        }catch (CertStoreException ex2) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex2);
        }
        
        //Create the content
        CMSProcessable cmsContent = null;
        cmsContent = new CMSProcessableByteArray(content);
        // Generate the message
        CMSSignedData signedData = null;
        byte[] cmsSignData = null;
        try {
            // Passing true puts the content inside the SignedData, which is what lets the receiver
            // get it back from getSignedContent after verifying.
            signedData = gen.generate(cmsContent, true, "BC");
        } catch (CMSException ex3) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex3); 
        }catch (NoSuchProviderException ex3) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex3); 
        }catch (NoSuchAlgorithmException ex3) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex3); 
        }
        
        // encode
        try {
            // These encoded bytes, not the original content, are what the envelope below encrypts.
            cmsSignData = signedData.getEncoded();
        } catch (IOException ex4) {
            throw new PKIException(PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR,PKIException.GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES,ex4); 
        }
    

        // 以下代码为普通的数字信封
        BigInteger sn = recipientCert.getSerialNumber();
        String issuer = recipientCert.getIssuer();
        IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(new X509Name(issuer), sn);
        // From here on this follows the single-recipient generateEnvelopedData, with a fresh
        // session key and the same RSA-only rule for the recipient.
        DERObjectIdentifier tOID = (DERObjectIdentifier)MECH_OID.get(contentEncryptionAlg.getMechanismType());
        // 构造算法标识符
        AlgorithmIdentifier contentEncryptAlg = getAlgorithmIdentifier(contentEncryptionAlg,tOID);
        JKey sessionKey = getSessionKey(contentEncryptionAlg);
        if(sessionKey == null){
            throw new PKIException(PKIException.FAIL_P7_GENERATEKEY_ERR,PKIException.FAIL_P7_GENERATEKEY_ERR_DES);
        }
        // 用接收者的公钥加密会话密钥
        AlgorithmIdentifier KeyEncryptionAlg = null;
        // 仅支持RSA证书
        if (recipientCert.getSignatureAlgName().indexOf("RSA") != -1) {
            KeyEncryptionAlg = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.rsaEncryption, new DERNull());
            JKey pubKey = recipientCert.getPublicKey();
            byte[] encryptedKey = session.encrypt(
                    new Mechanism("RSA/ECB/PKCS1PADDING"), pubKey, sessionKey.getKey());
            RecipientInfo recipientInfo = new RecipientInfo(new DERInteger(0), issuerAndSn,
                    KeyEncryptionAlg, new DEROctetString(
                            encryptedKey));
            ASN1EncodableVector derV = new ASN1EncodableVector();
            derV.add(recipientInfo);
            ASN1Set recipientInfos = new BERSet(derV);
            // The signed structure is encrypted instead of the plain content, so the receiver must
            // decrypt first and then verify.
            byte[] encryptedContent = session.encrypt(contentEncryptionAlg,
                    sessionKey, cmsSignData);
            EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
                    new DERObjectIdentifier(contentType), contentEncryptAlg,
                    new DEROctetString(encryptedContent));
            EnvelopedData envelopedData = new EnvelopedData(new DERInteger(0), recipientInfos,
                    encryptedContentInfo);
            // Returns a bare EnvelopedData; wrap it with generateCryptoAPISignAndEnvContent before
            // loading.
            return Parser.writeDERObj2Bytes(envelopedData);
        } else {
            throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_ERR, PKIException.UNSUPPORT_ENCRYPT_ALG_ERR_DES);
        }
    }

    /**
     * 提取contentInfo中的envelopedData数据
     * 
     * @param bContentInfo
     *            -输入：DER编码的数字信封内容
     * @return 数字信封数据内容
     * @exception PKIException
     *                -说明：解析数字信封数据出错
     */
    public byte[] getEnvelopedDataFromContentInfo(byte[] bContentInfo) throws
            PKIException {
        
        // Reverse of generateEnvelopedDataContent: the ContentInfo must carry the envelopedData
        // OID, or NOT_ENVELOPED_DATA_TYPE_ERR is thrown before the inner structure is touched.
        DERObject derObj  = Parser.writeBytes2DERObj(bContentInfo);
        ContentInfo contentInfo = ContentInfo.getInstance(derObj);
        if (!contentInfo.getContentType().equals(
                PKCSObjectIdentifiers.envelopedData)) {
            throw new PKIException(PKIException.NOT_ENVELOPED_DATA_TYPE_ERR, PKIException.NOT_ENVELOPED_DATA_TYPE_ERR_DES);
        }
        EnvelopedData envelopedData = EnvelopedData.getInstance(contentInfo.getContent());
        return Parser.writeDERObj2Bytes(envelopedData);
    }

    /**
     * 获得算法标识符。
     */
    private AlgorithmIdentifier getAlgorithmIdentifier(
            Mechanism contentEncryptionAlg, DERObjectIdentifier tOID)
            throws PKIException {
        // Builds the content-encryption identifier. CBC mechanisms carry their IV as an OCTET
        // STRING parameter, and every other mode gets NULL. getContent reads the IV back from this
        // parameter.
        DEROctetString doct;
        AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(tOID,
                    new DERNull());
        try{
        // The CBC test is case-insensitive and matches "CBC" anywhere in the type, so
        // "DESede/CBC/PKCS7Padding" takes this branch and "RC4" does not.
        if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
            // 构造算法标识符，CBC模式以IV作为算法参数
            Object param = contentEncryptionAlg.getParam();
            if(param == null){
                // Because this throw sits inside the try, the catch below rewraps it, so callers
                // see FAIL_P7_ENVELOP_GENERATE_ERR with this exception as its cause; a parameter
                // of another class fails the same way through the cast.
                throw new PKIException(PKIException.NULL_P7_ENVELOP_CBC_ERR, PKIException.NULL_P7_ENVELOP_CBC_ERR_DES);
            }
            CBCParam cbcParam = (CBCParam)contentEncryptionAlg.getParam();
            doct = new DEROctetString(cbcParam.getIv());
             algorithmIdentifier = new AlgorithmIdentifier(tOID, doct);
        }else{
            algorithmIdentifier = new AlgorithmIdentifier(tOID, new DERNull());
        }
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_GENERATE_ERR, PKIException.FAIL_P7_ENVELOP_GENERATE_ERR_DES,ex);
        }
        return algorithmIdentifier;
    }

    /**
     * 产生会话密钥。
     */
    private JKey getSessionKey(Mechanism contentEncryptionAlg) throws PKIException {
        // Picks the key algorithm and size from the exact mechanism type and asks the session for
        // a new key. For example, "DES/CBC/PKCS7Padding" contains CBC, needs a CBCParam, and
        // yields a 64-bit DES key.
        JKey sessionKey = null;
        try{
        // The CBC branch runs first and requires a CBCParam even though only the key is produced
        // here; the IV itself is written by getAlgorithmIdentifier.
        if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("CBC") != -1) {
            // CBC模式必须提供IV
            CBCParam cbcParam = (CBCParam)contentEncryptionAlg.getParam();
            if(cbcParam == null){
                throw new PKIException(PKIException.NULL_P7_ENVELOP_CBC_ERR, PKIException.NULL_P7_ENVELOP_CBC_ERR_DES);
            }
            IvParameterSpec ivParam = new IvParameterSpec(cbcParam.getIv());
                if (contentEncryptionAlg.getMechanismType().equals(
                        "DES/CBC/PKCS7Padding")) {
                    // Key sizes passed to the session: 64 for DES, 128 for DESede, RC2, IDEA and
                    // AES; a CBC type matching none of these leaves sessionKey null.
                    sessionKey = session.generateKey(new Mechanism("DES"),
                                                     64);
                } else if (contentEncryptionAlg.getMechanismType().equals(
                        "DESede/CBC/PKCS7Padding")) {
                    sessionKey = session.generateKey(new Mechanism("DESede"),
                                                     128);
                } else if (contentEncryptionAlg.getMechanismType().equals(
                        "RC2/CBC/PKCS7Padding")) {
                    sessionKey = session.generateKey(new Mechanism("RC2"),
                                                     128);
                } else if (contentEncryptionAlg.getMechanismType().equals(
                        "IDEA/CBC/PKCS7Padding")) {
                    sessionKey = session.generateKey(new Mechanism("IDEA"),
                                                     128);
                } else if (contentEncryptionAlg.getMechanismType().equals(
                        "AES/CBC/PKCS7Padding")) {
                    sessionKey = session.generateKey(new Mechanism("AES"), 128);
                }
        }else if(contentEncryptionAlg.getMechanismType().toUpperCase().indexOf("ECB") != -1){
            // ECB types use the same algorithm-to-size choices as the CBC branch, but need no
            // parameter.
            if (contentEncryptionAlg.getMechanismType().equals(
                    "DES/ECB/PKCS7Padding")) {
                sessionKey = session.generateKey(new Mechanism("DES"), 64);
            } else if (contentEncryptionAlg.getMechanismType().equals(
                    "DESede/ECB/PKCS7Padding")) {
                sessionKey = session.generateKey(new Mechanism("DESede"), 128);
            } else if (contentEncryptionAlg.getMechanismType().equals(
                    "RC2/ECB/PKCS7Padding")) {
                sessionKey = session.generateKey(new Mechanism("RC2"), 128);
            } else if (contentEncryptionAlg.getMechanismType().equals(
                    "IDEA/ECB/PKCS7Padding")) {
                sessionKey = session.generateKey(new Mechanism("IDEA"), 128);
            } else if (contentEncryptionAlg.getMechanismType().equals(
                    "AES/ECB/PKCS7Padding")) {
                sessionKey = session.generateKey(new Mechanism("AES"), 128);
            }
        }else if(contentEncryptionAlg.getMechanismType().toUpperCase().equals("RC4")){
            // Compared after upper-casing, so only the stream cipher name alone, with no mode or
            // padding, reaches this 128-bit key.
            sessionKey = session.generateKey(new Mechanism("RC4"), 128);
        }
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_GENERATEKEY_ERR, PKIException.FAIL_P7_GENERATEKEY_ERR_DES,ex);
        }
        // Null here means no branch matched; the generate methods check for this and throw
        // FAIL_P7_GENERATEKEY_ERR.
        return sessionKey;
    }
    
    /**
     * 用待解析的数字信封数据构造解析工具类
     * @param data:数字信封的数据，为DER或Base64编码数据
     * @throws PKIException
     */
    public void load(byte[] data) throws com.lorvatix.util.pki.PKIException {
        // Accepts either encoding: when Parser reports the bytes as Base64 they are normalised by
        // convertBase64 and decoded, otherwise they are treated as DER as they are.
        boolean isB64 = Parser.isBase64Encode(data);
        if(isB64){
            data = Parser.convertBase64(data);
            data = Base64.decode(data);
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        // Either way the bytes must encode a ContentInfo around the EnvelopedData, as
        // generateEnvelopedDataContent produces, not a bare EnvelopedData.
        load(bis);
    }
    /**
     * 用待解析的数字信封文件构造解析工具类
     * @param fileName:数字信封文件名
     * @throws PKIException
     */
    public void load(String fileName) throws com.lorvatix.util.pki.PKIException {
        FileInputStream fin = null;
        byte[] data = null;
        try{
            // The whole file is read into one buffer sized by available(); any I/O error is
            // reported as FAIL_P7_ENVELOP_PARSE_ERR.
            fin = new FileInputStream(fileName);
            data = new byte[fin.available()];
            fin.read(data);
            fin.close();
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES,ex);
        }
        // Delegates to load(byte[]), so the file may hold either DER or Base64.
        this.load(data);
    }
    
    /**
     * 用待解析的DER编码的数字信封数据构造解析工具类
     * @param data:数字信封的数据
     * @throws PKIException
     */
    public void loadDer(byte[] data) throws com.lorvatix.util.pki.PKIException {
        // Skips Base64 detection; the bytes go straight to the ASN.1 parser.
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        load(bis);
    }

    /**
     * 用待解析的Base64编码的数字信封数据构造解析工具类
     * @param data:数字信封的数据
     * @throws PKIException
     */
    public void loadBase64(byte[] data) throws com.lorvatix.util.pki.PKIException {
        // Always decodes as Base64, after convertBase64 has normalised the input, so DER input
        // does not belong here.
        byte[] tmpData = Parser.convertBase64(data);
        tmpData = Base64.decode(tmpData);
        ByteArrayInputStream bis = new ByteArrayInputStream(tmpData);
        load(bis);
    }
    /**
     * 用待解析的DER编码的数字信封文件构造解析工具类
     * @param fileName:数字信封文件名
     * @throws PKIException
     */
    public void loadDer(String fileName) throws com.lorvatix.util.pki.PKIException {
        FileInputStream fin = null;
        byte[] data = null;
        try{
            fin = new FileInputStream(fileName);
            data = new byte[fin.available()];
            fin.read(data);
            fin.close();
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES,ex);
        }
        loadDer(data);
    }
    /**
     * 用待解析的Base64编码的数字信封文件构造解析工具类
     * @param fileName:数字信封文件名
     * @throws PKIException
     */
    public void loadBase64(String fileName) throws com.lorvatix.util.pki.PKIException {
        FileInputStream fin = null;
        byte[] data = null;
        try{
            fin = new FileInputStream(fileName);
            data = new byte[fin.available()];
            fin.read(data);
            fin.close();
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES,ex);
        }
        loadBase64(data);
    }
    /**
     * 用待解析的数字信封启动解析工具类
     * @param envelopedData:未封装ContentInfo的数字信封
     * @throws PKIException
     */
    public void load(EnvelopedData envelopedData) throws com.lorvatix.util.pki.PKIException {
        // Takes an already parsed, unwrapped EnvelopedData, unlike the byte and file loaders,
        // which expect a ContentInfo.
        this.envelopedData = envelopedData;
    }
    
    /**
     * 用待解析的DER编码的数字信封的输入流构造解析工具类
     * @param ins：输入流
     * @throws PKIException
     */
    private void load(InputStream ins) throws com.lorvatix.util.pki.PKIException {
        // Reads one ASN.1 object, treats it as a ContentInfo and parses its content as
        // EnvelopedData; every other load that takes bytes or a file name ends up here.
        ASN1InputStream ais = new ASN1InputStream(ins);
        EnvelopedData tEnvelopedData = null;
        try{
            // A top-level object that is not a SEQUENCE fails this cast, and the catch reports it
            // as FAIL_P7_ENVELOP_PARSE_ERR.
            ASN1Sequence seq = (ASN1Sequence)ais.readObject();
            ContentInfo contentInfo = ContentInfo.getInstance(seq);
            tEnvelopedData = EnvelopedData.getInstance(contentInfo.getContent());
            ins.close();
            ais.close();
        }catch(Exception ex){
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES,ex);
        }
        // The field is replaced only after parsing succeeds, so a failed load leaves any earlier
        // envelope in place.
        this.envelopedData = tEnvelopedData;
    }
    
    /**
     * 提取enveloped Data数据
     * 
     * @param recipientCert
     *            -输入：内容接收者证书
     * @param recipientPriKey
     *            -输入：对应内容接收者证书的私钥
     * @return 数字信封数据内容
     * @exception PKIException
     *                -说明：解析数字信封数据出错
     */
    public byte[] getContent(X509Cert recipientCert,
                             JKey recipientPriKey) throws PKIException{
        // Finds every RecipientInfo whose issuer and serial equal the given certificate's, unwraps
        // the session key with the private key, rebuilds the cipher mechanism from the envelope's
        // algorithm OID and decrypts the content.
        try {
            byte[] decryptedData = null;
            EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
            if(encryptedContentInfo == null){
                throw new PKIException(PKIException.NULL_P7_ENVELOP_PARSE_ERR, PKIException.NULL_P7_ENVELOP_PARSE_ERR_DES);
            }
            byte[] encryptedData = null;
            // Both branches take the same octets; only the data type checks for a missing
            // encrypted content first.
            if(encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)){
                if(encryptedContentInfo.getEncryptedContent() == null){
                    throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES,new Exception("no sourceData to be verify."));
                }
                encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
            }else{
                encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
            }
            // 可能多个recipientInfo和一个recipientCert,按照recipientInfo逐个比对并解密
            boolean hasRecipent = false;
            ASN1Set   asn1Set = envelopedData.getRecipientInfos();
            // The issuer and serial pair is rebuilt for each entry and compared with equals, which
            // is what the X509Name construction in generateEnvelopedData makes possible.
            for (int i = 0; i < asn1Set.size(); i++) {
                RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(i));
                String issuer = recipientCert.getIssuer();
                BigInteger sn = recipientCert.getSerialNumber();
                IssuerAndSerialNumber userIssuerAndSN = new IssuerAndSerialNumber(new X509Name(issuer), sn);
                IssuerAndSerialNumber actualIssuerAndSN = recipientInfo.getIssuerAndSerialNumber();
                if(userIssuerAndSN.equals(actualIssuerAndSN)){
                    hasRecipent = true;
                    byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();
                    // 提取enveloped数据
                    AlgorithmIdentifier alg = encryptedContentInfo.getContentEncryptionAlgorithm();
                    DERObjectIdentifier encryptionAlgId = alg.getObjectId();
                    // Reverses the RSA PKCS#1 wrapping done at generation; a wrong private key
                    // fails here, inside the try.
                    byte[] decryptedKey = session.decrypt(new Mechanism("RSA/ECB/PKCS1PADDING"), recipientPriKey, encryptedKey);
    
                    JKey sessionKey = null;
                    Mechanism mechanism = null;
                    // For example, an envelope made with "DESede/CBC/PKCS7Padding" carries
                    // des3CBCEncryption, which maps back to that string and picks the CBC branch,
                    // a DESede key and the IV below.
                    String encryptionAlgStr = (String)OID_MECH.get(encryptionAlgId);
                    if(encryptionAlgStr.indexOf("CBC") != -1){
                        // CBC envelopes store the IV as the algorithm's OCTET STRING parameter,
                        // which getAlgorithmIdentifier wrote at generation time.
                        DEROctetString doct = (DEROctetString) alg
                                .getParameters();
                        byte[] iv = null;
                        CBCParam cbcParam = new CBCParam();
                        iv = doct.getOctets();
                        cbcParam.setIv(iv);
                        if (encryptionAlgStr.equals("DES/CBC/PKCS7Padding")) {
                            mechanism = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
                            sessionKey = new JKey("DES", decryptedKey);
                                                     
                        }else if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                            mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                            sessionKey = new JKey("DESede", decryptedKey);
                        }else if (encryptionAlgStr.equals("RC2/CBC/PKCS7Padding")) {
                            mechanism = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
                            sessionKey = new JKey("RC2", decryptedKey);
                        } 
                    }else if(encryptionAlgStr.indexOf("ECB") != -1){
                        if (encryptionAlgStr.equals("DES/ECB/PKCS7Padding")) {
                            mechanism = new Mechanism("DES/ECB/PKCS7Padding");
                            sessionKey = new JKey("DES", decryptedKey);
                        }else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                            mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                            sessionKey = new JKey("DESede", decryptedKey);
                        }else if (encryptionAlgStr.equals("RC2/ECB/PKCS7Padding")) {
                            mechanism = new Mechanism("RC2/ECB/PKCS7Padding");
                            sessionKey = new JKey("RC2", decryptedKey);
                        }
                    }else if(encryptionAlgStr.equals("RC4")){
                        mechanism = new Mechanism("RC4");
                        // The RC4 key type name depends on the session's class: "RC4" for a
                        // JSoftLib session and "RC4_KEY" for any other.
                        if (session instanceof JSoftLib){
                            sessionKey = new JKey("RC4", decryptedKey);
                        }else{
                            sessionKey = new JKey("RC4_KEY", decryptedKey);
                        }
                    }else{
                        throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES+"Algorithm is:"+encryptionAlgStr);
                    }
                    // If several RecipientInfos match, decryption runs for each and the last
                    // result is returned.
                    decryptedData = session.decrypt(mechanism, sessionKey, encryptedData);
                }
            }
            // Thrown when no entry matched the certificate; like every other failure here it is
            // rewrapped below.
            if(!hasRecipent){
                throw new PKIException(PKIException.ENVELOP_CERTIFICATE_NOT_MATCH_ERR, PKIException.ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES);
            }
            return decryptedData;
        } catch (Exception ex) {
            // Every failure in the body, including the PKIExceptions thrown above and a missing
            // prior load, reaches callers as FAIL_P7_ENVELOP_PARSE_ERR with the original as cause.
            throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR, PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES, ex);
        }
    }
    /**
     * 提取Crypto API enveloped Data数据,不检查接收者证书
     * 
     * @param recipientPriKey
     *            -输入：对应内容接收者证书的私钥
     * @return 数字信封数据内容
     * @exception PKIException
     *                -说明：解析数字信封数据出错
     */
    public byte[] getContentExtendCryptoAPI(JKey recipientPriKey) throws PKIException{
        // Passing null skips the recipient check, so only the private key decides whether the
        // first entry can be opened.
        return getContentExtendCryptoAPI(null, recipientPriKey);
    }

    /**
     * 提取Crypto API enveloped Data数据
     * 
     * @param recipientCert
     *            -输入：内容接收者证书，不为null时须与数字信封中的第一个接收者相同；为null时不检查接收者
     * @param recipientPriKey
     *            -输入：对应内容接收者证书的私钥
     * @return 数字信封数据内容
     * @exception PKIException
     *                -说明：解析数字信封数据出错
     */
    
    public byte[] getContentExtendCryptoAPI(X509Cert recipientCert,
                                            JKey recipientPriKey) throws PKIException {
        
        // Decrypts with the first RecipientInfo only, then parses the plaintext as CMS SignedData,
        // verifies the first signer against a certificate embedded in it and returns the
        // encapsulated content.
        try {
            EncryptedContentInfo encryptedContentInfo = envelopedData.getEncryptedContentInfo();
            if (encryptedContentInfo == null) {
                throw new PKIException(PKIException.NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR, PKIException.NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES);
            }
            byte[] encryptedData = null;
            if(encryptedContentInfo.getContentType().equals(PKCSObjectIdentifiers.data)){
                if(encryptedContentInfo.getEncryptedContent() == null){
                    throw new PKIException(PKIException.FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR,PKIException.FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES,new Exception("no sourceData to be verify."));
                }
                encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
            }else{
                encryptedData = encryptedContentInfo.getEncryptedContent().getOctets();
            }
            // Only index 0 is read, which matches envelopes from
            // generateSignAndEnvDataExtendCryptAPI, as they always hold exactly one recipient.
            RecipientInfo recipientInfo = RecipientInfo.getInstance(envelopedData.getRecipientInfos().getObjectAt(0));
            byte[] encryptedKey = recipientInfo.getEncryptedKey().getOctets();
            // With a certificate given, its issuer and serial must equal the first entry's,
            // otherwise the call fails before any decryption.
            if (recipientCert != null) {
                String issuer = recipientCert.getIssuer();
                BigInteger sn = recipientCert.getSerialNumber();
                IssuerAndSerialNumber userIssuerAndSN = new IssuerAndSerialNumber(
                        new X509Name(issuer), sn);
                IssuerAndSerialNumber actualIssuerAndSN = recipientInfo.getIssuerAndSerialNumber();
                if (!userIssuerAndSN.equals(actualIssuerAndSN)) {
                    throw new PKIException(PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR, PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES);
                }
            }
            // 提取enveloped数据
            AlgorithmIdentifier alg = encryptedContentInfo.
                                      getContentEncryptionAlgorithm();
            DERObjectIdentifier encryptionAlgId = alg.getObjectId();
            byte[] decryptedKey = session.decrypt(
                    new Mechanism("RSA/ECB/PKCS1PADDING"), recipientPriKey, encryptedKey);

            JKey   sessionKey = null;
            Mechanism mechanism = null;
            // Same OID-to-mechanism mapping as getContent, except that the RC4 key below is always
            // named "RC4" whatever the session type.
            String encryptionAlgStr = (String)OID_MECH.get(encryptionAlgId);
            
            if(encryptionAlgStr.indexOf("CBC") != -1){
                DEROctetString doct = (DEROctetString) alg
                        .getParameters();
                byte[] iv = null;
                CBCParam cbcParam = new CBCParam();
                iv = doct.getOctets();
                cbcParam.setIv(iv);
                if (encryptionAlgStr.equals("DES/CBC/PKCS7Padding")) {
                    mechanism = new Mechanism("DES/CBC/PKCS7Padding", cbcParam);
                    sessionKey = new JKey("DES", decryptedKey);
                                             
                }else if (encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                    mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
                    sessionKey = new JKey("DESede", decryptedKey);
                }else if (encryptionAlgStr.equals("RC2/CBC/PKCS7Padding")) {
                    mechanism = new Mechanism("RC2/CBC/PKCS7Padding", cbcParam);
                    sessionKey = new JKey("RC2", decryptedKey);
                } 
            }else if(encryptionAlgStr.indexOf("ECB") != -1){
                if (encryptionAlgStr.equals("DES/ECB/PKCS7Padding")) {
                    mechanism = new Mechanism("DES/ECB/PKCS7Padding");
                    sessionKey = new JKey("DES", decryptedKey);
                }else if (encryptionAlgStr.equals("DESede/ECB/PKCS7Padding")) {
                    mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
                    sessionKey = new JKey("DESede", decryptedKey);
                }else if (encryptionAlgStr.equals("RC2/ECB/PKCS7Padding")) {
                    mechanism = new Mechanism("RC2/ECB/PKCS7Padding");
                    sessionKey = new JKey("RC2", decryptedKey);
                }
            }else if(encryptionAlgStr.equals("RC4")){
                mechanism = new Mechanism("RC4");
                sessionKey = new JKey("RC4", decryptedKey);
            }else{
                throw new PKIException(PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR,PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR_DES+"Algorithm is:"+encryptionAlgStr);
            }
            // The plaintext here is the encoded SignedData produced at generation, not the user's
            // content.
            byte[] decryptedData = session.decrypt(mechanism, sessionKey, encryptedData);
            // Certificates carried inside the SignedData are read through the BC provider, so it
            // must be registered.
            CMSSignedData signedData = new CMSSignedData(decryptedData);
            CertStore   certs      = signedData.getCertificatesAndCRLs("Collection", "BC");
        
            SignerInformationStore  signersInfo = signedData.getSignerInfos();
            Collection              signers = signersInfo.getSigners();
            Iterator                it = signers.iterator();
        
            // A SignedData without signers cannot be verified and is rejected.
            if(!it.hasNext()){
                throw new PKIException(PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR,PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR);
            }
            // Only the first signer is checked; its signer ID selects the certificate from the
            // embedded store, and if none matches, next() throws and the catch wraps it.
            SignerInformation   signerInfo = (SignerInformation)it.next();
            Collection certCollection = certs.getCertificates(signerInfo.getSID());
        
            Iterator  certIt = certCollection.iterator();
            X509Certificate cert = (X509Certificate)certIt.next();
            
            // A failed signature check raises VERIFY_SIGN_ERR, and the content is returned only
            // after verify succeeds.
            if(signerInfo.verify(cert, "BC")==false){
                throw new PKIException(PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR,PKIException.CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR);
            }
            
            else{
                ByteArrayOutputStream   bos = new ByteArrayOutputStream();
                // The content is present because generation set encapsulation to true; it is
                // copied out through a byte stream.
                CMSProcessable          cms = signedData.getSignedContent();
                cms.write(bos);
                return bos.toByteArray();
            }
            
        } catch (Exception ex) {
            throw new PKIException(PKIException.FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR, PKIException.FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES, ex);
        } 
    }
    
    /**
     * Round trip with the software library: two recipients, one DES-CBC envelope, ContentInfo
     * wrapping, loading, then each recipient decrypts with its own key.
     */
    public static void main(String[] args) {
        JCrypto jcrypto = JCrypto.getInstance();

        try {
            // The library must be initialised before a session can be opened on it.
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
            // A DES CBC mechanism whose IV comes from a default-constructed CBCParam.
            Mechanism mechanism = new Mechanism("DES/CBC/PKCS7Padding",
                                                new CBCParam());

            PKCS7EnvelopedData p7EnvelopedData = new PKCS7EnvelopedData(
                    session);

            PKCS12 p12Receive = new PKCS12();
            p12Receive.load("d:/temp/receiver.pfx");
            p12Receive.decrypt("11111111".toCharArray());
            JKey revPrvKey = p12Receive.getPrivateKey();
            X509Cert[] receiveCerts = p12Receive.getCerts();
            X509Cert receiveCert = receiveCerts[0];
            
            PKCS12 p12Receive2 = new PKCS12();
            p12Receive2.load("d:/temp/userCert.pfx");
            p12Receive2.decrypt("111".toCharArray());
            JKey revPrvKey2 = p12Receive2.getPrivateKey();
            X509Cert receiveCert2 = p12Receive2.getCertificate();

            byte[] src = "数字信封测试".getBytes("UTF-16LE");
            // Both certificates go into one envelope, so it carries two RecipientInfos.
            p7EnvelopedData.addRecipient(receiveCert);
            p7EnvelopedData.addRecipient(receiveCert2);
            byte[] envelopedData = p7EnvelopedData.generateEnvelopedData(
                    PKCS7EncryptedData.DATA, src, mechanism);

            // Wrapping is required because load parses a ContentInfo, not the bare EnvelopedData.
            envelopedData = p7EnvelopedData.generateEnvelopedDataContent(
                    envelopedData);

            p7EnvelopedData.load(envelopedData);

            // The same loaded envelope is opened twice, each time matching a different
            // RecipientInfo by issuer and serial.
            byte[] data = p7EnvelopedData.getContent(receiveCert, revPrvKey);
            System.out.println("第一个接收者：" + new String(data,
                    "UTF-16LE"));
            data = p7EnvelopedData.getContent(receiveCert2,
                                              revPrvKey2);
            System.out.println("第二个接收者：" + new String(data,
                    "UTF-16LE"));
            System.out.println("OK!");
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }
}
