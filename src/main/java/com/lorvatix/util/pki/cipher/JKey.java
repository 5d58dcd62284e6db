package com.lorvatix.util.pki.cipher;

/**
 * A key as the sessions use it: its type ("RSA_Public", "RSA_Private", "DES", ...) and its
 * encoding, or the ID of a key held inside the device (then getKey() is null).
 */
public class JKey {

	private String keyType = null;

	private byte[] key = null;

	/**
	 * A key built from bytes keeps ID 0. A key built from an ID has null bytes.
	 */
	private long keyID = 0;

	public JKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public JKey(String keyType, long keyID) {
		this.keyType = keyType;
		this.keyID = keyID;
	}

	public String getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}

	public long getKeyID() {
		return keyID;
	}
}
