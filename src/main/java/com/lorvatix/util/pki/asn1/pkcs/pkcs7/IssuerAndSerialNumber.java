/*
 * Parses and builds the PKCS#7 IssuerAndSerialNumber pair, which names a certificate by its
 * issuer's distinguished name and its serial number. RecipientInfo and SignerInfo both read their
 * second element through this class. getInstance accepts a null, an existing instance or anything
 * whose DER form is a sequence, and toASN1Object writes the two fields back in schema order.
 */
package com.lorvatix.util.pki.asn1.pkcs.pkcs7;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * PKCS#7 证书颁发者和序列号
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *     issuer Name,
 *     serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber extends ASN1Encodable {
	private X509Name name;
	private DERInteger certSerialNumber;

	public static IssuerAndSerialNumber getInstance(Object obj) {
		if (obj == null || obj instanceof IssuerAndSerialNumber) {
			return (IssuerAndSerialNumber) obj;
		}
		if (obj instanceof DEREncodable) {
			DERObject derObj = ((DEREncodable) obj).getDERObject();
			if (derObj instanceof ASN1Sequence) {
				return new IssuerAndSerialNumber((ASN1Sequence) derObj);
			}
		}
		throw new IllegalArgumentException("unknown object in IssuerAndSerialNumber factory: "
				+ obj.getClass().getName());
	}

	private IssuerAndSerialNumber(ASN1Sequence seq) {
		// Both elements are required; a one-element sequence fails when it reaches the second
		// read.
		name = X509Name.getInstance(seq.getObjectAt(0));
		certSerialNumber = DERInteger.getInstance(seq.getObjectAt(1));
	}

	/**
	 * The serial number is wrapped in a DERInteger here, so getCertificateSerialNumber returns the
	 * ASN.1 form rather than the BigInteger that was passed in.
	 */
	public IssuerAndSerialNumber(X509Name name, BigInteger certSerialNumber) {
		this.name = name;
		this.certSerialNumber = new DERInteger(certSerialNumber);
	}

	public X509Name getName() {
		return name;
	}

	public DERInteger getCertificateSerialNumber() {
		return certSerialNumber;
	}

	/**
	 * Rebuilt from the fields on each call: the issuer name first, then the serial number.
	 */
	public DERObject toASN1Object() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(name);
		v.add(certSerialNumber);
		return new DERSequence(v);
	}
}
