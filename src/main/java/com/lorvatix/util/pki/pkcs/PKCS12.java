/*
 * Reads a PKCS#12 file in two steps. load reads the bytes and parses them as a Pfx, then decrypt
 * opens those same bytes as a JCA PKCS12 KeyStore with the password and keeps one private key and
 * its chain. The key and certificate getters only read what decrypt stored, so before a successful
 * decrypt they throw PKIException. Calling decrypt before load hands a null array to
 * ByteArrayInputStream, and the resulting exception surfaces as DECRYPT_P12_ERR.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JKey;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PKCS#12(.pfx)文件：载入、用口令解密，取私钥和证书链
 */
public class PKCS12 {

	static {
		// Adds Bouncy Castle as a provider once per JVM, and only when no provider named BC is
		// already registered.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private byte[] pfxData = null;
	private Pfx pfx = null;
	private PrivateKey privateKey = null;
	private Certificate[] chain = null;

	/**
	 * 载入PKCS12文件
	 * 
	 * @param fileName
	 *            String，文件名
	 * @throws PKIException
	 */
	public void load(String fileName) throws PKIException {
		try {
			FileInputStream fin = new FileInputStream(fileName);
			byte[] data = new byte[fin.available()];
			fin.read(data);
			fin.close();
			ASN1InputStream ais = new ASN1InputStream(data);
			pfx = new Pfx((ASN1Sequence) ais.readObject());
			ais.close();
			// pfxData is replaced only after the bytes parse as a Pfx, so a failed load leaves
			// earlier loaded data in place.
			pfxData = data;
		} catch (Exception ex) {
			throw new PKIException(PKIException.LOAD_P12_ERR,
					PKIException.LOAD_P12_ERR_DES, ex);
		}
	}

	/**
	 * 用口令解密已载入的PKCS12，取出私钥及其证书链
	 * 
	 * @param password
	 *            char[]，解密口令
	 * @throws PKIException
	 */
	public void decrypt(char[] password) throws PKIException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(pfxData), password);
			Enumeration aliases = store.aliases();
			while (aliases.hasMoreElements()) {
				String alias = (String) aliases.nextElement();
				// Trusted-certificate entries are skipped and the loop stops at the first key
				// entry in alias order, so a file with several keys yields one. With no key entry,
				// the earlier fields stay unchanged.
				if (store.isKeyEntry(alias)) {
					privateKey = (PrivateKey) store.getKey(alias, password);
					chain = store.getCertificateChain(alias);
					break;
				}
			}
		} catch (Exception ex) {
			throw new PKIException(PKIException.DECRYPT_P12_ERR,
					PKIException.DECRYPT_P12_ERR_DES, ex);
		}
	}

	public Pfx getPfx() {
		return pfx;
	}

	/**
	 * @return JKey，PKCS#8编码的私钥，类型"RSA_Private"
	 * @throws PKIException
	 */
	public JKey getPrivateKey() throws PKIException {
		// Only an RSA private key is returned; a DSA or EC key throws just as a missing key does.
		if (privateKey == null || !privateKey.getAlgorithm().equals("RSA")) {
			throw new PKIException(PKIException.P12_GETPRVKEY_ERR,
					PKIException.P12_GETPRVKEY_ERR_DES);
		}
		return new JKey("RSA_Private", privateKey.getEncoded());
	}

	/**
	 * @return X509Cert[]，证书链，私钥对应的证书在前
	 * @throws PKIException
	 */
	public X509Cert[] getCerts() throws PKIException {
		if (chain == null || chain.length == 0) {
			throw new PKIException(PKIException.P12_GETPUBCERT_ERR,
					PKIException.P12_GETPUBCERT_ERR_DES);
		}
		try {
			X509Cert[] certs = new X509Cert[chain.length];
			for (int i = 0; i < chain.length; i++) {
				// Each certificate is re-parsed from its DER encoding through the X509Cert byte
				// constructor.
				certs[i] = new X509Cert(chain[i].getEncoded());
			}
			return certs;
		} catch (Exception ex) {
			throw new PKIException(PKIException.P12_GETPUBCERT_ERR,
					PKIException.P12_GETPUBCERT_ERR_DES, ex);
		}
	}

	/**
	 * @return X509Cert，私钥对应的证书
	 * @throws PKIException
	 */
	public X509Cert getCertificate() throws PKIException {
		return getCerts()[0];
	}
}
