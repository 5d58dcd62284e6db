/*
 * Encodes a string's UTF-8 bytes as standard Base64 through Bouncy Castle and returns the result
 * as ASCII text.
 */
package com.solredor.base.util;

import java.nio.charset.StandardCharsets;

/**
 * base64转码：字符串按UTF-8编码后转为标准base64文本
 */
public class Base64 {

	public static String encode(String srcString) {
		byte[] encoded = org.bouncycastle.util.encoders.Base64.encode(srcString
				.getBytes(StandardCharsets.UTF_8));
		return new String(encoded, StandardCharsets.US_ASCII);
	}
}
