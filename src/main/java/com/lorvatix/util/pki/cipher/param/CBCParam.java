package com.lorvatix.util.pki.cipher.param;

import java.security.SecureRandom;

/**
 * The IV of a CBC mechanism. A new CBCParam holds a fresh random 8-byte IV.
 */
public class CBCParam {

	private byte[] iv = null;

	public CBCParam() {
		iv = new byte[8];
		new SecureRandom().nextBytes(iv);
	}

	/**
	 * Replaces the random IV. The array is held as passed, not copied.
	 */
	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getIv() {
		return iv;
	}
}
