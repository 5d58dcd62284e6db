/*
 * Declares the operation set a registered crypto library exposes. JCrypto.openSession casts the
 * stored library object to this type, so each registered library has to implement it. Most
 * operations take a Mechanism that names the algorithm and carries its parameters.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;

import java.io.InputStream;

public interface Session {

	public byte[] digest(Mechanism mech, byte[] source) throws PKIException;

	public byte[] mac(Mechanism mech, JKey key, byte[] source)
			throws PKIException;

	public boolean verifyMac(Mechanism mech, JKey key, byte[] source, byte[] mac)
			throws PKIException;

	public byte[] sign(Mechanism mech, JKey key, byte[] source)
			throws PKIException;

	public boolean verifySign(Mechanism mech, JKey key, byte[] source,
			byte[] sign) throws PKIException;

	public byte[] encrypt(Mechanism mech, JKey key, byte[] source)
			throws PKIException;

	public byte[] decrypt(Mechanism mech, JKey key, byte[] source)
			throws PKIException;

	public JKeyPair generateKeyPair(Mechanism mech, int keyLength)
			throws PKIException;

	/**
	 * keyLength is passed as a bit count by callers, for example 64 for DES and 128 for DESede or
	 * AES in the CMS generator.
	 */
	public JKey generateKey(Mechanism mech, int keyLength) throws PKIException;

	public JKey generatePBEKey(Mechanism mech, char[] password)
			throws PKIException;

	public byte[] generateRandom(Mechanism mech, int length)
			throws PKIException;

	public boolean destroyKeyPair(Mechanism mech) throws PKIException;

	/**
	 * The stream overloads mirror the byte-array ones above, with an InputStream in place of the
	 * source array and the parameters in the same order.
	 */
	public byte[] digest(Mechanism mech, InputStream source)
			throws PKIException;

	public byte[] mac(Mechanism mech, JKey key, InputStream source)
			throws PKIException;

	public boolean verifyMac(Mechanism mech, JKey key, InputStream source,
			byte[] mac) throws PKIException;

	public byte[] sign(Mechanism mech, JKey key, InputStream source)
			throws PKIException;

	public boolean verifySign(Mechanism mech, JKey key, InputStream source,
			byte[] sign) throws PKIException;

	public byte[] encrypt(Mechanism mech, JKey key, InputStream source)
			throws PKIException;

	public byte[] decrypt(Mechanism mech, JKey key, InputStream source)
			throws PKIException;

	/**
	 * Certificate objects are addressed by a byte-array key ID rather than by a Mechanism.
	 */
	public boolean createCertObject(byte[] keyKeyID, byte[] cert,
			byte[] addInfo) throws PKIException;

	public boolean destroyCertObject(byte[] keyKeyID, byte[] cert)
			throws PKIException;

	public byte[] getCertObject(byte[] keyKeyID) throws PKIException;

}
