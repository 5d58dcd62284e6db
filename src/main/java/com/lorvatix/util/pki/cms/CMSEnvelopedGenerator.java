/*
 * Collects the recipients of a CMS envelope. Each added certificate becomes a RecipientInf, kept
 * in insertion order for subclasses to encode.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.cert.X509Cert;

import java.util.ArrayList;
import java.util.List;

/**
 * CMS数字信封产生器的基类：保存接收者
 */
public class CMSEnvelopedGenerator {

	protected List recipientInfs = new ArrayList();

	/**
	 * 加入一个密钥传输(RSA)接收者
	 * 
	 * @param cert
	 *            X509Cert，接收者证书
	 */
	public void addKeyTransRecipient(X509Cert cert) {
		recipientInfs.add(new RecipientInf(cert));
	}
}
