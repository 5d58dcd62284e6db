/*
 * Builds a version string: the fixed PKIBASE tag alone, or the hardware library's version, a CRLF
 * and that tag when the library instance exists and answers.
 */
package com.lorvatix.util.pki;

import com.lorvatix.util.pki.cipher.lib.JHARDLib;

public class Version {

	public static String getVersion() {
		String pkibaseversion = "PKIBASE-1_0_0_2-200707061105";
		JHARDLib jhardlib = JHARDLib.getInstance();
		if (jhardlib != null) {
			try {
				return new StringBuffer().append("HardLib ").append(
						jhardlib.Version()).append("\r\n")
						.append(pkibaseversion).toString();
			} catch (Exception ex) {
				return pkibaseversion;
			}
		}
		return pkibaseversion;
	}
}
