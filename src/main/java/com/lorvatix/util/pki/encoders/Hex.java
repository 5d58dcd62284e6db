package com.lorvatix.util.pki.encoders;

/**
 * 十六进制编解码，由Bouncy Castle完成
 */
public class Hex {

	public byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.encode(data);
	}

	public byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
