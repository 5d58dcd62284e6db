/*
 * Tests SignUtil's detached signing and checking of JSON payment orders. It uses a PKCS#12 file
 * made once per class from a fresh 1024-bit RSA key and a self-signed certificate. The signature
 * covers only some fields: payAmt matters, while signature, orderlist and profitShare may change.
 * A JSON array is checked through a separate branch, and bad input gives fixed Chinese messages
 * instead of exceptions.
 */
package com.solredor.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorvatix.util.pki.TestPki;

public class SignUtilTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String pfx;

    private static final String ORDER = "{\"payID\":\"1464925338776\",\"payAmt\":\"43.85\","
            + "\"payMemName\":\"示例商户\",\"bankCode\":\"\",\"signature\":\"old\","
            + "\"orderlist\":\"a\",\"profitShare\":\"[1]\"}";

    @BeforeClass
    public static void makePfx() throws Exception {
        KeyPair pair = TestPki.rsa(1024);
        // The .pfx goes into the class-wide temporary folder under the password "secret", which
        // every test passes back to SignUtil.
        pfx = TestPki.pfx(folder.getRoot(), "user.pfx", pair.getPrivate(), "secret",
                TestPki.selfSigned(pair, "CN=order signer,O=test,C=CN")).getPath();
    }

    @Test
    public void signsAndVerifiesAnOrder() {
        String signature = SignUtil.signDataDetached(pfx, "secret", ORDER);
        assertTrue(SignUtil.verifySignedDataDetached(pfx, "secret", signature, ORDER));
        assertFalse(SignUtil.verifySignedDataDetached(pfx, "secret", signature,
                ORDER.replace("43.85", "43.86")));
        String others = ORDER.replace("\"old\"", "\"new\"").replace("\"a\"", "\"b\"")
                .replace("[1]", "[2]");
        // Only signature, orderlist and profitShare differ here, so those fields must stay out of
        // the signed text.
        assertTrue(SignUtil.verifySignedDataDetached(pfx, "secret", signature, others));
    }

    @Test
    public void arrayOrderVerifiesThroughItsOwnBranch() {
        String array = "[{\"payID\":\"1\",\"signature\":\"x\"},{\"payID\":\"2\"}]";
        // the array branch verifies "payID=1&payID=2&", which this single order signs
        String signature = SignUtil.signDataDetached(pfx, "secret", "{\"payID\":\"1&payID=2\"}");
        assertTrue(SignUtil.verifySignedDataDetached(pfx, "secret", signature, array));
        assertFalse(SignUtil.verifySignedDataDetached(pfx, "secret", signature,
                array.replace("\"2\"", "\"3\"")));
    }

    @Test
    public void arrayOrderWithANumberVerifies() {
        // In the array branch, a numeric payAmt must give the same signed text as the
        // single-object form does.
        String signature = SignUtil.signDataDetached(pfx, "secret", "{\"payAmt\":5,\"payID\":\"1\"}");
        assertTrue(SignUtil.verifySignedDataDetached(pfx, "secret", signature,
                "[{\"payAmt\":5,\"payID\":\"1\"}]"));
    }

    @Test
    public void reportsBadInput() {
        // The three strings say that the order format is wrong, that the certificate path is wrong
        // and that the certificate is wrong. They are returned in place of a signature.
        assertEquals("订单格式不正确", SignUtil.signDataDetached(pfx, "secret", "{not json"));
        assertEquals("证书路径错误", SignUtil.signDataDetached(
                new File(folder.getRoot(), "missing.pfx").getPath(), "secret", ORDER));
        assertEquals("证书错误", SignUtil.signDataDetached(pfx, "wrong", ORDER));
        assertFalse(SignUtil.verifySignedDataDetached(pfx, "wrong", "x", ORDER));
    }

    @Test
    public void base64GivesTheStandardEncoding() {
        // The text is taken as UTF-8: two three-byte characters plus "!" make 7 bytes, which
        // Base64 turns into 12 characters ending in two pad signs.
        assertEquals("5pSv5LuYIQ==", SignUtil.base64("支付!"));
    }
}
