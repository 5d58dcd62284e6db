/*
 * Parses and builds one PKCS#7 SignerInfo: version, the signer certificate's issuer and serial,
 * the digest algorithm, optional authenticated attributes under implicit [0], the digest
 * encryption algorithm, the signature bytes and optional unauthenticated attributes under implicit
 * [1]. Parsing walks the elements in order and uses the ASN.1 type of the fourth element to tell
 * whether authenticated attributes are present. toASN1Object writes the fields back in schema
 * order and leaves out any attribute set that is null. SignedData keeps these entries as a raw
 * set, and each member can be read with getInstance.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PKCS#7 签名者信息
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *     version Version,
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *     digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *     encryptedDigest EncryptedDigest,
 *     unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 */
public class SignerInfo extends ASN1Encodable {
	private DERInteger version;
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private AlgorithmIdentifier digAlgorithm;
	/**
	 * Null when the signer included no authenticated attributes; there is no getter for this set.
	 */
	private ASN1Set authenticatedAttributes;
	private AlgorithmIdentifier digEncryptionAlgorithm;
	private ASN1OctetString encryptedDigest;
	private ASN1Set unauthenticatedAttributes;

	public static SignerInfo getInstance(Object obj) {
		if (obj == null || obj instanceof SignerInfo) {
			return (SignerInfo) obj;
		}
		if (obj instanceof DEREncodable) {
			DERObject derObj = ((DEREncodable) obj).getDERObject();
			if (derObj instanceof ASN1Sequence) {
				return new SignerInfo((ASN1Sequence) derObj);
			}
		}
		throw new IllegalArgumentException("unknown object in SignerInfo factory: "
				+ obj.getClass().getName());
	}

	/**
	 * Three elements are read at fixed positions; the rest are placed by what they are, not where
	 * they sit.
	 */
	private SignerInfo(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		version = DERInteger.getInstance(e.nextElement());
		issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(e.nextElement());
		digAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		// This element is either the tagged attribute set or, when that is absent, the digest
		// encryption algorithm.
		Object obj = e.nextElement();
		// Any tagged element counts as the authenticated attributes; the tag number is not
		// checked.
		if (obj instanceof ASN1TaggedObject) {
			// False rebuilds the set from the implicit tag, matching how toASN1Object writes it.
			authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) obj, false);
			// Moves on so that obj always holds the digest encryption algorithm below.
			obj = e.nextElement();
		}
		// With five elements the fourth is an untagged algorithm sequence, so the check above
		// fails and it lands here directly.
		digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(obj);
		// The signature value itself, read as a plain, untagged octet string.
		encryptedDigest = ASN1OctetString.getInstance(e.nextElement());
		// A seventh element, or a sixth when there are no authenticated attributes, must be
		// tagged; the cast below fails otherwise.
		if (e.hasMoreElements()) {
			unauthenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) e.nextElement(), false);
		}
	}

	/**
	 * Both attribute sets may be null; the other fields are written without a null check.
	 */
	public SignerInfo(DERInteger version, IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmIdentifier digAlgorithm, ASN1Set authenticatedAttributes,
			AlgorithmIdentifier digEncryptionAlgorithm, ASN1OctetString encryptedDigest,
			ASN1Set unauthenticatedAttributes) {
		this.version = version;
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digAlgorithm = digAlgorithm;
		this.authenticatedAttributes = authenticatedAttributes;
		this.digEncryptionAlgorithm = digEncryptionAlgorithm;
		this.encryptedDigest = encryptedDigest;
		this.unauthenticatedAttributes = unauthenticatedAttributes;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digAlgorithm;
	}

	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digEncryptionAlgorithm;
	}

	public ASN1OctetString getEncryptedDigest() {
		return encryptedDigest;
	}

	/**
	 * Rebuilt from the fields on each call, so a parsed entry encodes back with the same optional
	 * parts.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(issuerAndSerialNumber);
		v.add(digAlgorithm);
		// Written under implicit tag [0] between the two algorithms, the same position the parser
		// checks.
		if (authenticatedAttributes != null) {
			v.add(new DERTaggedObject(false, 0, authenticatedAttributes));
		}
		v.add(digEncryptionAlgorithm);
		v.add(encryptedDigest);
		// Written last, under implicit tag [1], only when present.
		if (unauthenticatedAttributes != null) {
			v.add(new DERTaggedObject(false, 1, unauthenticatedAttributes));
		}
		return new DERSequence(v);
	}
}
