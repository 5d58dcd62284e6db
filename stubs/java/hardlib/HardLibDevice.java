/*
 * Stand-in for the cryptographic device that JHARDLib reaches through the native library HardLib,
 * which cannot be had. stubs/hardlib/HardLib.c hands each native call of JHARDLib, with its
 * arguments, to the static method of the same name here, which does the device's work in software
 * through Bouncy Castle and answers as the device does: key=value lines (Properties text) holding
 * Error=0 or Error=<code of JHARDLib's table>, binary values in hex. What a device keeps
 * (certificate objects, non-exportable key pairs, master keys) lives as files in the folder named
 * by the system property hardlib.store (default hardlib-store in the working directory).
 */
package hardlib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.util.encoders.Hex;

public final class HardLibDevice {

	/**
	 * A fixed text that getVersion reports where a device would report its own version.
	 */
	public static final String VERSION = "1.0.0 (software stand-in)";

	// answer codes, as JHARDLib's table names them
	private static final int OK = 0;
	private static final int FUNCTION_FAILED = 6;
	private static final int ARGUMENTS_BAD = 7;
	private static final int DATA_LEN_RANGE = 33;
	private static final int DEVICE_ERROR = 48;
	private static final int ENCRYPTED_DATA_INVALID = 64;
	private static final int MECHANISM_INVALID = 112;
	private static final int SIGNATURE_INVALID = 192;
	private static final int LOADLIBRARY_FAIL = 4353;
	private static final int CUSTOM_PRIVATEKEY_ERR = 4865;
	private static final int CUSTOM_PUBLICKEY_ERR = 4866;
	private static final int KEYTYPE_INVALID = 5122;
	private static final int KEYLENGTH_INVALID = 5123;
	private static final int GETUNEXPORTPUBLICKEY_FAIL = 5377;
	private static final int GETUNEXPORTPRIVATEKEY_FAIL = 5378;
	private static final int GETMASTERKEY_FAIL = 5379;
	private static final int GETCERT_FAIL = 5384;

	// key types
	private static final int SYMMETRY = 145;
	private static final int RSA_PUBLICKEY = 1;
	private static final int RSA_PRIVATEKEY = 2;
	private static final int RSA_PUBLICKEYID = 16;
	private static final int RSA_PRIVATEKEYID = 32;
	private static final int MASTERKEYID = 153;

	// mechanisms
	private static final long RSA = 0x0000L;
	private static final long RSA_PKCS = 0x0001L;
	private static final long MD2_RSA_PKCS = 0x0004L;
	private static final long MD5_RSA_PKCS = 0x0005L;
	private static final long SHA1_RSA_PKCS = 0x0006L;
	private static final long RC2_KEY_GEN = 0x0100L;
	private static final long RC2_ECB = 0x0101L;
	private static final long RC2_CBC = 0x0102L;
	private static final long RC4_KEY_GEN = 0x0110L;
	private static final long RC4 = 0x0111L;
	private static final long DES_KEY_GEN = 0x0120L;
	private static final long DES_ECB = 0x0121L;
	private static final long DES_CBC = 0x0122L;
	private static final long DES3_KEY_GEN = 0x0131L;
	private static final long DES3_ECB = 0x0132L;
	private static final long DES3_CBC = 0x0133L;
	private static final long MD2 = 0x0200L;
	private static final long MD5 = 0x0210L;
	private static final long SHA1 = 0x0220L;
	private static final long SSF33_KEY_GEN = 0x80000030L;

	private static final String[] PRIVATE_NAMES = { "Modulus", "PublicExponent", "PrivateExponent",
			"Prime1", "Prime2", "Exponent1", "Exponent2", "Coefficient" };

	private static final SecureRandom random = new SecureRandom();

	/** A failure the device answers with its code. */
	private static final class Fail extends Exception {
		final int code;

		Fail(int code) {
			this.code = code;
		}
	}

	private HardLibDevice() {
	}

	public static byte[] getVersion() {
		return answer(OK, "Version", VERSION);
	}

	/**
	 * Loads nothing: the call succeeds whenever the path names an existing file, whereas
	 * initializing the device loads that library.
	 */
	public static int p11Initialize(byte[] libPath) {
		return libPath != null && new File(new String(libPath)).isFile() ? OK : LOADLIBRARY_FAIL;
	}

	/**
	 * Releases nothing and always answers OK.
	 */
	public static int p11Finalize() {
		return OK;
	}

	public static synchronized byte[] generateKey(long mechType, int keyLength) {
		int[] lengths;
		if (mechType == DES_KEY_GEN) {
			lengths = new int[] { 8 };
		} else if (mechType == DES3_KEY_GEN) {
			lengths = new int[] { 16, 24 };
		} else if (mechType == RC2_KEY_GEN) {
			lengths = new int[] { 1, 128 };
		} else if (mechType == RC4_KEY_GEN) {
			lengths = new int[] { 1, 256 };
		} else if (mechType == SSF33_KEY_GEN) {
			// SSF33 keys are made as random bytes, yet symmetric() refuses SSF33. Unlike on a
			// device that offers the mechanism, these keys cannot encrypt anything here.
			lengths = new int[] { 16 };
		} else {
			return answer(MECHANISM_INVALID);
		}
		// one length, the two of DES3, or a range from..to
		boolean fits = mechType == RC2_KEY_GEN || mechType == RC4_KEY_GEN
				? keyLength >= lengths[0] && keyLength <= lengths[1]
				: Arrays.binarySearch(lengths, keyLength) >= 0;
		if (!fits) {
			return answer(KEYLENGTH_INVALID);
		}
		byte[] key = randomKey(mechType, keyLength);
		return answer(OK, "lType", String.valueOf(SYMMETRY), "pKey", hex(key));
	}

	public static synchronized byte[] generateKeyPair(long mechType, int keyLength, boolean isExport,
			boolean isNotExportGenKey, int keyType, byte[] pubKeyValue, byte[] priKeyValue) {
		if (mechType != RSA) {
			return answer(MECHANISM_INVALID);
		}
		if (keyLength < 512 || keyLength > 4096) {
			return answer(KEYLENGTH_INVALID);
		}
		try {
			if (isExport) {
				RSAPrivateCrtKeyParameters key = newRsaKey(keyLength);
				return answer(OK, "pubType", String.valueOf(RSA_PUBLICKEY),
						"Pub_Modulus", hex(key.getModulus()),
						"Pub_Exponent", hex(key.getPublicExponent()),
						"priType", String.valueOf(RSA_PRIVATEKEY),
						"Modulus", hex(key.getModulus()),
						"PublicExponent", hex(key.getPublicExponent()),
						"PrivateExponent", hex(key.getExponent()),
						"Prime1", hex(key.getP()),
						"Prime2", hex(key.getQ()),
						"Exponent1", hex(key.getDP()),
						"Exponent2", hex(key.getDQ()),
						"Coefficient", hex(key.getQInv()));
			}
			if (pubKeyValue == null || priKeyValue == null) {
				return answer(ARGUMENTS_BAD);
			}
			String pubLabel = new String(pubKeyValue);
			File file = pairFile(priKeyValue);
			Properties pair;
			if (isNotExportGenKey) {
				RSAPrivateCrtKeyParameters key = newRsaKey(keyLength);
				pair = new Properties();
				pair.setProperty("ID", String.valueOf(nextPairId()));
				pair.setProperty("PubLabel", pubLabel);
				pair.setProperty("KeyType", String.valueOf(keyType));
				BigInteger[] parts = parts(key);
				for (int i = 0; i < parts.length; i++) {
					pair.setProperty(PRIVATE_NAMES[i], hex(parts[i]));
				}
				// The non-exportable pair, private parts included, is written in hex to a file in
				// the store folder, whereas a device keeps such a key inside itself.
				save(file, pair);
			} else {
				pair = load(file);
				if (pair == null || !pubLabel.equals(pair.getProperty("PubLabel"))) {
					return answer(GETUNEXPORTPUBLICKEY_FAIL);
				}
			}
			// the public key may leave the device; the private one is named by its id
			return answer(OK, "pubType", String.valueOf(RSA_PUBLICKEY),
					"Pub_Modulus", pair.getProperty("Modulus"),
					"Pub_Exponent", pair.getProperty("PublicExponent"),
					"priType", String.valueOf(RSA_PRIVATEKEYID),
					"priKeyID", pair.getProperty("ID"));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized int destroyKeyPair(long mechType, int keyType, byte[] pubKeyValue,
			byte[] priKeyValue) {
		if (mechType != RSA) {
			return MECHANISM_INVALID;
		}
		if (pubKeyValue == null || priKeyValue == null) {
			return ARGUMENTS_BAD;
		}
		try {
			File file = pairFile(priKeyValue);
			Properties pair = load(file);
			if (pair == null || !new String(pubKeyValue).equals(pair.getProperty("PubLabel"))) {
				return GETUNEXPORTPUBLICKEY_FAIL;
			}
			return file.delete() ? OK : GETUNEXPORTPRIVATEKEY_FAIL;
		} catch (Fail f) {
			return f.code;
		}
	}

	public static synchronized byte[] sign(long mechType, int keyType, byte[] key, byte[] sourceData) {
		try {
			RSADigestSigner signer = new RSADigestSigner(signDigest(mechType));
			signer.init(true, privateKey(keyType, key));
			update(signer, sourceData);
			return answer(OK, "SignData", hex(signer.generateSignature()));
		} catch (Fail f) {
			return answer(f.code);
		} catch (Exception e) {
			return answer(FUNCTION_FAILED);
		}
	}

	public static synchronized byte[] verifySign(long mechType, int keyType, byte[] key,
			byte[] sourceData, byte[] signData) {
		try {
			RSADigestSigner signer = new RSADigestSigner(signDigest(mechType));
			signer.init(false, publicKey(keyType, key));
			update(signer, sourceData);
			return answer(signData != null && signer.verifySignature(signData) ? OK : SIGNATURE_INVALID);
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] encrypt(long mechType, int keyType, byte[] key, byte[] sourceData) {
		try {
			if (mechType == RSA_PKCS) {
				return answer(OK, "EncData", hex(rsa(true, publicKey(keyType, key), sourceData)));
			}
			return answer(OK, "EncData", hex(symmetric(true, mechType, keyType, key, sourceData)));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] decrypt(long mechType, int keyType, byte[] key, byte[] encryptedData) {
		try {
			if (mechType == RSA_PKCS) {
				return answer(OK, "DecData", hex(rsa(false, privateKey(keyType, key), encryptedData)));
			}
			return answer(OK, "DecData", hex(symmetric(false, mechType, keyType, key, encryptedData)));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] masterEncrypt(long masterKeyEnc, int masterKeyType,
			byte[] masterKeyValue, byte[] sourceData) {
		try {
			byte[] key = masterKey(masterKeyEnc, masterKeyType, masterKeyValue, true);
			return answer(OK, "EncData", hex(symmetric(true, masterKeyEnc, SYMMETRY, key, sourceData)));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] masterDecrypt(long masterKeyEnc, int masterKeyType,
			byte[] masterKeyValue, byte[] encryptedData) {
		try {
			byte[] key = masterKey(masterKeyEnc, masterKeyType, masterKeyValue, false);
			return answer(OK, "DecData", hex(symmetric(false, masterKeyEnc, SYMMETRY, key, encryptedData)));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] importCert(byte[] dn, byte[] certData, byte[] keyId) {
		if (dn == null || certData == null || keyId == null) {
			return answer(ARGUMENTS_BAD);
		}
		try {
			File file = certFile(keyId);
			Properties certs = load(file);
			if (certs == null) {
				certs = new Properties();
			}
			certs.setProperty(new String(dn), hex(certData));
			save(file, certs);
			return answer(OK);
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	/** The certificate object under the key id; of several (one per DN), the first DN's. */
	public static synchronized byte[] getCert(byte[] keyId) {
		try {
			Properties certs = keyId == null ? null : load(certFile(keyId));
			if (certs == null || certs.isEmpty()) {
				return answer(GETCERT_FAIL);
			}
			Object[] dns = certs.keySet().toArray();
			Arrays.sort(dns);
			return answer(OK, "certObject", certs.getProperty((String) dns[0]));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] destroyCert(byte[] dn, byte[] keyId) {
		if (dn == null || keyId == null) {
			return answer(ARGUMENTS_BAD);
		}
		try {
			File file = certFile(keyId);
			Properties certs = load(file);
			if (certs == null || certs.remove(new String(dn)) == null) {
				return answer(GETCERT_FAIL);
			}
			if (certs.isEmpty()) {
				file.delete();
			} else {
				save(file, certs);
			}
			return answer(OK);
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static synchronized byte[] destroyCerts(byte[] keyId) {
		if (keyId == null) {
			return answer(ARGUMENTS_BAD);
		}
		File file = certFile(keyId);
		return answer(file.isFile() && file.delete() ? OK : GETCERT_FAIL);
	}

	public static byte[] digest(long mechType, byte[] sourceData) {
		try {
			Digest digest = digest(mechType);
			if (sourceData != null) {
				digest.update(sourceData, 0, sourceData.length);
			}
			byte[] out = new byte[digest.getDigestSize()];
			digest.doFinal(out, 0);
			return answer(OK, "DigestData", hex(out));
		} catch (Fail f) {
			return answer(f.code);
		}
	}

	public static byte[] generateRandom(int length) {
		if (length < 0) {
			return answer(ARGUMENTS_BAD);
		}
		byte[] out = new byte[length];
		random.nextBytes(out);
		return answer(OK, "RandomData", hex(out));
	}

	// ---- the device's work ----

	private static byte[] randomKey(long mechType, int length) {
		byte[] key = new byte[length];
		random.nextBytes(key);
		if (mechType == DES_KEY_GEN || mechType == DES3_KEY_GEN) {
			DESParameters.setOddParity(key);
		}
		return key;
	}

	private static RSAPrivateCrtKeyParameters newRsaKey(int bits) {
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, bits, 80));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		return (RSAPrivateCrtKeyParameters) pair.getPrivate();
	}

	private static BigInteger[] parts(RSAPrivateCrtKeyParameters key) {
		return new BigInteger[] { key.getModulus(), key.getPublicExponent(), key.getExponent(),
				key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv() };
	}

	/** A private key in the device's form (key=value lines of hex) or by the id of a stored pair. */
	private static RSAPrivateCrtKeyParameters privateKey(int keyType, byte[] key) throws Fail {
		Properties values;
		if (keyType == RSA_PRIVATEKEY) {
			values = parse(key, CUSTOM_PRIVATEKEY_ERR);
		} else if (keyType == RSA_PRIVATEKEYID) {
			values = findPair(key == null ? "" : new String(key).trim());
		} else {
			throw new Fail(KEYTYPE_INVALID);
		}
		BigInteger[] n = new BigInteger[PRIVATE_NAMES.length];
		for (int i = 0; i < n.length; i++) {
			n[i] = number(values, PRIVATE_NAMES[i], CUSTOM_PRIVATEKEY_ERR);
		}
		return new RSAPrivateCrtKeyParameters(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7]);
	}

	/** A public key in the device's form or by the id of a stored pair, whose public half it names. */
	private static RSAKeyParameters publicKey(int keyType, byte[] key) throws Fail {
		if (keyType == RSA_PUBLICKEYID) {
			Properties pair = findPair(key == null ? "" : new String(key).trim());
			return new RSAKeyParameters(false, number(pair, "Modulus", CUSTOM_PUBLICKEY_ERR),
					number(pair, "PublicExponent", CUSTOM_PUBLICKEY_ERR));
		} else if (keyType != RSA_PUBLICKEY) {
			throw new Fail(KEYTYPE_INVALID);
		}
		Properties values = parse(key, CUSTOM_PUBLICKEY_ERR);
		return new RSAKeyParameters(false, number(values, "Pub_Modulus", CUSTOM_PUBLICKEY_ERR),
				number(values, "Pub_Exponent", CUSTOM_PUBLICKEY_ERR));
	}

	private static Properties parse(byte[] text, int code) throws Fail {
		if (text == null) {
			throw new Fail(code);
		}
		Properties values = new Properties();
		try {
			values.load(new ByteArrayInputStream(text));
		} catch (IOException e) {
			throw new Fail(code);
		}
		return values;
	}

	private static BigInteger number(Properties values, String name, int code) throws Fail {
		String value = values.getProperty(name);
		try {
			return new BigInteger(1, Hex.decode(value.trim()));
		} catch (RuntimeException e) {
			throw new Fail(code);
		}
	}

	private static Digest signDigest(long mechType) throws Fail {
		if (mechType == MD2_RSA_PKCS) {
			return new MD2Digest();
		} else if (mechType == MD5_RSA_PKCS) {
			return new MD5Digest();
		} else if (mechType == SHA1_RSA_PKCS) {
			return new SHA1Digest();
		}
		throw new Fail(MECHANISM_INVALID);
	}

	private static Digest digest(long mechType) throws Fail {
		if (mechType == MD2) {
			return new MD2Digest();
		} else if (mechType == MD5) {
			return new MD5Digest();
		} else if (mechType == SHA1) {
			return new SHA1Digest();
		}
		throw new Fail(MECHANISM_INVALID);
	}

	private static void update(RSADigestSigner signer, byte[] data) {
		if (data != null) {
			signer.update(data, 0, data.length);
		}
	}

	private static byte[] rsa(boolean encrypt, CipherParameters key, byte[] data) throws Fail {
		if (data == null) {
			throw new Fail(ARGUMENTS_BAD);
		}
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(encrypt, key);
		try {
			return cipher.processBlock(data, 0, data.length);
		} catch (DataLengthException | IllegalArgumentException e) {
			throw new Fail(DATA_LEN_RANGE);
		} catch (InvalidCipherTextException e) {
			throw new Fail(ENCRYPTED_DATA_INVALID);
		}
	}

	/** DES, DES3 and RC2 in ECB or CBC (all-zero IV) with PKCS#7 padding, and RC4. */
	private static byte[] symmetric(boolean encrypt, long mechType, int keyType, byte[] key, byte[] data)
			throws Fail {
		BlockCipher engine;
		if (mechType == DES_ECB || mechType == DES_CBC) {
			engine = new DESEngine();
		} else if (mechType == DES3_ECB || mechType == DES3_CBC) {
			engine = new DESedeEngine();
		} else if (mechType == RC2_ECB || mechType == RC2_CBC) {
			engine = new RC2Engine();
		} else if (mechType == RC4) {
			engine = null;
		} else {
			// SSF33 among them: no implementation of it can be had
			throw new Fail(MECHANISM_INVALID);
		}
		if (keyType != SYMMETRY) {
			throw new Fail(KEYTYPE_INVALID);
		}
		if (key == null || !keyFits(mechType, key.length)) {
			throw new Fail(KEYLENGTH_INVALID);
		}
		if (data == null) {
			throw new Fail(ARGUMENTS_BAD);
		}
		if (engine == null) {
			RC4Engine rc4 = new RC4Engine();
			rc4.init(encrypt, new KeyParameter(key));
			byte[] out = new byte[data.length];
			rc4.processBytes(data, 0, data.length, out, 0);
			return out;
		}
		CipherParameters params = new KeyParameter(key);
		if (mechType == DES_CBC || mechType == DES3_CBC || mechType == RC2_CBC) {
			engine = new CBCBlockCipher(engine);
			params = new ParametersWithIV(params, new byte[engine.getBlockSize()]);
		}
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
		cipher.init(encrypt, params);
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int n = cipher.processBytes(data, 0, data.length, out, 0);
			n += cipher.doFinal(out, n);
			byte[] done = new byte[n];
			System.arraycopy(out, 0, done, 0, n);
			return done;
		} catch (DataLengthException e) {
			throw new Fail(DATA_LEN_RANGE);
		} catch (InvalidCipherTextException e) {
			throw new Fail(ENCRYPTED_DATA_INVALID);
		}
	}

	private static boolean keyFits(long mechType, int length) {
		if (mechType == DES_ECB || mechType == DES_CBC) {
			return length == 8;
		} else if (mechType == DES3_ECB || mechType == DES3_CBC) {
			return length == 16 || length == 24;
		} else if (mechType == RC2_ECB || mechType == RC2_CBC) {
			return length >= 1 && length <= 128;
		}
		return length >= 1 && length <= 256;
	}

	/** The device's master key under the label, made (for the mechanism) on first use. */
	private static byte[] masterKey(long mechType, int keyType, byte[] label, boolean make) throws Fail {
		if (keyType != MASTERKEYID) {
			throw new Fail(KEYTYPE_INVALID);
		}
		if (label == null) {
			throw new Fail(ARGUMENTS_BAD);
		}
		File file = new File(store(), "master-" + hex(label) + ".properties");
		Properties master = load(file);
		if (master == null) {
			long keyGen;
			int length;
			if (mechType == DES_ECB || mechType == DES_CBC) {
				keyGen = DES_KEY_GEN;
				length = 8;
			} else if (mechType == DES3_ECB || mechType == DES3_CBC) {
				keyGen = DES3_KEY_GEN;
				length = 24;
			} else if (mechType == RC2_ECB || mechType == RC2_CBC || mechType == RC4) {
				keyGen = RC2_KEY_GEN;
				length = 16;
			} else {
				throw new Fail(MECHANISM_INVALID);
			}
			if (!make) {
				throw new Fail(GETMASTERKEY_FAIL);
			}
			master = new Properties();
			master.setProperty("Key", hex(randomKey(keyGen, length)));
			// The master key is likewise a hex value in a store file rather than a secret held in
			// the device.
			save(file, master);
		}
		try {
			return Hex.decode(master.getProperty("Key"));
		} catch (RuntimeException e) {
			throw new Fail(GETMASTERKEY_FAIL);
		}
	}

	// ---- the store ----

	private static File store() {
		return new File(System.getProperty("hardlib.store", "hardlib-store"));
	}

	private static File pairFile(byte[] priLabel) {
		return new File(store(), "keypair-" + hex(priLabel) + ".properties");
	}

	private static File certFile(byte[] keyId) {
		return new File(store(), "cert-" + hex(keyId) + ".properties");
	}

	private static File[] pairFiles() {
		File[] files = store().listFiles();
		if (files == null) {
			return new File[0];
		}
		int n = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().startsWith("keypair-")) {
				files[n++] = files[i];
			}
		}
		File[] pairs = new File[n];
		System.arraycopy(files, 0, pairs, 0, n);
		return pairs;
	}

	private static long nextPairId() throws Fail {
		long max = 0;
		File[] files = pairFiles();
		for (int i = 0; i < files.length; i++) {
			Properties pair = load(files[i]);
			if (pair != null) {
				max = Math.max(max, Long.parseLong(pair.getProperty("ID", "0")));
			}
		}
		return max + 1;
	}

	private static Properties findPair(String id) throws Fail {
		File[] files = pairFiles();
		for (int i = 0; i < files.length; i++) {
			Properties pair = load(files[i]);
			if (pair != null && id.equals(pair.getProperty("ID"))) {
				return pair;
			}
		}
		throw new Fail(GETUNEXPORTPRIVATEKEY_FAIL);
	}

	private static Properties load(File file) throws Fail {
		if (!file.isFile()) {
			return null;
		}
		Properties values = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				values.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new Fail(DEVICE_ERROR);
		}
		return values;
	}

	private static void save(File file, Properties values) throws Fail {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new Fail(DEVICE_ERROR);
		}
	}

	// ---- answers ----

	private static String hex(byte[] data) {
		return new String(Hex.encode(data));
	}

	/** A number's bytes in hex, with a leading zero byte where the top bit is set. */
	private static String hex(BigInteger n) {
		return hex(n.toByteArray());
	}

	/** Error=code and the name/value pairs, as Properties text. */
	private static byte[] answer(int code, String... pairs) {
		StringBuffer text = new StringBuffer();
		text.append("Error=").append(code).append('\n');
		if (code == OK) {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				text.append(pairs[i]).append('=').append(pairs[i + 1]).append('\n');
			}
		}
		return text.toString().getBytes();
	}
}
