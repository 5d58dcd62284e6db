package com.lorvatix.util.pki.cipher.param;

/**
 * How the device makes an RSA key pair: exportable or kept inside the device under key number
 * keyNum, and for a kept pair whether a new one is generated or the stored one is used.
 */
public class GenKeyAttribute {

	/**
	 * These defaults are always replaced by the constructor. There are no setters, so an attribute
	 * is fixed once made.
	 */
	private boolean isExport = true;

	private int keyNum = 0;

	private boolean isNotExportGenKey = false;

	public GenKeyAttribute(boolean isExport, int keyNum, boolean isNotExportGenKey) {
		this.isExport = isExport;
		this.keyNum = keyNum;
		this.isNotExportGenKey = isNotExportGenKey;
	}

	public boolean getIsExport() {
		return isExport;
	}

	public int getKeyNum() {
		return keyNum;
	}

	public boolean getIsNotExportGenKey() {
		return isNotExportGenKey;
	}
}
