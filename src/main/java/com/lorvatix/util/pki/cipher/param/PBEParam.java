package com.lorvatix.util.pki.cipher.param;

import java.security.SecureRandom;

/**
 * The salt and iteration count of a PBE mechanism: a fresh random 8-byte salt and 1000
 * iterations. Decrypting needs the same object that encrypted.
 */
public class PBEParam {

	private byte[] salt = null;

	/**
	 * Always 1000, with no setter. The salt differs per object, so decrypting must reuse this
	 * object.
	 */
	private int iterations = 1000;

	public PBEParam() {
		salt = new byte[8];
		new SecureRandom().nextBytes(salt);
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterations() {
		return iterations;
	}
}
