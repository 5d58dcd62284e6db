/*
 * Keeps a static table from signature algorithm identifiers to the signature mechanism names used
 * with them. The table is filled once, when the class is first used, from the identifiers in the
 * extended PKCSObjectIdentifiers interface.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;

import java.util.Hashtable;

public class PKIConstant {

	/** 签名算法OID到签名机制名称的对应表 */
	public static final Hashtable oid2SigAlgName = new Hashtable();

	static {
		// Keys are identifier objects, so a lookup must pass an identifier object for the same
		// dotted value, not its string form; an identifier with no entry gives null.
		oid2SigAlgName.put(PKCSObjectIdentifiers.md2WithRSAEncryption, "MD2withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, "SHA384withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512withRSAEncryption");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithDSA, "SHA1withDSA");
		oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithECEncryption, "SHA1withECDSA");
	}
}
