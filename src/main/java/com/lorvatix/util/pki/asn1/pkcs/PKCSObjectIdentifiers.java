/*
 * Extends Bouncy Castle's PKCS identifier interface with more algorithm identifiers, so one type
 * reaches both the inherited constants and these. PKIConstant takes the RSA signature identifiers
 * inherited from Bouncy Castle and the DSA and EC ones declared here. The constants are implicitly
 * static and final and are built once, when the interface is initialised.
 */
package com.lorvatix.util.pki.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Bouncy Castle's PKCS identifiers, with the algorithm identifiers this library uses that
 * Bouncy Castle does not define in this interface.
 */
public interface PKCSObjectIdentifiers extends
		org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

	/** SHA-1 摘要 */
	public static final ASN1ObjectIdentifier sha1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");

	/** DES */
	public static final ASN1ObjectIdentifier desEncryption = new ASN1ObjectIdentifier("1.3.14.3.2.6");

	/**
	 * Declared next to desEncryption and kept as a separate constant under its own name.
	 */
	public static final ASN1ObjectIdentifier desCBCEncryption = new ASN1ObjectIdentifier("1.3.14.3.2.7");

	/** 3DES */
	public static final ASN1ObjectIdentifier des3Encryption = new ASN1ObjectIdentifier("1.3.14.3.2.17");

	/**
	 * Declared next to des3Encryption and kept as a separate constant under its own name.
	 */
	public static final ASN1ObjectIdentifier des3CBCEncryption = new ASN1ObjectIdentifier("1.2.840.113549.3.7");

	/** RC2 */
	public static final ASN1ObjectIdentifier rc2Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.3");

	/**
	 * Declared next to rc2Encryption and kept as a separate constant under its own name.
	 */
	public static final ASN1ObjectIdentifier rc2CBCEncryption = new ASN1ObjectIdentifier("1.2.840.113549.3.2");

	/** RC4 */
	public static final ASN1ObjectIdentifier rc4Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.4");

	/** PKCS#12 PBE */
	public static final ASN1ObjectIdentifier pbeWithSHAAnd3DESCBC = new ASN1ObjectIdentifier("1.2.840.113549.1.12.1.3");

	/**
	 * Declared next to pbeWithSHAAnd3DESCBC and kept as a separate constant under its own name.
	 */
	public static final ASN1ObjectIdentifier pbeWithSHAAnd2DESCBC = new ASN1ObjectIdentifier("1.2.840.113549.1.12.1.4");

	/** 签名算法 */
	public static final ASN1ObjectIdentifier sha1WithDSA = new ASN1ObjectIdentifier("1.2.840.10040.4.3");

	/**
	 * PKIConstant maps this identifier to the mechanism name "SHA1withECDSA".
	 */
	public static final ASN1ObjectIdentifier sha1WithECEncryption = new ASN1ObjectIdentifier("1.2.840.10045.4.1");
}
