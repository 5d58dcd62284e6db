/*
 * Tests the EntrustPKCS11 provider's DSA key pair generator with built-in parameter sets for
 * several requested sizes, freshly generated parameters, caller-supplied parameters, and
 * generation in FIPS mode. check() is the shared test for every pair. It confirms the expected p
 * size, a 160-bit q, 0 < x < q and y = g^x mod p.
 */
package iaik.security.dsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.EntrustPKCS11;

public class DSAKeyPairGeneratorTest {

    @BeforeClass
    public static void install() {
        // Registered only when absent, since the provider may already be installed in this JVM.
        if (Security.getProvider("Entrust") == null) {
            Security.addProvider(new EntrustPKCS11());
        }
    }

    private static KeyPairGenerator generator() throws Exception {
        return KeyPairGenerator.getInstance("DSA", "Entrust");
    }

    /** Checks the pair against its parameters and returns them. */
    private static DSAParams check(KeyPair pair, int bits) {
        DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
        DSAPrivateKey priv = (DSAPrivateKey) pair.getPrivate();
        DSAParams params = pub.getParams();
        assertEquals(bits, params.getP().bitLength());
        assertEquals(160, params.getQ().bitLength());
        assertTrue(priv.getX().signum() > 0 && priv.getX().compareTo(params.getQ()) < 0);
        assertEquals(params.getG().modPow(priv.getX(), params.getP()), pub.getY());
        return params;
    }

    @Test
    public void generatesPairsFromTheBuiltInSets() throws Exception {
        // With no initialize call, the generator must use 1024-bit parameters.
        check(generator().generateKeyPair(), 1024);
        // Each entry pairs a requested size with the expected p size. 512 and 768 are kept and 256
        // is raised to 512. 2048 and 800 come down to 1024 and 768, the largest of 512, 768 and
        // 1024 not above them.
        int[][] sizes = { { 512, 512 }, { 768, 768 }, { 256, 512 }, { 2048, 1024 }, { 800, 768 } };
        for (int i = 0; i < sizes.length; i++) {
            KeyPairGenerator generator = generator();
            generator.initialize(sizes[i][0]);
            check(generator.generateKeyPair(), sizes[i][1]);
        }
    }

    @Test
    public void generatesFreshParameters() throws Exception {
        final boolean[] used = {false};
        // Only nextBytes is watched, so the test passes only if the generator draws from the given
        // source through that method.
        SecureRandom random = new SecureRandom() {
            public void nextBytes(byte[] bytes) {
                used[0] = true;
                super.nextBytes(bytes);
            }
        };
        KeyPairGenerator generator = generator();
        ((java.security.interfaces.DSAKeyPairGenerator) generator).initialize(512, true, random);
        DSAParams params = check(generator.generateKeyPair(), 512);
        assertTrue(used[0]);
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        // These asserts check the parameters themselves: p and q are prime, q divides p-1, and g
        // has order q. Since q is prime, g != 1 together with g^q = 1 mod p leaves q as the only
        // possible order.
        assertTrue(p.isProbablePrime(64) && q.isProbablePrime(64));
        assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
        assertFalse(params.getG().equals(BigInteger.ONE));
        assertEquals(BigInteger.ONE, params.getG().modPow(q, p));
    }

    @Test
    public void usesTheParametersGiven() throws Exception {
        // SUN's generator supplies valid 1024-bit parameters, which the EntrustPKCS11 generator
        // must adopt unchanged.
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("DSA", "SUN");
        jdk.initialize(1024);
        DSAParams given = ((DSAPublicKey) jdk.generateKeyPair().getPublic()).getParams();
        KeyPairGenerator generator = generator();
        generator.initialize(new DSAParameterSpec(given.getP(), given.getQ(), given.getG()));
        DSAParams params = check(generator.generateKeyPair(), 1024);
        assertEquals(given.getP(), params.getP());
        assertEquals(given.getQ(), params.getQ());
        assertEquals(given.getG(), params.getG());
    }

    @Test
    public void runsThePairwiseCheckInFipsMode() throws Exception {
        // The property turns FIPS mode on for this test only; the finally block clears it so later
        // tests are unaffected.
        System.setProperty("com.solrator.toolkit.fips", "true");
        try {
            KeyPairGenerator generator = generator();
            generator.initialize(512);
            check(generator.generateKeyPair(), 512);
            SecurityEngine.assertCryptoOperationsAllowed();
        } finally {
            System.clearProperty("com.solrator.toolkit.fips");
        }
    }
}
