/*
 * Loads a properties file once, when the class is first used, and gives each setting through its
 * own static getter. The getters only read the shared Properties object and never change it, so
 * every caller sees the same values. A setting absent from the file, or a file that is missing or
 * fails to load, comes back as null from its getter.
 */
package com.lorvatix.util.pki;

import java.io.InputStream;
import java.util.Properties;

/**
 * 加密设备的配置，读自类路径上的PKIBaseConfig.properties
 */
public class PKIBaseConfig {

	/**
	 * Filled only by the static block below; after that it is read only.
	 */
	private static final Properties config = new Properties();

	static {
		try {
			// The leading slash makes the lookup start at the class path root rather than this
			// package's directory.
			InputStream in = PKIBaseConfig.class
					.getResourceAsStream("/PKIBaseConfig.properties");
			// getResourceAsStream returns null when the resource is absent, so a missing file is
			// not an error.
			if (in != null) {
				config.load(in);
				in.close();
			}
		} catch (Exception ex) {
			// no configuration: every getter answers null
		}
	}

	public static String getP11File() {
		return config.getProperty("P11File");
	}

	public static String getNoExportRSAKeyType() {
		return config.getProperty("NoExportRSAKeyType");
	}

	public static String getNoExportRSAPubKeyValue() {
		return config.getProperty("NoExportRSAPubKeyValue");
	}

	public static String getNoExportRSAPriKeyValue() {
		return config.getProperty("NoExportRSAPriKeyValue");
	}

	public static String getMasterKeyEnc() {
		return config.getProperty("MasterKeyEnc");
	}

	public static String getMasterKeyType() {
		return config.getProperty("MasterKeyType");
	}

	public static String getMasterKeyValue() {
		return config.getProperty("MasterKeyValue");
	}
}
