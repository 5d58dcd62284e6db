/*
 * Streams a CMS EnvelopedData structure. open makes a content key through the session and builds a
 * recipient info for every recipient held by the superclass, each using that same key. It then
 * writes the BER headers for ContentInfo, EnvelopedData and EncryptedContentInfo and returns a
 * stream that encrypts whatever is written into an indefinite-length octet string. Closing that
 * stream finishes the cipher and then ends the three nested BER sequences, innermost first, which
 * completes the encoding. The buffer size and the recipient-set encoding must be set before open.
 */
package com.lorvatix.util.pki.cms;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.pkcs.PKCS12;
import com.lorvatix.util.pki.pkcs.PKCS7EnvelopedData;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;

public class CMSEnvelopedDataStreamGenerator extends CMSEnvelopedGenerator {
	private Object _originatorInfo = null;

	private Object _unprotectedAttributes = null;

	/**
	 * Zero (the default) lets the octet-string generator pick its own buffer; a positive value
	 * gives it a buffer of exactly that many bytes.
	 */
	private int _bufferSize;

	/**
	 * When true the recipient set is written as a BER SET; when false (the default) it is written
	 * as a DER SET.
	 */
	private boolean _berEncodeRecipientSet;

	private Session session = null;

	/**
	 * The session generates the content key and is handed to each recipient to wrap that key.
	 */
	public CMSEnvelopedDataStreamGenerator(Session session) {
		this.session = session;
	}

	public void setBufferSize(int bufferSize) {
		_bufferSize = bufferSize;
	}

	public void setBEREncodeRecipients(boolean berEncodeRecipientSet) {
		_berEncodeRecipientSet = berEncodeRecipientSet;
	}

	/**
	 * Returns version 2 when originator info or unprotected attributes are set, otherwise 0.
	 */
	private DERInteger getVersion() {
		if (_originatorInfo != null || _unprotectedAttributes != null)
			return new DERInteger(2);
		else
			return new DERInteger(0);
	}

	public OutputStream open(OutputStream out, Mechanism encryptionAlg)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			CMSException, PKIException {
		// getSessionKey returns null for mechanism strings it does not list, and that null is
		// passed on unchanged.
		JKey encKey = getSessionKey(encryptionAlg, session);
		Iterator it = recipientInfs.iterator();
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		while (it.hasNext()) {
			// Entries come from the superclass list and each is cast to RecipientInf; any failure
			// while building one aborts with GEN_RECIPIENT_ERR.
			RecipientInf recipient = (RecipientInf) it.next();
			try {
				recipientInfos.add(recipient.toRecipientInfo(encKey, session));
			} catch (Exception e) {
				throw new PKIException(PKIException.GEN_RECIPIENT_ERR,
						PKIException.GEN_RECIPIENT_ERR_DES, e);
			}

		}
		return open(out, encryptionAlg, encKey, recipientInfos);
	}

	/**
	 * Writes the headers in nesting order and leaves all three sequences open, because the
	 * returned stream closes them once the content is written.
	 */
	protected OutputStream open(OutputStream out, Mechanism encryptionAlg,
			JKey encKey, ASN1EncodableVector recipientInfos)
			throws PKIException {
		try {
			BERSequenceGenerator cGen = new BERSequenceGenerator(out);
			cGen.addObject(CMSObjectIdentifiers.envelopedData);

			// The tag 0, explicit, wraps EnvelopedData as the ContentInfo's content.
			BERSequenceGenerator envGen = new BERSequenceGenerator(cGen
					.getRawOutputStream(), 0, true);
			envGen.addObject(getVersion());
			// The recipient set is encoded in full and written raw between the version and the
			// encrypted content info.
			if (_berEncodeRecipientSet)
				envGen.getRawOutputStream()
						.write(
								new BERSet(recipientInfos).getEncoded());
			else
				envGen.getRawOutputStream()
						.write(
								new DERSet(recipientInfos).getEncoded());
			// Looks the cipher up by the exact mechanism string from the BC provider, so that
			// provider must already be registered, for example by JCrypto.initialize(JSOFT_LIB).
			Cipher cipher = Cipher.getInstance(encryptionAlg.getMechanismType(),
					"BC");
			// A CBC mechanism must carry a CBCParam. Its IV seeds the cipher here and is also
			// written below as the algorithm parameter, so the recipient decrypts with the same
			// IV.
			if (encryptionAlg.getMechanismType().indexOf("CBC") != -1) {
				CBCParam cbcParam = (CBCParam) encryptionAlg.getParam();
				if (cbcParam == null) {
					throw new PKIException("CBC参数为空");
				}
				IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
				cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(encKey), iv);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, Parser.convertKey(encKey));
			}
			// Starts EncryptedContentInfo: the content type data, then the algorithm identifier,
			// then the encrypted content.
			BERSequenceGenerator eiGen = new BERSequenceGenerator(envGen
					.getRawOutputStream());
			eiGen.addObject(PKCSObjectIdentifiers.data);

			// The OID is found by the exact mechanism string, for example "DES/CBC/PKCS7Padding",
			// in PKCS7EnvelopedData.MECH_OID.
			DERObjectIdentifier tOID = (DERObjectIdentifier) PKCS7EnvelopedData.MECH_OID
					.get(encryptionAlg.getMechanismType());
			AlgorithmIdentifier encAlgId = getAlgorithmIdentifier(encryptionAlg,
					tOID);
			eiGen.getRawOutputStream().write(encAlgId.getEncoded());

			// The tag 0 with explicit false makes the encrypted content an implicitly tagged octet
			// string, written in chunks as data arrives.
			BEROctetStringGenerator octGen = new BEROctetStringGenerator(eiGen
					.getRawOutputStream(), 0, false);
			CipherOutputStream out1;
			if (_bufferSize != 0)
				out1 = new CipherOutputStream(octGen
						.getOctetOutputStream(new byte[_bufferSize]), cipher);
			else {
				out1 = new CipherOutputStream(octGen.getOctetOutputStream(),
						cipher);
			}
			// The caller must close the returned stream; until then the trailing block and the
			// end-of-contents markers are not written.
			return new CmsEnvelopedDataOutputStream(this, out1, cGen, envGen,
					eiGen);
		} catch (Exception e) {
			throw new PKIException(PKIException.FAIL_P7_ENVELOP_GENERATE_ERR, PKIException.FAIL_P7_ENVELOP_GENERATE_ERR_DES, e);
		}
	}

	private static class CmsEnvelopedDataOutputStream extends OutputStream {
		private CipherOutputStream _out;

		private BERSequenceGenerator _cGen;

		private BERSequenceGenerator _envGen;

		private BERSequenceGenerator _eiGen;

		private final CMSEnvelopedDataStreamGenerator outer;

		public CmsEnvelopedDataOutputStream(
				CMSEnvelopedDataStreamGenerator generator, CipherOutputStream out,
				BERSequenceGenerator cGen, BERSequenceGenerator envGen,
				BERSequenceGenerator eiGen) {
			outer = generator;
			_out = out;
			_cGen = cGen;
			_envGen = envGen;
			_eiGen = eiGen;
		}

		public void write(int b) throws IOException {
			_out.write(b);
		}

		public void write(byte[] bytes, int off, int len) throws IOException {
			_out.write(bytes, off, len);
		}

		public void write(byte[] bytes) throws IOException {
			_out.write(bytes);
		}

		/**
		 * The order matters. Closing the cipher stream writes the final padded block and ends the
		 * octet string, and then each generator writes its end-of-contents from the inside out.
		 * Any other order leaves the encoding malformed.
		 */
		public void close() throws IOException {
			_out.close();
			_eiGen.close();
			_envGen.close();
			_cGen.close();
		}
	}

	/**
	 * Picks the key by mode and then by the exact name. For example "DESede/CBC/PKCS7Padding"
	 * contains CBC and gets a 128-bit DESede key. A CBC or ECB string that is not listed, such as
	 * "AES/CBC/NoPadding", leaves the key null. RC4 must match the whole string, ignoring case.
	 */
	private JKey getSessionKey(Mechanism contentEncryptionAlg, Session session)
			throws PKIException {
		JKey sessionKey = null;
		try {

			if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf(
					"CBC") != -1) {
				CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
				// A CBC mechanism without a CBCParam is rejected with NULL_P7_ENVELOP_CBC_ERR.
				if (cbcParam == null) {
					throw new PKIException(PKIException.NULL_P7_ENVELOP_CBC_ERR,
							PKIException.NULL_P7_ENVELOP_CBC_ERR_DES);
				}
				IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());

				if (contentEncryptionAlg.getMechanismType().equals(
						"DES/CBC/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("DES"), 64);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"DESede/CBC/PKCS7Padding")) {
					sessionKey = session
							.generateKey(new Mechanism("DESede"), 128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"RC2/CBC/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("RC2"), 128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"IDEA/CBC/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("IDEA"),
							128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"AES/CBC/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("AES"), 128);
				}

			} else if (contentEncryptionAlg.getMechanismType().toUpperCase()
					.indexOf("ECB") != -1) {
				if (contentEncryptionAlg.getMechanismType().equals(
						"DES/ECB/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("DES"), 64);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"DESede/ECB/PKCS7Padding")) {
					sessionKey = session
							.generateKey(new Mechanism("DESede"), 128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"RC2/ECB/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("RC2"), 128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"IDEA/ECB/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("IDEA"),
							128);
				} else if (contentEncryptionAlg.getMechanismType().equals(
						"AES/ECB/PKCS7Padding")) {
					sessionKey = session.generateKey(new Mechanism("AES"), 128);
				}
			} else if (contentEncryptionAlg.getMechanismType().toUpperCase()
					.equals("RC4")) {
				sessionKey = session.generateKey(new Mechanism("RC4"), 128);
			}
		} catch (Exception ex) {
			throw new PKIException(PKIException.FAIL_P7_GENERATEKEY_ERR,
					PKIException.FAIL_P7_GENERATEKEY_ERR_DES, ex);
		}

		return sessionKey;
	}

	/**
	 * For a non-CBC mechanism the parameters are an ASN.1 NULL, for example (OID of
	 * "DES/ECB/PKCS7Padding", NULL). For a CBC mechanism they are the IV as an OCTET STRING.
	 */
	private AlgorithmIdentifier getAlgorithmIdentifier(
			Mechanism contentEncryptionAlg, DERObjectIdentifier tOID)
			throws PKIException {
		AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(tOID,
				new DERNull());
		try {

			if (contentEncryptionAlg.getMechanismType().toUpperCase().indexOf(
					"CBC") == -1) {

				return algorithmIdentifier;
			} else {

				Object param = contentEncryptionAlg.getParam();
				if (param == null) {
					throw new PKIException(PKIException.NULL_P7_ENVELOP_CBC_ERR,
							PKIException.NULL_P7_ENVELOP_CBC_ERR_DES);
				}

				CBCParam cbcParam = (CBCParam) contentEncryptionAlg.getParam();
				DEROctetString doct = new DEROctetString(cbcParam.getIv());

				algorithmIdentifier = new AlgorithmIdentifier(tOID, doct);
			}
		} catch (Exception ex) {
			throw new PKIException(PKIException.FAIL_P7_ENVELOP_GENERATE_ERR, PKIException.FAIL_P7_ENVELOP_GENERATE_ERR_DES,
					ex);
		}

		return algorithmIdentifier;
	}

	/**
	 * Demonstrates a round trip: it envelopes 2000 bytes for the certificate taken from a PKCS#12
	 * file, then parses the result and decrypts it with the matching private key.
	 */
	public static void main(String[] args) {
		try {
			JCrypto jcrypto = JCrypto.getInstance();
			jcrypto.initialize(JCrypto.JSOFT_LIB, null);
			Session session = jcrypto.openSession(JCrypto.JSOFT_LIB);
			CMSEnvelopedDataStreamGenerator edGen = new CMSEnvelopedDataStreamGenerator(
					session);
			PKCS12 p12Receive2 = new PKCS12();
			// Loads the PKCS#12 file and decrypts it with its password, which yields both the
			// recipient's private key and its certificate.
			p12Receive2.load("d:/temp/userCert.pfx");
			p12Receive2.decrypt("111".toCharArray());
			JKey revPrvKey2 = p12Receive2.getPrivateKey();
			X509Cert receiveCert2 = p12Receive2.getCertificate();
			edGen.addKeyTransRecipient(receiveCert2);
			FileOutputStream fos = new FileOutputStream("D:/temp/cmsEnvelopBuf");
			OutputStream out = edGen.open(fos, new Mechanism("DES/CBC/PKCS7Padding",
					new CBCParam()));
			// The 300-byte buffer passes the single-byte writes to the encrypting stream in
			// chunks. Closing it also closes the whole chain, including the file stream.
			BufferedOutputStream bfOut = new BufferedOutputStream(out, 300);

			byte[] data = new byte[2000];
			// Fills the data with the repeating pattern 0 to 255 so the decrypted content can be
			// compared byte for byte.
			for (int i = 0; i != data.length; i++) {
				data[i] = (byte) (i & 0xff);
			}
			for (int i = 0; i != data.length; i++) {
				bfOut.write(data[i]);
			}
			bfOut.close();
			FileInputStream fis = new FileInputStream("D:/temp/cmsEnvelopBuf");
			CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(fis);

			RecipientInformationStore recipients = ep.getRecipientInfos();
			Collection c = recipients.getRecipients();
			Iterator it = c.iterator();
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it
						.next();

				// Each recipient unwraps the content key with the private key through the BC
				// provider and returns a decrypting stream.
				CMSTypedStream recData = recipient.getContentStream(Parser
						.convertPrivateKey(revPrvKey2), "BC");
				boolean success = Arrays.equals(data,
						streamToByteArray(recData.getContentStream()));

			}
			ep.close();
		} catch (Exception ex) {
			System.out.println("error=" + ex.toString());

		}
	}

	/**
	 * Reads one byte at a time until read returns -1 and does not close the input stream.
	 */
	private static byte[] streamToByteArray(InputStream in)
			throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		int ch;
		while ((ch = in.read()) >= 0) {
			bOut.write(ch);
		}

		return bOut.toByteArray();
	}
}
