/*
 * Builds, parses and verifies PKCS #7 SignedData structures with RSA signatures over MD2, MD5 or
 * SHA1, handing every sign and verify operation to the Session given at construction. The load
 * methods parse DER, Base64 or file input as a ContentInfo and keep its SignedData in the
 * signedData field. reSignSignedData, getContent, getSignerCerts and the verifyP7SignedData
 * methods all read that field, so a load call must come first. generateSignedData ignores the
 * field and returns bare SignedData DER. generateSignedDataContent wraps that output in a
 * signedData ContentInfo, the form the load methods read back.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.IssuerAndSerialNumber;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignedData;
import com.lorvatix.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.io.Streams;
import com.lorvatix.util.pki.cert.X509Cert;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.crl.X509CRL;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;

public class PKCS7SignedData {

	/**
	 * Used for every sign and verify call; set only by the constructor.
	 */
	private Session session = null;
	/**
	 * Filled by the load methods and read by the getters and verifiers; reSignSignedData replaces
	 * its sets in place, so a SignedData passed to load(SignedData) is changed by a later re-sign.
	 */
	private SignedData signedData = null;

	/**
	 * The public constants append .1 to .6 to this arc, and getId returns the dotted string, so
	 * DATA is "1.2.840.113549.1.7.1" and SIGNED_DATA ends in ".2".
	 */
	static final String pkcs_7 = "1.2.840.113549.1.7";
	public static final String DATA = new DERObjectIdentifier(pkcs_7 + ".1")
			.getId();
	public static final String SIGNED_DATA = new DERObjectIdentifier(pkcs_7
			+ ".2").getId();
	public static final String ENVELOPED_DATA = new DERObjectIdentifier(pkcs_7
			+ ".3").getId();
	public static final String SIGNED_ENVELOPED_DATA = new DERObjectIdentifier(
			pkcs_7 + ".4").getId();
	public static final String DIGESTED_DATA = new DERObjectIdentifier(pkcs_7
			+ ".5").getId();
	public static final String ENCRYPTED_DATA = new DERObjectIdentifier(pkcs_7
			+ ".6").getId();

	public PKCS7SignedData(Session session) {
		this.session = session;
	}

	/**
	 * Reads the whole stream into memory and closes it, then delegates to the byte-array overload;
	 * any exception raised inside, including a PKIException from the delegate, is rethrown as a
	 * generate-signed-data error with the cause attached.
	 */
	public byte[] generateSignedData(boolean bCon, String type,
			InputStream in, Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {
		try {
			byte[] data = Streams.readAll(in);
			in.close();
			return generateSignedData(bCon, type, data, digestAlg, privateKey,
					cert, crl);
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR, PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR_DES, ex);
		}
	}

	/**
	 * 产生签名数据包
	 * 
	 * @param bCon
	 *            boolean，表示产生的签名数据包是否将原文包含在包里
	 * @param type
	 *            String，指定签名数据类型，可以是null，null则用缺省的Data类型
	 * @param bData
	 *            byte[]，待签名的原文
	 * @param digestAlg
	 *            Mechanism,表示产生摘要的方式
	 * @param privateKey
	 *            JKey，签名私钥
	 * @param cert
	 *            X509Cert[]，签名证书
	 * @param crl
	 *            X509CRL[] ，证书撤销列表
	 * @return byte[] 签名数据
	 * @throws PKIException
	 */
	public byte[] generateSignedData(boolean bCon, String type,
			byte[] bData, Mechanism digestAlg, JKey privateKey,
			X509Cert[] cert, X509CRL[] crl) throws PKIException {
		// Only a null array is rejected; the array must also be non-empty, because cert[0] is
		// taken as the signing certificate and later elements are carried along.
		if (cert == null)
			throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, PKIException.NULL_ENCRYPT_CERTS_ERR_DES);

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		// The signer is identified only by the issuer and serial of cert[0]; getSignerCert later
		// matches on exactly these two values.
		IssuerAndSerialNumber issuerAndsn = new IssuerAndSerialNumber(
				new X509Name(issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = null;
		// The signature algorithm is always recorded as rsaEncryption with NULL parameters,
		// whichever digest is chosen.
		digestEncryptAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,new DERNull());
		Mechanism signMechansim = null;
		// Only key type "RSA_Private" is accepted, and the digest mechanism picks both the OID
		// written to the output and the combined mechanism given to the session; for example
		// "SHA1" gives the sha1 OID and "SHA1withRSAEncryption", while "SHA256" throws
		// unsupported.
		if (privateKey.getKeyType().equals("RSA_Private")) {
			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.md2,new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.md5,new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1,new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else {
				throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_MECH_ERR, PKIException.UNSUPPORT_ENCRYPT_MECH_ERR_DES);
			}
		} else {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_MECH_ERR, PKIException.UNSUPPORT_ENCRYPT_MECH_ERR_DES);
		}
		// The signature covers the raw bData with no authenticated attributes, which is why both
		// attribute arguments of SignerInfo are null.
		byte[] digestEncryptData = session.sign(signMechansim, privateKey,
				bData);
		DEROctetString encryptedData = new DEROctetString(digestEncryptData);

		SignerInfo signerInfo = new SignerInfo(new DERInteger(1),
				issuerAndsn, digestAlgorithm, null, digestEncryptAlg,
				encryptedData, null);
		
		DEROctetString derData = new DEROctetString(bData);
		ContentInfo contentInfo = null;
		// With bCon false the ContentInfo carries only its type, so the result is detached and
		// must later be verified with the data passed to a verifyP7SignedData overload. A null
		// type means the PKCS #7 data OID; otherwise the string is parsed as a dotted OID such as
		// DATA.
		if (bCon) {
			if (type == null)
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data,
						derData);
			else
				contentInfo = new ContentInfo(new DERObjectIdentifier(type),
						derData);
		} else {
			if (type == null)
				contentInfo = new ContentInfo(PKCSObjectIdentifiers.data);
			else
				contentInfo = new ContentInfo(new DERObjectIdentifier(type));
		}

		// Each set holds one element because this method writes exactly one signer.
		ASN1EncodableVector derV = new ASN1EncodableVector();
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);

		derV = new ASN1EncodableVector();
		derV.add(signerInfo);
		ASN1Set signerInfos = new DERSet(derV);

		ASN1EncodableVector v = new ASN1EncodableVector();
		// Every supplied certificate is embedded, in array order, and getSignerCerts returns them
		// in that order.
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		ASN1Set setCert = new BERSet(v);
		ASN1Set setCRL = null;
		// A null crl omits the CRL set entirely, while an empty array produces an empty set.
		if (crl != null) {
			v = new ASN1EncodableVector();
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				v.add(certList);
			}
			setCRL = new BERSet(v);
		}
		// Version 1; the result is not wrapped in a ContentInfo, so pass it through
		// generateSignedDataContent before storing it for load.
		SignedData signedData = new SignedData(new DERInteger(1),
				digestAlgorithms, contentInfo, setCert, setCRL, signerInfos);
		return Parser.writeDERObj2Bytes(signedData);
	}
	
	/**
	 * Adds one more parallel signer to the loaded structure: the embedded content is signed again
	 * and the new SignerInfo, certificates, CRLs and digest algorithm are appended to the existing
	 * sets. Requires a prior load and embedded content, changes the held signedData, and returns
	 * its DER.
	 */
	public byte[] reSignSignedData(Mechanism digestAlg, JKey privateKey,X509Cert[] cert, X509CRL[] crl) throws PKIException {
		if (cert == null)
			throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
		if(this.signedData==null){
			throw new PKIException(PKIException.RE_SIGN_NULL_SIGN_ERR, PKIException.RE_SIGN_NULL_SIGN_ERR_DES);
		}
		
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] bData = null;
		if(contentInfo.getContent() == null){
			throw new PKIException(PKIException.RE_SIGN_NULL_SRC_ERR, PKIException.RE_SIGN_NULL_SRC_ERR_DES);
		}
		// data and TSTInfo contents are octet strings whose inner bytes are signed; any other type
		// is signed over its DER encoding. getContent and verifyP7SignedData derive the bytes the
		// same way, so the new signature verifies against them.
		if(contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) 
			|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)){
			bData = ((ASN1OctetString)contentInfo.getContent()).getOctets();
		}else{
			bData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
		}
		
		// Captured before the setters below replace these sets, so the old members can be copied
		// into the new ones.
		ASN1Set signerInfos = signedData.getSignerInfos();
		ASN1Set signerCerts = signedData.getCertificates();
    	ASN1Set signerCRLs = signedData.getCrls();
    	ASN1Set digestAlgs = signedData.getDigestAlgorithms();

		BigInteger sn = cert[0].getSerialNumber();
		String issuer = cert[0].getIssuer();
		IssuerAndSerialNumber issuerAndsn = new IssuerAndSerialNumber(
				new X509Name(issuer), sn);

		AlgorithmIdentifier digestAlgorithm = null;
		AlgorithmIdentifier digestEncryptAlg = null;
		digestEncryptAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,new DERNull());
		Mechanism signMechansim = null;
		if (privateKey.getKeyType().equals("RSA_Private")) {
			if (digestAlg.getMechanismType().equals("MD2")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.md2,new DERNull());
				signMechansim = new Mechanism("MD2withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("MD5")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.md5,new DERNull());
				signMechansim = new Mechanism("MD5withRSAEncryption");
			} else if (digestAlg.getMechanismType().equals("SHA1")) {
				digestAlgorithm = new AlgorithmIdentifier(
						PKCSObjectIdentifiers.sha1,new DERNull());
				signMechansim = new Mechanism("SHA1withRSAEncryption");
			} else {
				throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_MECH_ERR, PKIException.UNSUPPORT_ENCRYPT_MECH_ERR_DES);
			}
		} else {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_MECH_ERR, PKIException.UNSUPPORT_ENCRYPT_MECH_ERR_DES);
		}
		byte[] digestEncryptData = session.sign(signMechansim, privateKey,
				bData);
		DEROctetString encryptedData = new DEROctetString(digestEncryptData);

		SignerInfo signerInfo = new SignerInfo(new DERInteger(1),
				issuerAndsn, digestAlgorithm, null, digestEncryptAlg,
				encryptedData, null);
		// Existing signer infos are copied in their stored order and the new one is added last.
		ASN1EncodableVector v = new ASN1EncodableVector();
		Enumeration e = signerInfos.getObjects();
		while(e.hasMoreElements()){
			v.add((DEREncodable)e.nextElement());
		}
		v.add(signerInfo);
		ASN1Set newSignerInfos = new DERSet(v);
		this.signedData.setSignerInfos(newSignerInfos);
		
		v = new ASN1EncodableVector();
		// A missing certificate set counts as empty; the new certificates are appended even if
		// already present, so the set can hold duplicates.
		e = signerCerts == null ? new BERSet().getObjects() : signerCerts.getObjects();
		while(e.hasMoreElements()){
			v.add((DEREncodable)e.nextElement());
		}
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		ASN1Set setCert = new BERSet(v);
		this.signedData.setCertificates(setCert);
		// When crl is null the existing CRL set, possibly null, is written back unchanged.
		ASN1Set setCRL = signerCRLs;
		if (crl != null) {
			v = new ASN1EncodableVector();
			e = signerCRLs == null ? new BERSet().getObjects() : signerCRLs.getObjects();
			while(e.hasMoreElements()){
				v.add((DEREncodable)e.nextElement());
			}
			for (int i = 0; i < crl.length; i++) {
				CertificateList certList = crl[i].getCertificateList();
				v.add(certList);
			}
			setCRL = new BERSet(v);
		}
		this.signedData.setCrls(setCRL);
		
		ASN1EncodableVector derV = new ASN1EncodableVector();
		// digestAlgs must be non-null here; the new digest is appended even if already listed, so
		// two SHA1 signers give two sha1 entries.
		e = digestAlgs.getObjects();
		while(e.hasMoreElements()){
			derV.add((DEREncodable)e.nextElement());
		}
		derV.add(digestAlgorithm);
		ASN1Set digestAlgorithms = new BERSet(derV);
		this.signedData.setDigestAlgorithms(digestAlgorithms);
		
		return Parser.writeDERObj2Bytes(this.signedData);
	}


	/**
	 * bData must be bare SignedData DER, as generateSignedData returns; the result is a
	 * ContentInfo of type signedData, which load can parse.
	 */
	public byte[] generateSignedDataContent(byte[] bData) throws PKIException {
		SignedData signedData = SignedData.getInstance(Parser.writeBytes2DERObj(bData));
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
		return Parser.writeDERObj2Bytes(contentInfo);
	}

	/**
	 * Parser decides whether the input is Base64; if so its convertBase64 output is decoded before
	 * parsing, otherwise the bytes are parsed as DER.
	 */
	public void load(byte[] bData) throws PKIException {
		boolean isb64 = Parser.isBase64Encode(bData);
		ByteArrayInputStream in = null;
		if(isb64){
			byte[] ar = Parser.convertBase64(bData);
			ar = Base64.decode(ar);
			in = new ByteArrayInputStream(ar);
		}else{
			in = new ByteArrayInputStream(bData);
		}
		load(in);
	}
	

	/**
	 * Always takes the Base64 path, with no detection.
	 */
	public void loadBase64(byte[] bData) throws PKIException {
		byte[] ar = Parser.convertBase64(bData);
		ar = Base64.decode(ar);
		ByteArrayInputStream in = new ByteArrayInputStream(ar);
		load(in);
	}
	

	public void loadDer(byte[] bData) throws PKIException {
		ByteArrayInputStream in = new ByteArrayInputStream(bData);
		load(in);
	}

	/**
	 * Adopts the given object as it is; later re-signing changes it.
	 */
	public void load(SignedData signedData) throws PKIException {
		this.signedData = signedData;
	}

	public void loadDer(String fileName) throws PKIException {

		FileInputStream fin = null;
		byte[] ar = null;
		try {
			fin = new FileInputStream(fileName);
			// Reads the file into a buffer sized by available() with one read call, then parses it
			// as DER.
			ar = new byte[fin.available()];
			fin.read(ar);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, ex);
		}
		loadDer(ar);
	}
	

	public void loadBase64(String fileName) throws PKIException {

		FileInputStream fin = null;
		byte[] ar = null;
		try {
			fin = new FileInputStream(fileName);
			ar = new byte[fin.available()];
			fin.read(ar);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, ex);
		}
		loadBase64(ar);
	}
	

	/**
	 * Detects Base64 or DER through load(byte[]).
	 */
	public void load(String fileName) throws PKIException {

		FileInputStream fin = null;
		byte[] ar = null;
		try {
			fin = new FileInputStream(fileName);
			ar = new byte[fin.available()];
			fin.read(ar);
			fin.close();
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, ex);
		}
		load(ar);
	}

	/**
	 * Expects a ContentInfo sequence whose content is SignedData. Any failure, including a first
	 * object that is not a sequence, becomes a parse error, and the field is assigned only after
	 * parsing succeeds, so a failed load keeps the previous state.
	 */
	private void load(InputStream in) throws PKIException {
		ASN1InputStream ais = new ASN1InputStream(in);
		ASN1Sequence seq = null;
		SignedData sd = null;
		ContentInfo contentInfo = null;
		try {
			seq = (ASN1Sequence) ais.readObject();
			contentInfo = ContentInfo.getInstance(seq);
			sd = SignedData.getInstance(contentInfo.getContent());
			in.close();
			ais.close();
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, ex);
		}
		this.signedData = sd;
	}

	/**
	 * Returns null for a detached signature; otherwise data and TSTInfo contents yield their
	 * octets and other types their DER encoding.
	 */
	public byte[] getContent() throws PKIException {
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] bData = null;
		if(contentInfo.getContent() == null){
			return null;
		}
		if(contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) 
			|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)){
			bData = ((ASN1OctetString)contentInfo.getContent()).getOctets();
		}else{
			bData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
		}
		return bData;
	}

	/**
	 * Returns every embedded certificate, not only signers, in set order; an absent set gives an
	 * empty array.
	 */
	public X509Cert[] getSignerCerts() throws PKIException {
		ASN1Set certSet = signedData.getCertificates();
		X509Cert[] signerCerts = new X509Cert[certSet == null ? 0 : certSet.size()];
		for (int i = 0; i < signerCerts.length; i++) {
			X509CertificateStructure certStru = X509CertificateStructure
					.getInstance(certSet.getObjectAt(i));
			signerCerts[i] = new X509Cert(certStru);
		}
		return signerCerts;
	}

	/**
	 * Checks every SignerInfo against data, using the embedded certificates when cert is null. It
	 * returns false at the first signature that fails and true only if all pass. An empty signer
	 * set, a missing certificate or an unsupported algorithm throws instead, and any exception
	 * inside is rethrown as a verify error.
	 */
	private boolean verifySignerInfo(byte[] data, ASN1Set aset,
			X509Cert[] cert) throws PKIException {
		if (aset.size() == 0)
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES);
		try {
			if (cert == null)
				cert = getSignerCerts();
			Enumeration e = aset.getObjects();

			while (e.hasMoreElements()) {
				SignerInfo si = SignerInfo.getInstance(e.nextElement());
				IssuerAndSerialNumber ias = si.getIssuerAndSerialNumber();
				// A signer without a matching certificate is an exception, not a false result.
				X509Cert signerCert = getSignerCert(cert, ias);
				if (signerCert == null) {
					throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR,
							PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR_DES);
				}
				DERObjectIdentifier encId = si.getDigestEncryptionAlgorithm()
						.getObjectId();
				Mechanism signM = null;
				// Mirrors the generation mapping: only rsaEncryption with md2, md5 or sha1 is
				// accepted.
				if (encId.equals(PKCSObjectIdentifiers.rsaEncryption)) {
					DERObjectIdentifier hId = si.getDigestAlgorithm()
							.getObjectId();
					if (hId.equals(PKCSObjectIdentifiers.md2)) {
						signM = new Mechanism("MD2withRSAEncryption");
					} else if (hId.equals(PKCSObjectIdentifiers.md5)) {
						signM = new Mechanism("MD5withRSAEncryption");
					} else if (hId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withRSAEncryption");
					} else {
						throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
								PKIException.UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES);
					}
				} else {
					throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES);
				}
				byte[] sigBytes = si.getEncryptedDigest().getOctets();
				JKey pubKey = signerCert.getPublicKey();
				if (!session
						.verifySign(signM, pubKey, data, sigBytes))
					return false;
			}
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, ex);
		}
		return true;
	}
	
	/**
	 * Stream form of the check above, with the same rules for certificates, algorithms and
	 * results.
	 */
	private boolean verifySignerInfo(InputStream data, ASN1Set aset,
			X509Cert[] cert) throws PKIException {
		if (aset.size() == 0)
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES);
		try {
			if (cert == null)
				cert = getSignerCerts();
			Enumeration e = aset.getObjects();
			// 每个签名者都要验证全部原文：多个签名者时先读出原文
			byte[] content = null;
			// With a single signer the caller's stream goes straight to the session unbuffered and
			// is not closed here; with several signers it is read once into memory and closed, and
			// each check gets a fresh ByteArrayInputStream over the same bytes.
			if (aset.size() > 1) {
				try {
					content = Streams.readAll(data);
					data.close();
				} catch (Exception ex) {
					throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_READ_SRC_ERR, PKIException.VERIFY_P7_SIGNEDDATA_READ_SRC_ERR_DES, ex);
				}
			}

			while (e.hasMoreElements()) {
				SignerInfo si = SignerInfo.getInstance(e.nextElement());
				IssuerAndSerialNumber ias = si.getIssuerAndSerialNumber();
				X509Cert signerCert = getSignerCert(cert, ias);
				if (signerCert == null) {
					throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR,
							PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR_DES);
				}
				DERObjectIdentifier encId = si.getDigestEncryptionAlgorithm()
						.getObjectId();
				Mechanism signM = null;
				if (encId.equals(PKCSObjectIdentifiers.rsaEncryption)) {
					DERObjectIdentifier hId = si.getDigestAlgorithm()
							.getObjectId();
					if (hId.equals(PKCSObjectIdentifiers.md2)) {
						signM = new Mechanism("MD2withRSAEncryption");
					} else if (hId.equals(PKCSObjectIdentifiers.md5)) {
						signM = new Mechanism("MD5withRSAEncryption");
					} else if (hId.equals(PKCSObjectIdentifiers.sha1)) {
						signM = new Mechanism("SHA1withRSAEncryption");
					} else {
						throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,
								PKIException.UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES);
					}
				} else {
					throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES);
				}
				byte[] sigBytes = si.getEncryptedDigest().getOctets();
				JKey pubKey = signerCert.getPublicKey();
				if (!session
						.verifySign(signM, pubKey, content == null ? data
								: new ByteArrayInputStream(content), sigBytes))
					return false;
			}
		} catch (Exception ex) {
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, ex);
		}
		return true;
	}

	/**
	 * Verifies against the embedded content using the supplied certificates; a detached signature
	 * throws here, so use an overload that takes data for it.
	 */
	public boolean verifyP7SignedData(X509Cert[] cert) throws PKIException {
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		if(contentInfo.getContent() == null){
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, new Exception("no sourceData to be verify."));
		}
		if(contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) 
			|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)){
			sourceData = ((ASN1OctetString)contentInfo.getContent()).getOctets();
		}else{
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
		}
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, cert);
	}

	/**
	 * Same as above but looks up signers among the embedded certificates.
	 */
	public boolean verifyP7SignedData() throws PKIException {
		ContentInfo contentInfo = signedData.getContentInfo();
		byte[] sourceData = null;
		if(contentInfo.getContent() == null){
			throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, new Exception("no sourceData to be verify."));
		}
		if(contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) 
			|| contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)){
			sourceData = ((ASN1OctetString)contentInfo.getContent()).getOctets();
		}else{
			sourceData = Parser.writeDERObj2Bytes(contentInfo.getContent().getDERObject());
		}
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(sourceData, aset, null);
	}

	/**
	 * For detached signatures: the caller's data is checked and any embedded content is ignored.
	 */
	public boolean verifyP7SignedData(byte[] data, X509Cert[] cert)
			throws PKIException {
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(data, aset, cert);
	}

	public boolean verifyP7SignedData(byte[] data) throws PKIException {
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(data, aset, null);
	}

	/**
	 * Stream form for detached signatures; cert null falls back to the embedded certificates.
	 */
	public boolean verifyP7SignedData(InputStream data,
			X509Cert[] cert) throws PKIException {
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(data, aset, cert);
	}

	public boolean verifyP7SignedData(InputStream data) throws PKIException {
		ASN1Set aset = signedData.getSignerInfos();
		return verifySignerInfo(data, aset, null);
	}

	/**
	 * Compares the issuer from X509Name.toString with X509Cert.getIssuer as exact strings, so both
	 * must render names in the same format; serials are compared numerically. Returns the first
	 * match, or null if none.
	 */
	private X509Cert getSignerCert(X509Cert[] cert,
			IssuerAndSerialNumber ias) throws PKIException {

		String issuer = ias.getName().toString();
		BigInteger sn = ias.getCertificateSerialNumber().getValue();
		for (int i = 0; i < cert.length; i++) {
			String tmpIssuer = cert[i].getIssuer();
			BigInteger tmpSN = cert[i].getSerialNumber();
			if (tmpIssuer.equals(issuer) && (tmpSN.compareTo(sn) == 0)) {
				return cert[i];
			}
		}
		return null;
	}

	/**
	 * Demonstration: signs a fixed string with SHA1 and a PKCS #12 key as a detached signature,
	 * wraps it as a ContentInfo, Base64 encodes it, splits it into lines and writes it to a file,
	 * printing any exception.
	 */
	public static void main(String args[]) {

		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
			Session session = jcrypto.openSession("JSOFT_LIB");
			PKCS7SignedData p7 = new PKCS7SignedData(session);
			Mechanism mechanism1 = new Mechanism("SHA1");
			PKCS12 p12 = new PKCS12();
			p12.load("E:\\test\\cfca\\test.pfx");
			p12.decrypt("1234".toCharArray());

			p12.getPfx();

			byte[] signdata = null;
			signdata = p7.generateSignedData(false, PKCS7SignedData.DATA, "示例签名机构"
					.getBytes(), mechanism1, p12.getPrivateKey(), p12
					.getCerts(), null);
			// Wrapping is needed so the written file can be read back by load.
			signdata = p7.generateSignedDataContent(signdata);
			signdata = Base64.encode(signdata);
			signdata = Parser.singleLine2MultiLine(signdata);
			FileOutputStream fos = new FileOutputStream(
					"e:/test/cfca/signedData.txt");
			fos.write(signdata);
			fos.close();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}

	}
}
