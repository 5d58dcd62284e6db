package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * Static PKCS#1 padding helpers. Block types 0, 1 and 2 are the v1.5 formats and type 3 is OAEP
 * over SHA. Blocks are handled without the leading 00 byte: encoders return `size` bytes starting
 * at the block type byte, and decoders expect the first byte to be that type byte.
 */
public class RSAEncoder
{
    private static byte[] type2Header;
    private static byte[] type1Header;

    // A single zero byte.
    private static byte[] zeroByte;

    /**
     * Output length of SHA. Every OAEP size below is derived from it, so it must change together
     * with the digest requested in oaepEncode and oaepDecode.
     */
    private static int hashLength = 20; // is SHA


    static
    {
        zeroByte = new byte[1];
        zeroByte[0] = 0;
        type1Header = new byte [1];
        type1Header[0] = 1;
        type2Header = new byte[1];
        type2Header[0] = 2;
    }

    // XORs 2 blocks
    private static byte[] xorBlocks(byte[] data1, byte[] data2)
    {
        byte[] ret = new byte[data1.length];
        iaik.utils.CryptoUtils.xorBlock(data1, data2, ret);
        return ret;
    }


    // Encodes the data according to an EME block format.
    static synchronized byte[] encodeByBlockType(byte[] message, int size,
        int offset, int length, int blockType, byte[] labelHash)
        throws BadPaddingException
    {

        // Runs before any padding work, so a disallowed state stops the call without consuming
        // randomness.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (blockType == 0)
        {
            return padType0(message, size, offset, length);
        }
        else if (blockType == 1)
        {
            return padType1(message, size, offset, length);
        }
        else if (blockType == 2)
        {
            return padType2(message, size, offset, length);
        }
        else if (blockType == 3)
        {
            return oaepEncode(message, labelHash, size, offset, length);
        }
        else
          throw new BadPaddingException("Unknown blocktype !");
    }

    /**
     * Decodes a block without its leading 00 byte. A blockType of -1 tries OAEP first and, if that
     * throws, uses the first byte of the block as the block type.
     */
    static synchronized byte[] decodeByBlockType(byte[] message, int blockType, byte[] labelHash)
        throws BadPaddingException
    {

        SecurityEngine.assertCryptoOperationsAllowed();

        if (blockType == -1)
        {
            try{
                return oaepDecode(message, labelHash);
            }catch(Exception e)
            {
                // Error decoding in OAEP mode, so fall back to
                // the block type given by the first byte
                blockType = message[0];
            }
        }

        if (blockType == 0)
        {
            return unpadType0(message);
        }
        else if (blockType == 1)
        {
            return unpadType1(message);
        }
        else if (blockType == 2)
        {
            return unpadType2(message);
        }
        else if (blockType == 3)
        {
            return oaepDecode(message, labelHash);
        }
        else
          throw new BadPaddingException("Unknown blocktype !");
    }


//--------------------------------
// Pad and unpad operations, PKCS#1 standard
//-------------------------------
    // EME-PKCS-V1_5 ENCODE steps.
    // EB = 00 || BT || PS || 00 || D.
    private static byte[] padType2(byte[] message, int size, int offset, int length)
        throws BadPaddingException
    {
        // eme-pkcs1-v1_5ENCODE #1
        if(length > size-10)
          throw new BadPaddingException("Message too long");

        // eme-pkcs1-v1_5ENCODE #2 PS
        SecureRandom rsecrand = SecRandom.getDefault();

        byte[] randomBytes = new byte[5];
        rsecrand.nextBytes(randomBytes);

        // Reused as a one-byte buffer so each PS byte can be drawn and checked on its own.
        randomBytes = new byte[1];

        // The length check above guarantees that PS is at least 8 bytes (size - length - 2 >= 8).
        byte[] ps = new byte[size-length-2];

        // eme-pkcs1-v1_5 #3 Output EB
        // now numbers of only non zeros
        for(int i=0; i<size-length-2; i++)
        {
            // A zero byte is redrawn. A zero inside PS would be read by unpadType2 as the
            // separator and cut the message short.
            do
            {
                rsecrand.nextBytes(randomBytes);
            }
            while(iaik.utils.CryptoUtils.equalsBlock(randomBytes, zeroByte));
            ps[i] = randomBytes[0];
        }

        byte[] encodedKeyBytes = new byte[size];

        System.arraycopy(type2Header, 0, encodedKeyBytes, 0, 1);
        System.arraycopy(ps, 0, encodedKeyBytes, 1, ps.length);
        System.arraycopy(zeroByte, 0 , encodedKeyBytes, 1+ps.length, 1);
        System.arraycopy(message, offset, encodedKeyBytes, 2+ps.length, length);

        // eme-pkcs1-v1_5ENCODE #3 EB==K
        return encodedKeyBytes;
    }

    // EB = 00 || BT || PS || 00 || D.
    private static byte[] padType1(byte[] message, int size, int offset, int length)
       throws BadPaddingException
    {
        // eme-pkcs1-v1_5ENCODE #1
        if(length > size-10)
          throw new BadPaddingException("Message too long");

        // eme-pkcs1-v1_5ENCODE #2 PS
        byte[] ps = new byte[size-length-2];

        // eme-pkcs1-v1_5.ENCODE #3 Padding string
        // only 0xFF
        for(int i=0; i<ps.length; i++)
            ps[i] = (byte)0xFF;

        // eme-pkcs1-v1_5ENCODE #4, generate E_BlockType=0x01
        byte[] encodedKeyBytes = new byte[size];

        // Same layout as type 2, except that PS is all 0xFF. This makes the block deterministic,
        // and unpadType1 rejects any other filler byte.
        System.arraycopy(type1Header, 0, encodedKeyBytes, 0, 1);
        System.arraycopy(ps, 0, encodedKeyBytes, 1, ps.length);
        System.arraycopy(zeroByte, 0 , encodedKeyBytes, 1+ps.length, 1);
        System.arraycopy(message, offset, encodedKeyBytes, 2+ps.length, length);

        // eme-pkcs1-v1_5ENCODE #5, EB==K
        return encodedKeyBytes;
    }

    // EB = 00 || M.
    private static byte[] padType0(byte[] message, int size, int offset, int length)
        throws BadPaddingException
    {
        // eme-pkcs1-v1_5.ENCODE #1
        if(length > size-2)
          throw new BadPaddingException("Message too long");

        // eme-pkcs1-v1_5.ENCODE #4
        if(message[offset] == 0)
          throw new BadPaddingException("First block of Message must be zero, if blocktype 0 is chosen.");
        // The message is right-aligned in the block. For example, size 128 and length 100 copies
        // the data into indices 28..127 and leaves 0..27 as zero.
        byte[] encodedKeyBytes = new byte[size];

        //#3 try to pad at the beginning, setting
        // first byte to zero is not necessary, because
        // default for bytearray is zero
        System.arraycopy(message, offset, encodedKeyBytes, size-length, length);

        // eme-pkcs1-v1_5.ENCODE : #5 EB==K
        return encodedKeyBytes;
    }

    // EME-PKCS-V1_5 DECODE operation.
    private static byte[] unpadType2(byte[] message)
        throws BadPaddingException
    {
        int i;
        // eme-pkcs1-v1_5 #1
        if(message.length < 10)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1.5.DECODE #2
        // EB = 00 || BT || PS || 00 || M
        // check equality of first byte and BT
        if(message[0] != 0x02)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1.5.DECODE #3 to find first zero byte after PS
        // do not use #1 (i<message.length), because there must
        // be at least one byte after zeroByte
        // search for a zeroByte
        int messageStart = -1;
        // The last index is excluded, so a separator in the final byte is not found, and at least
        // one data byte always follows the separator.
        for(i=1; i<message.length-1; i++)
        {
            if(message[i] == 0x00)
            {
                messageStart = i+1;
                break;
            }
        }

        // eme-pkcs1-v1_5.5 Error
        if(messageStart < 10)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1_5.5 otherwise output M
        byte[] unpaddedMessage = new byte[message.length-messageStart];
        System.arraycopy(message, messageStart, unpaddedMessage, 0, message.length-messageStart);

        // eme-pkcs1-v1_5 #6
        return unpaddedMessage;
    }


    // EB = 00 || BT || PS || 00 || M
    private static byte[] unpadType1(byte[] message)
        throws BadPaddingException
    {
        int i;

        // eme-pkcs1-v1_5 #1
        if(message.length < 10)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1_5.5 #2
        // EB = 00 || BT || PS || 00 || M
        // check equality of first byte and BT

        if(message[0] != 0x01)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1_5.5 #3  to find first zero byte after PS
        // do not use #1 (i<message.length), because there must
        // be at least one byte after zeroByte
        // search for a zeroByte

        int messageStart = -1;
        // Every byte before the first 00 must be 0xFF, so a single stray byte rejects the block.
        for(i=1; i<message.length-1; i++)
        {
            if(message[i] == 0x00)
            {
                messageStart = i+1;
                break;
            }

            // check for every other byte to be set 0xFF (BT == 0x01)
            if(message[i] != (byte)0xFF)
              throw new BadPaddingException("Decoding error FF.");
        }

        // eme-pkcs1-v1_5.5 Error
        if(messageStart < 10)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1_5.5 otherwise output M
        byte[] unpaddedMessage = new byte[message.length-messageStart];
        System.arraycopy(message, messageStart, unpaddedMessage, 0, message.length-messageStart);

        // eme-pkcs1-v1_5 #6
        return unpaddedMessage;
    }

    // EB = 00 || M.
    private static byte[] unpadType0(byte[] message)
        throws BadPaddingException
    {
        // eme-pkcs1-v1_5.5 #1
        if(message.length < 2)
          throw new BadPaddingException("Decoding error.");

        // eme-pkcs1-v1_5.5 #2
        // check that the first byte is zero
        if(message[0] != 0x00)
          throw new BadPaddingException("Decoding error.");


        // skip the zeros
        int messageStart = 0;
        // Every leading zero is stripped. Data that itself begins with 00 bytes therefore comes
        // back shorter, and an all-zero block is rejected.
        while(messageStart < message.length && message[messageStart] == 0x00)
          messageStart++;
        if(messageStart == message.length)
          throw new BadPaddingException("Decoding error.");

        // remove M from EB
        byte[] unpaddedMessage = new byte[message.length-messageStart];
        System.arraycopy(message, messageStart, unpaddedMessage, 0, message.length-messageStart);

        // return D
        return unpaddedMessage;
    }

//------------------------
// OAEP padding, PKCS#1 v2.1 padding operations
//---------------------------

   // Mask Generation Function
    private static byte[] mgf1(byte[] mgfSeedChars, int maskLen, MessageDigest sha)
        throws BadPaddingException
    {
       // MGF1 step 1 format the octet string length required
       int x = maskLen / hashLength;
       // Rounds up to whole digest blocks. For example, maskLen 107 needs 6 blocks (120 bytes),
       // which are then cut back to 107.
       if(maskLen % hashLength != 0)
          x++;

       // MGF1 step 2
       byte[] tmpBuffer = new byte[hashLength * x];


       // Seed followed by a 4-byte counter slot. Each pass overwrites only the last 4 bytes.
       byte[] buf = new byte[mgfSeedChars.length + 4];

       System.arraycopy(mgfSeedChars, 0, buf, 0, mgfSeedChars.length);

       byte[] cAsBytes;
       for(int counter = 0; counter < x ; counter++)
       {
             // The counter is encoded big-endian in 4 bytes: 0, 1, 2 and so on.
             cAsBytes = intToOctets(counter, 4);
             System.arraycopy(cAsBytes, 0, buf, mgfSeedChars.length, 4);
             // Clears any state the digest still holds before each block.
             sha.reset();

            cAsBytes = new byte[hashLength];
            cAsBytes = sha.digest(buf);

            // MGF1 STEP 3
            System.arraycopy(cAsBytes, 0, tmpBuffer, counter * hashLength, hashLength);
       }

       // MGF1 STEP 4
        byte[] ret = new byte[maskLen];
        System.arraycopy(tmpBuffer, 0, ret, 0, maskLen);
        return ret;
     }

     private static byte[] maskGenerate(byte[] mgfSeedChars, int maskLen, MessageDigest digest)
        throws BadPaddingException
     {
        return mgf1(mgfSeedChars, maskLen, digest);
     }


    // Converts an int to a byte array with length l,
    // (highest valued digits first)
    private static byte[] intToOctets(int n, int l)
    {
        byte[] ret = new byte[l];
        int currentIndex = l;
        while(n > 0 && currentIndex > 0)
        {
            // Copy bytes from lower to higher
            currentIndex--;
            int rem = n % 256;
            n = n / 256;
            ret[currentIndex] = (byte)rem;
        }

        return ret;
    }


    // EME-OAEP ENCODE operation.
    private static byte[] oaepEncode(byte[] message, byte[] labelHash,
        int k, int offset, int mLen)
        throws BadPaddingException
    {

        java.security.MessageDigest sha = null;
        try
        {
            // A failure to obtain the digest is reported as BadPaddingException, so callers see a
            // single exception type.
            sha = java.security.MessageDigest.getInstance("SHA", "Entrust");
        }
        catch (Exception e)
        {
            throw new BadPaddingException("Can't initialize SHA. "+e.getMessage());
        }

        // eme-oaep encode #1
        if(mLen > k - 2 * hashLength - 1)
          throw new BadPaddingException("Message too long");


        // eme-oaep encode #2 PS --> L
        byte[] ps = new byte[k - mLen - 2 * hashLength - 1];

        for(int i=0; i<k - mLen - 2 * hashLength - 1; i++)
        {
            ps[i] = 0x00;
        }

        // eme-oaep encode #3 compute Label Hash=lHash
        sha.reset();

        // The labelHash argument is digested again here. oaepDecode does the same, so both sides
        // must pass identical bytes.
        byte[] lHash = sha.digest(labelHash);

        // eme-oaep encode #4  DB = lHash || PS || 01 || M
        //----------------
        byte[] db = new byte[lHash.length + ps.length + 1 + mLen];
        System.arraycopy(lHash, 0, db, 0, lHash.length);
        System.arraycopy(ps, 0, db, lHash.length, ps.length);
        System.arraycopy(type1Header, 0, db, lHash.length + ps.length,
                                                        type1Header.length);
        System.arraycopy(message, offset, db,
                 (lHash.length + ps.length + type1Header.length), mLen);

        // eme-oaep encode #5
        SecureRandom rsecrand = SecRandom.getDefault();

        byte[] randomBytes = new byte[5];
        rsecrand.nextBytes(randomBytes);

        // The 20-byte seed. It is both the MGF input for dbMask and, once masked, the first 20
        // bytes of the output.
        randomBytes = new byte[hashLength];
        rsecrand.nextBytes(randomBytes);

        // eme-oaep encode #6
        //
        byte[] dbMask = maskGenerate(randomBytes, k-hashLength, sha);

        // eme-oaep encode #7 compute maskedDB
        byte[] maskedDb = xorBlocks(db, dbMask);

        // eme-oaep encode #8
        byte[] seedMask = maskGenerate(maskedDb, hashLength, sha);

        // eme-oaep encode #9 maskedSeed
        byte[] maskedSeed = xorBlocks(randomBytes, seedMask);

        // eme-oaep encode #10 EM = maskedSeed || maskedDB
        byte[] em = new byte[maskedSeed.length + maskedDb.length];

        System.arraycopy(maskedSeed, 0, em, 0, maskedSeed.length);
        System.arraycopy(maskedDb, 0, em, maskedSeed.length, maskedDb.length);
        return em;
     }

    // EME-OAEP DECODE operation.
    private static byte[] oaepDecode(byte[] message, byte[] labelHash)
        throws BadPaddingException
    {
        int i;

        java.security.MessageDigest sha = null;
        try
        {
            sha = java.security.MessageDigest.getInstance("SHA", "Entrust");
        }
        catch (Exception e)
        {
            throw new BadPaddingException("Can't initialize SHA. "+e.getMessage());
        }

        // eme-oaep decode #1
        if(message.length < 2 * hashLength + 1)
          throw new BadPaddingException("Decoding error.");

        byte[] maskedSeed = new byte[hashLength];
        System.arraycopy(message, 0, maskedSeed, 0, hashLength);

        byte[] maskedDB = new byte[message.length - hashLength];
        System.arraycopy(message, hashLength, maskedDB, 0, message.length-hashLength);

        // eme-oaep decode #3 Seed Mask
        byte[] seedMask = maskGenerate(maskedDB, hashLength, sha);

        // eme-oaep decode #4 seed
        byte[] seed = xorBlocks(maskedSeed, seedMask);

        // eme-oaep decode #5 database mask
        byte[] dbMask = maskGenerate(seed, message.length-hashLength, sha);

        // eme-oaep decode #6 DB = lHash || PS || 01 || M
        byte[] db = xorBlocks(maskedDB, dbMask);

        // eme-oaep decode #2
        sha.reset();
        byte[] lh = sha.digest(labelHash);

        byte[] lhash = new byte[hashLength];
        System.arraycopy(db, 0, lhash, 0, hashLength);
        // The label digest is compared before the 0x01 separator is searched for.
        if (!iaik.utils.CryptoUtils.equalsBlock(lh, lhash))
           throw new BadPaddingException("Decoding error.");

       // eme-oaep decode #6  find 0x01 after PS
        int messageStart = -1;
        // start after Lhash

        for(i=hashLength; i<db.length-1; i++)
        {
            if(db[i] == (byte)0x01)
            {
                messageStart = i+1;
                break;
            }
        }

        if(messageStart == -1)
           throw new BadPaddingException("Decoding error.");

        byte[] unpaddedMessage = new byte[db.length - messageStart];
        System.arraycopy(db, messageStart, unpaddedMessage, 0, db.length - messageStart);

        return unpaddedMessage;
    }

}
