/*
 * Pairs a public and a private JKey. The constructor checks neither argument, so either may be
 * null.
 */
package com.lorvatix.util.pki.cipher;

public class JKeyPair {

	private JKey publicKey = null;

	private JKey privateKey = null;

	public JKeyPair(JKey publicKey, JKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public JKey getPublicKey() {
		return publicKey;
	}

	public JKey getPrivateKey() {
		return privateKey;
	}
}
