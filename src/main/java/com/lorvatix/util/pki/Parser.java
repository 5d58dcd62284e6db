/*
 * Converts between key encodings, DER bytes, Base64 text and the hex key lines the hard-key
 * methods use, wrapping every failure in a PKIException with a code and description. Key
 * conversion dispatches on the JKey type string: convertKey routes by suffix, and the public and
 * private converters map that type through keyAlgorithm to a KeyFactory algorithm. Every
 * KeyFactory lookup names the "BC" provider, which the static block registers when the class is
 * first loaded. softKey2HardCustomKey reuses those converters to decode a software key before
 * writing out its components.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cipher.JKey;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 转换工具类：密钥、DER对象、Base64数据与加密机密钥格式之间的转换
 */
public class Parser {

	/**
	 * Every factory lookup names this provider, so it must be registered before any conversion
	 * runs.
	 */
	private static final String PROVIDER = "BC";

	static {
		// Registers Bouncy Castle only when no "BC" provider is present yet; without it every
		// getInstance call here fails and is reported as a PKIException.
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Converts a key of any type: "*_Public" and "*_Private" keys go to convertPublicKey and
	 * convertPrivateKey, all others to convertSecretKey.
	 */
	public static Key convertKey(JKey jkey) throws PKIException {
		String keyType = jkey.getKeyType();
		// For example "RSA_Public" goes to convertPublicKey, while "DESede" has neither suffix and
		// goes to convertSecretKey.
		if (keyType.endsWith("_Public")) {
			return convertPublicKey(jkey);
		} else if (keyType.endsWith("_Private")) {
			return convertPrivateKey(jkey);
		}
		return convertSecretKey(jkey);
	}

	/**
	 * A PBE key type gives a PBE key made from the password bytes; any other type gives a
	 * SecretKeySpec of that algorithm.
	 */
	public static SecretKey convertSecretKey(JKey jkey) throws PKIException {
		String keyType = jkey.getKeyType();
		try {
			// The match is case-insensitive, so "pbeWithSHAAnd3-KeyTripleDES-CBC" and "PBEWITH..."
			// both take this branch.
			if (keyType.toUpperCase().startsWith("PBE")) {
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
						keyType, PROVIDER);
				// The key bytes become password characters through the platform's default charset.
				char[] password = new String(jkey.getKey()).toCharArray();
				return keyFactory.generateSecret(new PBEKeySpec(password));
			}
			// For non-PBE types the type string is used as the algorithm name as it stands.
			return new SecretKeySpec(jkey.getKey(), keyType);
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_SYM_KEY,
					PKIException.COV_SYM_KEY_DES, ex);
		}
	}

	/**
	 * @param jkey an "RSA_Private", "DSA_Private" or "ECIES_Private" key, PKCS#8 encoded
	 */
	public static PrivateKey convertPrivateKey(JKey jkey) throws PKIException {
		// An unsupported type is rejected before the try, so its PKIException names the type in
		// the message instead of wrapping a cause.
		String algorithm = keyAlgorithm(jkey.getKeyType(), "_Private");
		if (algorithm == null) {
			throw new PKIException(PKIException.COV_PRV_KEY,
					PKIException.COV_PRV_KEY_DES + " "
							+ PKIException.ERR_KEY_TYPE_DES + " "
							+ jkey.getKeyType());
		}
		try {
			// Bad PKCS#8 bytes or an unknown provider surface here and are wrapped with the
			// private-key conversion code.
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm, PROVIDER);
			return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(jkey
					.getKey()));
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_PRV_KEY,
					PKIException.COV_PRV_KEY_DES, ex);
		}
	}

	/**
	 * @param jkey an "RSA_Public", "DSA_Public" or "ECIES_Public" key, X.509 encoded
	 */
	public static PublicKey convertPublicKey(JKey jkey) throws PKIException {
		// Same rejection rule as convertPrivateKey; the key bytes must be an X.509
		// SubjectPublicKeyInfo encoding.
		String algorithm = keyAlgorithm(jkey.getKeyType(), "_Public");
		if (algorithm == null) {
			throw new PKIException(PKIException.COV_PUB_KEY,
					PKIException.COV_PUB_KEY_DES + " "
							+ PKIException.ERR_KEY_TYPE_DES + " "
							+ jkey.getKeyType());
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm, PROVIDER);
			return keyFactory.generatePublic(new X509EncodedKeySpec(jkey
					.getKey()));
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_PUB_KEY,
					PKIException.COV_PUB_KEY_DES, ex);
		}
	}

	/**
	 * Matches the whole type exactly and case-sensitively; for example ("ECIES_Private",
	 * "_Private") gives "EC" and ("rsa_Private", "_Private") gives null.
	 */
	private static String keyAlgorithm(String keyType, String suffix) {
		if (keyType.equals("RSA" + suffix)) {
			return "RSA";
		} else if (keyType.equals("DSA" + suffix)) {
			return "DSA";
		} else if (keyType.equals("ECIES" + suffix)) {
			return "EC";
		}
		return null;
	}

	public static boolean isEqualArray(byte[] a, byte[] b) {
		// Two nulls count as equal; a single null never matches.
		if (a == null || b == null) {
			return a == b;
		}
		// Different lengths fail at once, before any bytes are compared.
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the DER encoding of the object
	 */
	public static byte[] writeDERObj2Bytes(DEREncodable derObj)
			throws PKIException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// The DER stream writes into the byte buffer; closing it before toByteArray makes sure
			// all written bytes are in the buffer.
			DEROutputStream dout = new DEROutputStream(bout);
			dout.writeObject(derObj);
			dout.close();
			return bout.toByteArray();
		} catch (Exception ex) {
			throw new PKIException(PKIException.DEROBJ_BYTES,
					PKIException.DEROBJ_BYTES_DES, ex);
		}
	}

	public static DERObject writeBytes2DERObj(byte[] data) throws PKIException {
		try {
			ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(
					data));
			// Reads only the first object; any bytes after it are ignored.
			DERObject derObj = ais.readObject();
			ais.close();
			return derObj;
		} catch (Exception ex) {
			throw new PKIException(PKIException.BYTES_DEROBJ,
					PKIException.BYTES_DEROBJ_DES, ex);
		}
	}

	/**
	 * @return true if the data holds only Base64 characters and line breaks
	 */
	public static boolean isBase64Encode(byte[] data) {
		// An empty array passes, since there is nothing to reject. Padding position and length are
		// not checked, so "QU=J" passes too.
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// Besides the Base64 alphabet and '=', only CR and LF are allowed, so "QUJD\r\n"
			// passes while a space or '-' fails.
			if (!((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z')
					|| (b >= '0' && b <= '9') || b == '+' || b == '/'
					|| b == '=' || b == '\r' || b == '\n')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the Base64 data with its line breaks removed
	 */
	public static byte[] convertBase64(byte[] data) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			// Only CR and LF are dropped; every other byte is copied as it is.
			if (data[i] != '\r' && data[i] != '\n') {
				bout.write(data[i]);
			}
		}
		return bout.toByteArray();
	}

	/**
	 * Breaks single-line data into lines of 64 characters joined by "\r\n".
	 */
	public static byte[] singleLine2MultiLine(byte[] data) throws PKIException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// For 130 bytes the loop writes 64, CRLF, 64, CRLF and the last 2, giving 134 bytes
			// with no trailing line break; exactly 64 bytes gives no break at all.
			for (int i = 0; i < data.length; i += 64) {
				// The separator goes before every chunk but the first, so the output never starts
				// or ends with CRLF.
				if (i > 0) {
					bout.write('\r');
					bout.write('\n');
				}
				// The last chunk may be shorter than 64; Math.min keeps the write inside the
				// array.
				bout.write(data, i, Math.min(64, data.length - i));
			}
			return bout.toByteArray();
		} catch (Exception ex) {
			throw new PKIException(PKIException.ADD_ENTER_ERR,
					PKIException.ADD_ENTER_ERR_DES, ex);
		}
	}

	/**
	 * Makes a software public key from the device's RSA components.
	 *
	 * @return the X.509 encoding of the public key
	 */
	public static byte[] customData2SoftPublicKey(String keyType,
			byte[] modulus, byte[] publicExponent) throws PKIException {
		// Only the "RSA" prefix is checked, so "RSA_Public" and "RSA_Private" both pass.
		if (!keyType.startsWith("RSA")) {
			throw new PKIException(PKIException.COV_HARD_SOFT_KEY,
					PKIException.COV_HARD_SOFT_KEY_DES + " "
							+ PKIException.ERR_KEY_TYPE_DES + " " + keyType);
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", PROVIDER);
			// Signum 1 reads the bytes as unsigned, so a modulus whose first byte is 0x80 or
			// higher stays positive.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1,
					modulus), new BigInteger(1, publicExponent));
			return keyFactory.generatePublic(spec).getEncoded();
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_HARD_SOFT_KEY,
					PKIException.COV_HARD_SOFT_KEY_DES, ex);
		}
	}

	/**
	 * Makes a software private key from the device's RSA components.
	 *
	 * @return the PKCS#8 encoding of the private key
	 */
	public static byte[] customData2SoftPrivateKey(String keyType,
			byte[] modulus, byte[] privateExponent, byte[] publicExponent,
			byte[] prime1, byte[] prime2, byte[] exponent1, byte[] exponent2,
			byte[] coefficient) throws PKIException {
		if (!keyType.startsWith("RSA")) {
			throw new PKIException(PKIException.COV_HARD_SOFT_KEY,
					PKIException.COV_HARD_SOFT_KEY_DES + " "
							+ PKIException.ERR_KEY_TYPE_DES + " " + keyType);
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", PROVIDER);
			// RSAPrivateCrtKeySpec takes the public exponent before the private one, while this
			// method's parameters list privateExponent first; the arguments are reordered here to
			// match.
			RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(
					new BigInteger(1, modulus),
					new BigInteger(1, publicExponent),
					new BigInteger(1, privateExponent),
					new BigInteger(1, prime1), new BigInteger(1, prime2),
					new BigInteger(1, exponent1), new BigInteger(1, exponent2),
					new BigInteger(1, coefficient));
			// The result is the provider's PKCS#8 encoding, which convertPrivateKey accepts back
			// as "RSA_Private".
			return keyFactory.generatePrivate(spec).getEncoded();
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_HARD_SOFT_KEY,
					PKIException.COV_HARD_SOFT_KEY_DES, ex);
		}
	}

	/**
	 * Gives the device's form of a software RSA key: key=value lines of hex, Pub_Modulus and
	 * Pub_Exponent for a public key; Modulus, PublicExponent, PrivateExponent, Prime1, Prime2,
	 * Exponent1, Exponent2 and Coefficient for a private one.
	 *
	 * @return the lines, or null for a null key
	 */
	public static byte[] softKey2HardCustomKey(String keyType, byte[] key)
			throws PKIException {
		if (key == null) {
			return null;
		}
		// The type is compared case-insensitively here, but the JKey built below always uses the
		// exact spelling that keyAlgorithm requires.
		boolean isPublic = keyType.equalsIgnoreCase("RSA_Public");
		if (!isPublic && !keyType.equalsIgnoreCase("RSA_Private")) {
			throw new PKIException(PKIException.COV_SOFT_HARD_KEY,
					PKIException.COV_SOFT_HARD_KEY_DES + " "
							+ PKIException.ERR_KEY_TYPE_DES + " " + keyType);
		}
		try {
			StringBuffer buf = new StringBuffer();
			if (isPublic) {
				// Decoding goes through convertPublicKey, so bad X.509 bytes come back wrapped in
				// this method's own PKIException.
				RSAPublicKey pubKey = (RSAPublicKey) convertPublicKey(new JKey(
						"RSA_Public", key));
				appendHex(buf, "Pub_Modulus", pubKey.getModulus());
				appendHex(buf, "Pub_Exponent", pubKey.getPublicExponent());
			} else {
				// A PKCS#8 key whose decoded form has no CRT components fails this cast; the catch
				// below reports it as a conversion error.
				RSAPrivateCrtKey prvKey = (RSAPrivateCrtKey) convertPrivateKey(new JKey(
						"RSA_Private", key));
				appendHex(buf, "Modulus", prvKey.getModulus());
				appendHex(buf, "PublicExponent", prvKey.getPublicExponent());
				appendHex(buf, "PrivateExponent", prvKey.getPrivateExponent());
				appendHex(buf, "Prime1", prvKey.getPrimeP());
				appendHex(buf, "Prime2", prvKey.getPrimeQ());
				appendHex(buf, "Exponent1", prvKey.getPrimeExponentP());
				appendHex(buf, "Exponent2", prvKey.getPrimeExponentQ());
				appendHex(buf, "Coefficient", prvKey.getCrtCoefficient());
			}
			// Each line ends in '\n', so for exponent 65537 the public output ends with
			// "Pub_Exponent=010001\n".
			return buf.toString().getBytes("US-ASCII");
		} catch (Exception ex) {
			throw new PKIException(PKIException.COV_SOFT_HARD_KEY,
					PKIException.COV_SOFT_HARD_KEY_DES, ex);
		}
	}

	private static void appendHex(StringBuffer buf, String name,
			BigInteger value) {
		// toByteArray is two's complement and adds one 0x00 byte when the top bit is set, so 128
		// gives {0x00, 0x80}.
		byte[] bytes = value.toByteArray();
		// Drops that sign byte so 128 is written as "80", not "0080"; a lone zero byte, as for the
		// value 0, is kept and written as "00".
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
			bytes = tmp;
		}
		buf.append(name).append('=').append(
				new String(Hex.encode(bytes))).append('\n');
	}
}
