/*
 * Checked exception that carries a message and the cause of the failure it reports.
 */
package com.lorvatix.toolkit;

/**
 * 签名证书环境初始化失败
 */
public class CastleException extends Exception {

	public CastleException(String message, Throwable cause) {
		super(message, cause);
	}
}
