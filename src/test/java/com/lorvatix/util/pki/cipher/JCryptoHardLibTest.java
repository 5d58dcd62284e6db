/*
 * Tests JCrypto's lifecycle for the hardware library: initialize, open a session, finalize, and
 * the errors once the library is finalized or its native module is missing.
 */
package com.lorvatix.util.pki.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

import com.lorvatix.util.pki.PKIBaseConfig;
import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JHARDLib;

public class JCryptoHardLibTest {

    @Test
    public void opensAndClosesTheDeviceSession() throws Exception {
        JCrypto crypto = JCrypto.getInstance();
        assertTrue(crypto.initialize(JCrypto.JHARD_LIB, null));
        assertTrue(crypto.openSession(JCrypto.JHARD_LIB) instanceof JHARDLib);
        assertTrue(crypto.finalize(JCrypto.JHARD_LIB, null));
        try {
            crypto.openSession(JCrypto.JHARD_LIB);
            fail();
        } catch (PKIException e) {
            // After finalize there is no session to open.
            assertEquals("850002", e.getErrCode());
        }
    }

    @Test
    public void aMissingP11LibraryFails() throws Exception {
        // Reaches PKIBaseConfig's private static properties by reflection, to point P11File at a
        // path that does not exist.
        Field field = PKIBaseConfig.class.getDeclaredField("config");
        field.setAccessible(true);
        Properties config = (Properties) field.get(null);
        String p11File = config.getProperty("P11File");
        config.setProperty("P11File", "target/native/no-such-library.so");
        // Finalizes first, so that initialize loads the library again with the changed path.
        JCrypto.getInstance().finalize(JCrypto.JHARD_LIB, null);
        try {
            JCrypto.getInstance().initialize(JCrypto.JHARD_LIB, null);
            fail();
        } catch (PKIException e) {
            assertEquals("850000", e.getErrCode());
            PKIException device = (PKIException) e.getHistory();
            assertEquals("4353", device.getErrCode());
            assertEquals("加载P11库失败", device.getErrDesc());
        } finally {
            // Restores the path so that later tests load the real library.
            config.setProperty("P11File", p11File);
        }
    }
}
