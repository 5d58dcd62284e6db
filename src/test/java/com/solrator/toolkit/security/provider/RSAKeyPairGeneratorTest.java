/*
 * Tests the EntrustPKCS11 provider's RSA key pair generator: its default and adjusted sizes, the
 * public exponent, use of its keys by SunJCE's cipher, and generation in FIPS mode. The provider
 * is registered once before any test. Every pair passes through assertValid, which checks the RSA
 * and CRT identities.
 */
package com.solrator.toolkit.security.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class RSAKeyPairGeneratorTest {

    private static final BigInteger ONE = BigInteger.ONE;

    @BeforeClass
    public static void install() {
        Security.addProvider(new EntrustPKCS11());
    }

    private static KeyPair generate(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "Entrust");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * Derives every check from the key parts alone: n = p*q with exactly the requested bit length
     * and the same n in both keys, and e*d = 1 mod (p-1)(q-1). It also checks that dP and dQ equal
     * d reduced mod p-1 and mod q-1, and that qInv*q = 1 mod p. The private key must implement
     * RSAPrivateCrtKey or the cast throws.
     */
    private static void assertValid(KeyPair pair, int bits, BigInteger e) {
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger p = priv.getPrimeP();
        BigInteger q = priv.getPrimeQ();
        BigInteger d = priv.getPrivateExponent();
        assertEquals(bits, pub.getModulus().bitLength());
        assertEquals(pub.getModulus(), p.multiply(q));
        assertEquals(pub.getModulus(), priv.getModulus());
        assertEquals(e, pub.getPublicExponent());
        assertEquals(ONE, e.multiply(d).mod(p.subtract(ONE).multiply(q.subtract(ONE))));
        assertEquals(d.mod(p.subtract(ONE)), priv.getPrimeExponentP());
        assertEquals(d.mod(q.subtract(ONE)), priv.getPrimeExponentQ());
        assertEquals(ONE, priv.getCrtCoefficient().multiply(q).mod(p));
    }

    @Test
    public void generatesPairsTheJdkCipherUses() throws Exception {
        KeyPair pair = generate(1024);
        assertValid(pair, 1024, BigInteger.valueOf(65537));

        // Encrypting and decrypting with the JDK's own cipher shows that the generated keys work
        // outside the provider that made them.
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] sealed = jdk.doFinal("session key".getBytes("UTF-8"));
        jdk.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals("session key".getBytes("UTF-8"), jdk.doFinal(sealed));
    }

    @Test
    public void defaultsTo2048Bits() throws Exception {
        // There is no initialize call, so size and exponent come from the generator's defaults:
        // 2048 bits and 65537.
        assertValid(KeyPairGenerator.getInstance("RSA", "Entrust").generateKeyPair(), 2048, BigInteger.valueOf(65537));
    }

    @Test
    public void raisesSmallSizesAndRoundsOddOnesUp() throws Exception {
        // 300 is below what the generator accepts and comes out as 512; 601 is odd and is rounded
        // up to 602.
        assertValid(generate(300), 512, BigInteger.valueOf(65537));
        assertValid(generate(601), 602, BigInteger.valueOf(65537));
    }

    @Test
    public void usesTheGivenOddExponentAndRejectsAnEvenOne() throws Exception {
        RSAKeyPairGenerator generator = (RSAKeyPairGenerator) KeyPairGenerator.getInstance("RSA", "Entrust");
        generator.initialize(512, BigInteger.valueOf(3), null);
        assertValid(generator.generateKeyPair(), 512, BigInteger.valueOf(3));
        try {
            // 4 is even and p-1 is even too, so 4 can never be coprime with (p-1)(q-1) and must be
            // refused.
            generator.initialize(512, BigInteger.valueOf(4), null);
            fail("even exponent accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void fipsModeRunsThePairwiseCheckAndStaysUsable() throws Exception {
        // SecurityEngine takes FIPS mode from this system property, as the asserts before and
        // after show. The finally block clears it so later tests run outside FIPS mode.
        System.setProperty("com.solrator.toolkit.fips", "true");
        try {
            assertTrue(SecurityEngine.isInFIPSMode());
            assertValid(generate(512), 512, BigInteger.valueOf(65537));
            // This call must not throw, so generating a pair in FIPS mode has to leave crypto
            // operations allowed.
            SecurityEngine.assertCryptoOperationsAllowed();
        } finally {
            System.clearProperty("com.solrator.toolkit.fips");
        }
        assertFalse(SecurityEngine.isInFIPSMode());
    }
}
