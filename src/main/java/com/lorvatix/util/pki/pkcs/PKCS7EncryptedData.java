/*
 * Holds only the dotted OID string of the PKCS#7 data content type.
 */
package com.lorvatix.util.pki.pkcs;

import com.lorvatix.util.pki.asn1.pkcs.PKCSObjectIdentifiers;

public class PKCS7EncryptedData {

	/** PKCS#7 data类型 */
	public static final String DATA = PKCSObjectIdentifiers.data.getId();
}
