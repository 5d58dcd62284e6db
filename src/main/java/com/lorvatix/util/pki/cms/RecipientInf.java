/*
 * Holds one recipient certificate and, in toRecipientInfo, builds its PKCS#7 RecipientInfo. That
 * RecipientInfo has version 0, the certificate's issuer and serial number, rsaEncryption with NULL
 * parameters, and the content key encrypted by the given Session under the certificate's public
 * key.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * 数字信封的一个接收者证书
 */
class RecipientInf {

	private X509Cert cert;

	RecipientInf(X509Cert cert) {
		this.cert = cert;
	}

	/**
	 * 用接收者证书的公钥加密会话密钥，得到PKCS#7接收者信息
	 */
	RecipientInfo toRecipientInfo(JKey contentKey, Session session)
			throws PKIException {
		IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(
				new X509Name(cert.getIssuer()), cert.getSerialNumber());
		AlgorithmIdentifier keyEncryptionAlg = new AlgorithmIdentifier(
				PKCSObjectIdentifiers.rsaEncryption, new DERNull());
		// The content key must carry its bytes: a JKey built from a key ID has a null getKey().
		// getPublicKey throws PKIException for a certificate whose key is not RSA, DSA or EC.
		byte[] encryptedKey = session.encrypt(new Mechanism(
				"RSA/ECB/PKCS1PADDING"), cert.getPublicKey(), contentKey.getKey());
		return new RecipientInfo(new DERInteger(0), issuerAndSn,
				keyEncryptionAlg, new DEROctetString(encryptedKey));
	}
}
