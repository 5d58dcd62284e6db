/*
 * Parses and builds the PKCS#7 SignedData structure. Parsing reads version, digest algorithms and
 * content info by position, then sorts every later element by its tag: implicit [0] is
 * certificates, implicit [1] is CRLs, and an untagged element is the signer set. The setters let a
 * caller swap those sets in place, and toASN1Object rebuilds the encoding from the current fields
 * on each call, so the changes appear in the next encoding. Output always follows schema order,
 * whatever order the elements were read in.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * PKCS#7 签名数据
 * <pre>
 * SignedData ::= SEQUENCE {
 *     version Version,
 *     digestAlgorithms DigestAlgorithmIdentifiers,
 *     contentInfo ContentInfo,
 *     certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *     crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *     signerInfos SignerInfos }
 * </pre>
 * 复签时可替换摘要算法、证书、CRL和签名者信息。
 */
public class SignedData extends ASN1Encodable {
	private DERInteger version;
	private ASN1Set digestAlgorithms;
	private ContentInfo contentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	public static SignedData getInstance(Object obj) {
		if (obj == null || obj instanceof SignedData) {
			return (SignedData) obj;
		}
		if (obj instanceof DEREncodable) {
			DERObject derObj = ((DEREncodable) obj).getDERObject();
			if (derObj instanceof ASN1Sequence) {
				return new SignedData((ASN1Sequence) derObj);
			}
		}
		throw new IllegalArgumentException("unknown object in SignedData factory: "
				+ obj.getClass().getName());
	}

	/**
	 * The first three elements are required; a shorter sequence fails when nextElement runs out.
	 */
	private SignedData(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();
		version = DERInteger.getInstance(e.nextElement());
		digestAlgorithms = ASN1Set.getInstance(e.nextElement());
		// Goes through ContentInfo.getInstance, so the content type and the explicitly tagged
		// content are unwrapped here.
		contentInfo = ContentInfo.getInstance(e.nextElement());
		// Later elements may come in any order; each is sorted by its tag, not its position.
		while (e.hasMoreElements()) {
			DERObject o = ((DEREncodable) e.nextElement()).getDERObject();
			// Only tag numbers 0 and 1 are accepted; false rebuilds the set from the implicit tag.
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) o;
				if (tagged.getTagNo() == 0) {
					certificates = ASN1Set.getInstance(tagged, false);
				} else if (tagged.getTagNo() == 1) {
					crls = ASN1Set.getInstance(tagged, false);
				} else {
					// Any other tag number stops parsing with an IllegalArgumentException.
					throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
				}
			} else {
				// An untagged element is taken as the signer set; if more than one appears, the
				// last one wins.
				signerInfos = ASN1Set.getInstance(o);
			}
		}
	}

	/**
	 * Certificates and crls may be null and are then left out of the encoding; the other fields
	 * are written without a null check.
	 */
	public SignedData(DERInteger version, ASN1Set digestAlgorithms, ContentInfo contentInfo,
			ASN1Set certificates, ASN1Set crls, ASN1Set signerInfos) {
		this.version = version;
		this.digestAlgorithms = digestAlgorithms;
		this.contentInfo = contentInfo;
		this.certificates = certificates;
		this.crls = crls;
		this.signerInfos = signerInfos;
	}

	public ASN1Set getDigestAlgorithms() {
		return digestAlgorithms;
	}

	/**
	 * Replacing this set alone does not touch signerInfos; keeping the two consistent is up to the
	 * caller.
	 */
	public void setDigestAlgorithms(ASN1Set digestAlgorithms) {
		this.digestAlgorithms = digestAlgorithms;
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	/** 证书集合，没有时为null */
	public ASN1Set getCertificates() {
		return certificates;
	}

	public void setCertificates(ASN1Set certificates) {
		this.certificates = certificates;
	}

	/** CRL集合，没有时为null */
	public ASN1Set getCrls() {
		return crls;
	}

	public void setCrls(ASN1Set crls) {
		this.crls = crls;
	}

	public ASN1Set getSignerInfos() {
		return signerInfos;
	}

	public void setSignerInfos(ASN1Set signerInfos) {
		this.signerInfos = signerInfos;
	}

	/**
	 * Optional sets are written under implicit tags [0] and [1], the same form the parser reads.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(digestAlgorithms);
		v.add(contentInfo);
		if (certificates != null) {
			v.add(new DERTaggedObject(false, 0, certificates));
		}
		if (crls != null) {
			v.add(new DERTaggedObject(false, 1, crls));
		}
		// The signer set is always written last, after any certificates or CRLs.
		v.add(signerInfos);
		return new DERSequence(v);
	}
}
