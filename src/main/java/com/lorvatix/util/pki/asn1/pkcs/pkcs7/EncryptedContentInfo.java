/*
 * Parses and builds the PKCS#7 EncryptedContentInfo: content type, content encryption algorithm
 * and, optionally, the encrypted bytes under an implicit [0] tag. getInstance accepts a null, an
 * existing instance or anything whose DER form is a sequence, and toASN1Object writes the fields
 * back in schema order. EnvelopedData reads its third element through this class. Because the tag
 * is implicit, both parsing and encoding must pass false for explicitness, or the octet string
 * would be read or written with an extra wrapper.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 加密内容信息
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 */
public class EncryptedContentInfo extends ASN1Encodable {
	private DERObjectIdentifier contentType;
	private AlgorithmIdentifier contentEncryptionAlgorithm;
	private ASN1OctetString encryptedContent;

	public static EncryptedContentInfo getInstance(Object obj) {
		if (obj == null || obj instanceof EncryptedContentInfo) {
			return (EncryptedContentInfo) obj;
		}
		if (obj instanceof DEREncodable) {
			DERObject derObj = ((DEREncodable) obj).getDERObject();
			if (derObj instanceof ASN1Sequence) {
				return new EncryptedContentInfo((ASN1Sequence) derObj);
			}
		}
		throw new IllegalArgumentException("unknown object in EncryptedContentInfo factory: "
				+ obj.getClass().getName());
	}

	/**
	 * Elements are read by position: type, algorithm, then the optional tagged content.
	 */
	private EncryptedContentInfo(ASN1Sequence seq) {
		// A first element that is not an object identifier fails this cast.
		contentType = (DERObjectIdentifier) seq.getObjectAt(0);
		contentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		// A two-element sequence leaves encryptedContent null, since the content is optional.
		if (seq.size() > 2) {
			// Passing false rebuilds the octet string from the implicit tag; the tag number itself
			// is not checked.
			encryptedContent = ASN1OctetString.getInstance((ASN1TaggedObject) seq.getObjectAt(2), false);
		}
	}

	public EncryptedContentInfo(DERObjectIdentifier contentType,
			AlgorithmIdentifier contentEncryptionAlgorithm, ASN1OctetString encryptedContent) {
		this.contentType = contentType;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.encryptedContent = encryptedContent;
	}

	public DERObjectIdentifier getContentType() {
		return contentType;
	}

	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	/** 加密内容，没有时为null */
	public ASN1OctetString getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * Rebuilt from the fields on each call, so a parsed object encodes back to the same element
	 * order.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(contentType);
		v.add(contentEncryptionAlgorithm);
		if (encryptedContent != null) {
			// Explicit set to false writes the octet string under implicit tag [0], the same form
			// the parser expects.
			v.add(new DERTaggedObject(false, 0, encryptedContent));
		}
		return new DERSequence(v);
	}
}
