/*
 * Stand-in for cn.com.baosight.bsfc.sign.CnccCastle, the payment network's signing library,
 * which no registry serves. It does the real work through Bouncy Castle: it loads the PKCS#12
 * file named in CastleProperties and makes and checks detached PKCS#7 SHA-1 with RSA signatures.
 */
package cn.com.baosight.bsfc.sign;

import com.lorvatix.toolkit.CastleException;
import com.lorvatix.toolkit.CastleProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CnccCastle {

	private final CastleProperties properties;

	private PrivateKey privateKey;

	private X509Certificate certificate;

	public CnccCastle(CastleProperties properties) {
		this.properties = properties;
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** Loads the key and its certificate from the configured .pfx file. */
	public void initCertAppContext() throws IOException, CertificateException,
			UnrecoverableKeyException, CastleException {
		char[] password = properties.getmUserCertPassword().toCharArray();
		InputStream in = new FileInputStream(properties.getmUserCertFilePath());
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					privateKey = (PrivateKey) store.getKey(alias, password);
					certificate = (X509Certificate) store.getCertificate(alias);
					return;
				}
			}
		} catch (KeyStoreException e) {
			throw new CastleException(e.toString(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new CastleException(e.toString(), e);
		} finally {
			in.close();
		}
		throw new CastleException("no private key in " + properties.getmUserCertFilePath(), null);
	}

	/** Detached PKCS#7 signed data over the bytes, as Base64 text in lines. */
	public String SignDataDetached(byte[] data) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(privateKey, certificate, CMSSignedDataGenerator.DIGEST_SHA1);
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(certificate)), "BC"));
		byte[] der = generator.generate(new CMSProcessableByteArray(data), false, "BC").getEncoded();
		String text = new String(Base64.encode(der), "US-ASCII");
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < text.length(); i += 64) {
			lines.append(text, i, Math.min(text.length(), i + 64)).append("\r\n");
		}
		return lines.toString();
	}

	/** Whether every signer of the Base64 signature verifies over the content with its own certificate. */
	public boolean VerifySignedDataDetached(String signed, byte[] content) throws Exception {
		CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content),
				Base64.decode(signed));
		CertStore certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		Collection<?> signers = signedData.getSignerInfos().getSigners();
		if (signers.isEmpty()) {
			return false;
		}
		for (Iterator<?> it = signers.iterator(); it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			Collection<?> matches = certs.getCertificates(signer.getSID());
			if (matches.isEmpty()
					|| !signer.verify((X509Certificate) matches.iterator().next(), "BC")) {
				return false;
			}
		}
		return true;
	}
}
