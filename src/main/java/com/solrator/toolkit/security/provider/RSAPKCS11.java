/*
 * Implements RSA as a JCE CipherSpi, with the block padding handed to RSAEncoder. engineInit
 * records the key's modulus and exponent and the direction. Update calls only buffer input, and
 * engineDoFinal pads or unpads the whole buffer as one block around a single modPow. The block
 * type set by the mode is kept across later inits. The buffer is reset on every init and every
 * doFinal, so one instance can handle one message after another.
 */
package com.solrator.toolkit.security.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
* The RSA cipher of the provider ("Cipher.RSA").
* Pads and unpads through {@link RSAEncoder} on blocks one byte shorter
* than the modulus. The mode names the block type: "0" to "3" (3 is OAEP
* with an empty label). With "ECB" or "NONE" a public key encrypts with
* block type 2 and a private key with block type 1, and decryption detects
* the block type. The padding is "PKCS1Padding".
*/
public class RSAPKCS11 extends CipherSpi
{
    /**
     * Used as the OAEP label in both encoding and decoding, whatever the block type.
     */
    private static final byte[] emptyLabel = new byte[0];

    // -1: chosen by the key (encryption) or detected (decryption)
    private int blockType = -1;

    private boolean encrypt;
    private boolean publicKey;
    /**
     * Null until engineInit runs, so engineGetOutputSize and engineDoFinal need init first.
     */
    private BigInteger modulus;
    private BigInteger exponent;
    /**
     * Holds all input between init and doFinal, because RSA works on the whole block at once.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();


    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        // ECB and NONE match in any letter case, but the digits match only exactly.
        if (mode.equalsIgnoreCase("ECB") || mode.equalsIgnoreCase("NONE"))
            blockType = -1;
        else if (mode.equals("0") || mode.equals("1") || mode.equals("2") || mode.equals("3"))
            blockType = Integer.parseInt(mode);
        else
            throw new NoSuchAlgorithmException("Unsupported mode: " + mode);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (!padding.equalsIgnoreCase("PKCS1Padding"))
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
    }

    protected int engineGetBlockSize()
    {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen)
    {
        // The modulus length in bytes, whatever inputLen is: a 1024-bit modulus gives (1024 + 7) /
        // 8 = 128, and a 1023-bit modulus also gives 128.
        return (modulus.bitLength() + 7) / 8;
    }

    protected byte[] engineGetIV()
    {
        return null;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE)
            throw new InvalidParameterException("Only encryption and decryption are supported.");

        if (key instanceof RSAPublicKey)
        {
            modulus = ((RSAPublicKey)key).getModulus();
            exponent = ((RSAPublicKey)key).getPublicExponent();
            publicKey = true;
        }
        else if (key instanceof RSAPrivateKey)
        {
            modulus = ((RSAPrivateKey)key).getModulus();
            // Only the private exponent is kept, so private-key operations run one plain modPow
            // without CRT values.
            exponent = ((RSAPrivateKey)key).getPrivateExponent();
            publicKey = false;
        }
        else
            throw new InvalidKeyException("Not an RSA key.");

        encrypt = (opmode == Cipher.ENCRYPT_MODE);
        buffer.reset();
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params != null)
            throw new InvalidAlgorithmParameterException("No parameters are supported.");
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params != null)
            throw new InvalidAlgorithmParameterException("No parameters are supported.");
        engineInit(opmode, key, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Nothing is output before doFinal, which is why these calls return an empty array and a
        // count of 0.
        buffer.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        if (input != null)
            buffer.write(input, inputOffset, inputLen);
        byte[] data = buffer.toByteArray();
        // The buffer is reset before padding, so even if an exception is thrown the instance
        // starts empty for the next message.
        buffer.reset();

        // Example: a 2048-bit modulus gives k = 256, so the padded block is 255 bytes and stays
        // below the modulus as an integer.
        int k = (modulus.bitLength() + 7) / 8;
        if (encrypt)
        {
            int type = blockType;
            if (type == -1)
                type = publicKey ? 2 : 1;
            byte[] block = RSAEncoder.encodeByBlockType(data, k - 1, 0, data.length, type, emptyLabel);
            // The result is padded on the left to k bytes, so the ciphertext always has the
            // modulus length even when its top bytes are zero.
            return toOctets(new BigInteger(1, block).modPow(exponent, modulus), k);
        }

        if (data.length > k)
            throw new IllegalBlockSizeException("Data must not be longer than " + k + " bytes.");
        BigInteger c = new BigInteger(1, data);
        // A value at or above the modulus would wrap around in modPow and cannot be a ciphertext.
        if (c.compareTo(modulus) >= 0)
            throw new BadPaddingException("Data is not smaller than the modulus.");
        BigInteger m = c.modPow(exponent, modulus);
        // the block starts at the block type; the byte before it must be zero
        if (m.bitLength() > (k - 1) * 8)
            throw new BadPaddingException("Decoding error.");
        // blockType is passed unchanged, so under ECB or NONE the decoder receives -1.
        return RSAEncoder.decodeByBlockType(toOctets(m, k - 1), blockType, emptyLabel);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        // The size check runs after decryption, so a buffer that is too short still uses up the
        // buffered input.
        if (output.length - outputOffset < result.length)
            throw new ShortBufferException("Output buffer too short.");
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    // The number as an octet string of the given length, zeros on the left.
    private static byte[] toOctets(BigInteger n, int length)
    {
        // toByteArray is two's complement and may add a leading zero sign byte: 128 magnitude
        // bytes with the top bit set come back as 129. The first branch drops that extra byte by
        // keeping the last length bytes. A shorter result is placed on the right, behind zeros.
        byte[] bytes = n.toByteArray();
        byte[] ret = new byte[length];
        if (bytes.length > length)
            System.arraycopy(bytes, bytes.length - length, ret, 0, length);
        else
            System.arraycopy(bytes, 0, ret, length - bytes.length, bytes.length);
        return ret;
    }
}
