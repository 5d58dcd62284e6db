package com.lorvatix.util.pki.encoders;

/**
 * Base64 编解码，由Bouncy Castle完成
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
