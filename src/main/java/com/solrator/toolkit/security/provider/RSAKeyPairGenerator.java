package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.ByteArray;

import iaik.security.random.SecRandom;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
* Generates RSA key pairs.
* Built on top by {@link iaik.security.rsa.RSAPrivateKey} and
* {@link iaik.security.rsa.RSAPublicKey} classes.
*
* @see iaik.security.rsa.RSAPrivateKey
* @see iaik.security.rsa.RSAPublicKey
*
* @see java.security.KeyPairGenerator
*/
public class RSAKeyPairGenerator extends KeyPairGenerator
{
    private static final BigInteger one = BigInteger.valueOf(1);
    private static final BigInteger two = BigInteger.valueOf(2);
    /**
     * Odd primes up to 499 used for sieving. 2 is not needed because candidates are odd and only
     * even offsets are tested.
     */
    private static final int[] smallPrimes =
    {
        3,5,7,11,13,17,19,23,29,31,37,41,43,47,53,59,61,67,71,73,79,83,89,97,
        101,103,107,109,113,127,131,137,139,149,151,157,163,167,173,179,181,
        191,193,199,211,223,227,229,233,239,241,251,263,269,271,277,281,283,
        293,307,311,313,317,331,337,349,353,359,367,373,379,
        383,389,401,409,419,421,431,433,439,443,449,457,461,463,467,479,487,
        491,499
    };
    /**
     * Plaintext for the FIPS pair-wise test only.
     */
    private static final byte[] testVector = {0,1,2,3,4,5,6,7};

    private int keySize;
    private SecureRandom random;
    private boolean initialized = false;
    private BigInteger publicExponent = null;




    /**
     * @see KeyPairGenerator
     */
    public RSAKeyPairGenerator()
    {
        super("RSA");
    }


    // RSA pair-wise consistency test
    private void pairwiseConsistencyCheck(KeyPair keyPair)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
            byte[] ciphertext = cipher.doFinal(testVector);
            // A ciphertext equal to the plaintext also counts as a failure.
            if(CryptoUtils.equalsBlock(testVector, ciphertext))
                SecurityEngine.setErrorState("RSA pair-wise consistency test failed");

            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] decrypted = cipher.doFinal(ciphertext);
            if(!CryptoUtils.equalsBlock(testVector, decrypted))
                SecurityEngine.setErrorState("RSA pair-wise consistency test failed");
        }
        catch(NoSuchAlgorithmException e)
        {
            SecurityEngine.setErrorState("Unable to perform RSA pair-wise consistency test - please ensure all required Providers are registered");
        }
        catch(InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e)
        {
            SecurityEngine.setErrorState("RSA pair-wise consistency test failed");
        }
    }



    /**
     * Null keys count as faulty, so the loop in generateKeyPair always generates at least once.
     * Any exception during the round trip also counts as faulty and leads to a new pair.
     */
    private  boolean isKeyPairFaulty(RSAPublicKey pu, RSAPrivateKey pr)
    {
        byte[] wsAsByteArray;
        byte[] encryptedMessage;
        byte[] decryptedMessage;

        try
        {
            if (pu == null || pr == null)
              return true;

            // generate a test message.
            BigInteger b1 = new BigInteger("2389429834959435ADDD",16);
            wsAsByteArray = b1.toByteArray();

            // encrypt the test message.
            Cipher sen = javax.crypto.Cipher.getInstance("RSA/1/PKCS1Padding");
            sen.init(Cipher.ENCRYPT_MODE, pu);
            encryptedMessage = sen.doFinal(wsAsByteArray,0, wsAsByteArray.length);

            // dencrypt the test message.
            sen.init(Cipher.DECRYPT_MODE, pr);
            decryptedMessage = sen.doFinal(encryptedMessage,0,encryptedMessage.length);

            // check whether tested message and decrypted message are equivalent.
            if(new ByteArray(decryptedMessage).isEqual(wsAsByteArray) )
                return false;
        }
        catch (Exception someException)
        {}
        return true;
    }

    /**
     * Initialize the key generator with given keysize, default public exponent
     * and random number generator.
     *
     * @param keysize the keysize
     * @param random ignored; the default random number generator is used.
     */
    public void initialize(int keysize, SecureRandom random)
    {
        initialize(keysize, null, null);
    }

    /**
     * Initialize the key generator with given keysize, public exponent
     * and the default random number generator.
     *
     * @param keysize the keysize
     * @param publicExponent the public exponent
     * @param random ignored; the default random number generator is used.
     * @throws InvalidParameterException if the
     * <code>publicExponent</code> is not permitted.
     */
    public void initialize(int keysize, BigInteger publicExponent, SecureRandom random) throws InvalidParameterException
    {
        // Set first, so generateKeyPair does not fall back to 2048 after an explicit call.
        this.initialized = true;

        if (publicExponent == null)
        {
            publicExponent = BigInteger.valueOf(65537);
        }
        else
        {
            // Only non-negative even exponents are rejected here.
            if (publicExponent.signum() >= 0 && publicExponent.mod(two).compareTo(BigInteger.ZERO) == 0)
            {
                throw new InvalidParameterException("Sorry, even public exponents are not supported.");
            }
        }
        // As we reject even public exponents, we need not to check
        // if public exponent is lower than the maximum prime.
        this.random = SecRandom.getDefault();
        this.keySize = keysize;
        this.publicExponent = publicExponent;
    }

    /**
     * Initialize the key generator with given keysize and default paramters.
     *
     * @see KeyPairGenerator#initialize(int)
     *
     * @param keysize the keysize
     */
    public void initialize(int keysize)
    {
        initialize(keysize, null);
    }



    // Generates a random prime of half the key size.
    private BigInteger generatePrime()
    {
        // For example, keySize 2048 gives 1024-bit primes, a 5120-entry sieve and t = 3, which is
        // passed to isProbablePrime as 6.
        int pbits = keySize / 2;
        int sl = (int)Math.floor(5 * pbits); // 5 * pbits is maximum
        int t;

        if (pbits > 1600)
        {
            t = 2;
        }
        if ((pbits > 1023) & (pbits < 1601))
        {
            t = 3;
        }
        else if ((pbits > 767) & (pbits < 1024))
        {
            t = 4;
        }
        else if ((pbits > 511) & (pbits < 768))
        {
            t = 6;
        }
        else
        {
            t = 13;
        }

        while (true)
        {
          // random odd candidate with the two top bits set
          BigInteger p = new BigInteger((keySize / 2), random);

          byte[] sieve = new byte[sl];
          // With the top two bits set, each prime is at least 3 * 2^(pbits-2). The product is then
          // at least 9 * 2^(keySize-4), which is more than 2^(keySize-1), so the modulus has
          // exactly keySize bits.
          p = p.setBit(keySize / 2 - 1);
          p = p.setBit(keySize / 2 - 2);
          p = p.setBit(0);
            // A candidate is sieved only if adding 4000 keeps it at pbits bits. Otherwise a new
            // one is drawn.
            if (!((p.add(BigInteger.valueOf(4000))).bitLength() > (keySize / 2)))
            {
                int step, j, q;
                int i = 0;
                int g = smallPrimes.length;
              for (;i<g;i++)
              {
                q = p.mod(BigInteger.valueOf(smallPrimes[i])).intValue();

                step = smallPrimes[i];
                // This marks offsets j where p + j is a multiple of the small prime. For example,
                // if p mod 3 = 1, the offsets 2, 5, 8 and so on are marked.
                j = step - q;
                while (j < sieve.length)
                {
                  sieve[j] = 1;
                  j += step;
                }
              }
              // search all positions of sieve that are zero
              // step to 2 since even numbers can't be primes
              // and test if p+i is a prime. If not return to
              // generate a new candidate.
              i = 0;
                g = sieve.length;
              while (i < g)
              {

                if (sieve[i] == 0)
                {

                  // probabilistic test for primality

                  if ( (p.add(BigInteger.valueOf(i))).isProbablePrime(2 * t) )
                  {
                    return (p.add(BigInteger.valueOf(i)));
                  }

                }
                // p is odd, so only even offsets give odd numbers.
                i += 2;
                }
            }
        }
    }

    /**
     * Generate a new key pair.
     *
     * @return KeyPair a newly generated key pair
     */
    public KeyPair generateKeyPair()
    {
        // Runs before any key material is generated.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (!this.initialized)
        {
            this.initialize(2048);
        }

        BigInteger p,q, modulus;
        RSAPublicKey pu = null;
        RSAPrivateKey pr = null;

        // minimum keysize is 512
        if (this.keySize < 512)
        {
            this.keySize = 512;
        }

        // round keySize to even number
        if (this.keySize % 2 == 1)
        {
            this.keySize++;
        }
        KeyPair kp = null;

        while ( isKeyPairFaulty(pu,pr) )
        {
            while (true)
            {
                p = this.generatePrime();
                q = this.generatePrime();

                // ensure p > q
                if (p.compareTo(q) < 0)
                {
                  BigInteger temp = p;
                  p = q ;
                  q = temp;
                }

                BigInteger phy = (p.subtract(one)).multiply(q.subtract(one));

                // e must be coprime to (p-1)(q-1). Otherwise modInverse below would throw, so the
                // pair is redrawn.
                if ((publicExponent.gcd(phy)).compareTo(one) == 0)
                {
                    break;
                }
            }

            modulus = p.multiply(q);

            BigInteger phy = (p.subtract(one)).multiply(q.subtract(one));

            BigInteger privateExp = publicExponent.modInverse(phy);

            // CRT exponents and coefficient
            BigInteger privateExponent1 = privateExp.mod(p.subtract(one));
            BigInteger privateExponent2 = privateExp.mod(q.subtract(one));
            BigInteger crtCoefficient = q.modInverse(p);

            // the keys are validated by isKeyPairFaulty in the loop condition

            pu = new RSAPublicKey(modulus, publicExponent);
            pr = new RSAPrivateKey(modulus, publicExponent, privateExp, p, q,
                                   privateExponent1, privateExponent2, crtCoefficient);

        }
        kp = new KeyPair(pu, pr);

        // The pair-wise test runs only in FIPS mode.
        if(SecurityEngine.isInFIPSMode())
            pairwiseConsistencyCheck(kp);

        return kp;
    }
}
