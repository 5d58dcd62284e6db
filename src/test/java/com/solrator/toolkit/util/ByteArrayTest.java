package com.solrator.toolkit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteArrayTest {

    @Test
    public void fromHexStringReplacesTheContents() {
        ByteArray array = new ByteArray(new byte[] {9});
        array.fromHexString("00fF7a80");
        assertArrayEquals(new byte[] {0, -1, 0x7a, -128}, array.getArray());
        assertTrue(array.isEqual(new byte[] {0, -1, 0x7a, -128}));
        String[] bad = {"abc", "0g"};
        for (int i = 0; i < bad.length; i++) {
            try {
                array.fromHexString(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
