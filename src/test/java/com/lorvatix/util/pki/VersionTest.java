/*
 * Checks that Version.getVersion gives "HardLib", the device library's version, CRLF, and then a
 * fixed build string for the base library.
 */
package com.lorvatix.util.pki;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lorvatix.util.pki.cipher.lib.JHARDLib;

public class VersionTest {

    @Test
    public void givesTheDeviceAndLibraryVersions() throws Exception {
        String device = JHARDLib.getInstance().Version();
        assertEquals("HardLib " + device + "\r\nPKIBASE-1_0_0_2-200707061105", Version.getVersion());
    }
}
