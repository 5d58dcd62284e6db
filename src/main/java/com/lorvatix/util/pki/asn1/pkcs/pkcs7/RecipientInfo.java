/*
 * Parses and builds the PKCS#7 RecipientInfo for one envelope recipient: version, the recipient
 * certificate's issuer and serial number, the key encryption algorithm and the encrypted content
 * key. All four elements are required and read by fixed position; none is tagged. The issuer and
 * serial element is decoded through IssuerAndSerialNumber.getInstance. getInstance accepts a null,
 * an existing instance or anything whose DER form is a sequence, and toASN1Object writes the four
 * fields back in the same order.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 数字信封接收者信息
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *     version Version,
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 */
public class RecipientInfo extends ASN1Encodable {
	/**
	 * Has no getter; it is kept so that toASN1Object can write it back.
	 */
	private DERInteger version;
	private IssuerAndSerialNumber issuerAndSerialNumber;
	/**
	 * Has no getter either; it is read and written back, but not exposed.
	 */
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private ASN1OctetString encryptedKey;

	public static RecipientInfo getInstance(Object obj) {
		if (obj == null || obj instanceof RecipientInfo) {
			return (RecipientInfo) obj;
		}
		if (obj instanceof DEREncodable) {
			DERObject derObj = ((DEREncodable) obj).getDERObject();
			if (derObj instanceof ASN1Sequence) {
				return new RecipientInfo((ASN1Sequence) derObj);
			}
		}
		throw new IllegalArgumentException("unknown object in RecipientInfo factory: "
				+ obj.getClass().getName());
	}

	/**
	 * A sequence with fewer than four elements fails on the first position that is missing.
	 */
	private RecipientInfo(ASN1Sequence seq) {
		version = DERInteger.getInstance(seq.getObjectAt(0));
		// Gives the certificate whose key decrypts encryptedKey, matched by issuer name and serial
		// number.
		issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(seq.getObjectAt(1));
		keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
		// A plain, untagged octet string; the tag-less getInstance form is used because the schema
		// gives no tag here.
		encryptedKey = ASN1OctetString.getInstance(seq.getObjectAt(3));
	}

	public RecipientInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey) {
		this.version = version;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = encryptedKey;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	public ASN1OctetString getEncryptedKey() {
		return encryptedKey;
	}

	/**
	 * Rebuilt from the fields on each call, in schema order.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(issuerAndSerialNumber);
		v.add(keyEncryptionAlgorithm);
		v.add(encryptedKey);
		return new DERSequence(v);
	}
}
