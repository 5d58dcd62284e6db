/*
 * Mutable holder for a signing certificate's file path and password as plain strings, with no
 * checks, so each stays null until its setter is called.
 */
package com.lorvatix.toolkit;

/**
 * 签名证书的配置：证书文件路径与证书密码
 */
public class CastleProperties {

	private String mUserCertFilePath;

	private String mUserCertPassword;

	public String getmUserCertFilePath() {
		return mUserCertFilePath;
	}

	public void setmUserCertFilePath(String mUserCertFilePath) {
		this.mUserCertFilePath = mUserCertFilePath;
	}

	public String getmUserCertPassword() {
		return mUserCertPassword;
	}

	public void setmUserCertPassword(String mUserCertPassword) {
		this.mUserCertPassword = mUserCertPassword;
	}
}
