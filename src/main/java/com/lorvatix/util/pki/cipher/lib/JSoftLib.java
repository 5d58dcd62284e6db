/*
 * Provides a software implementation of the Session operations on the JCA with the provider named
 * by PROVIDER: digests, HMACs, signatures, symmetric, asymmetric and password-based ciphers, and
 * key and random generation. Most public operations first check the mechanism type against a
 * fixed, case-sensitive list, then run the JCA calls inside a try block that rethrows any failure
 * as a PKIException carrying an operation-specific code. The byte-array and InputStream overloads
 * mirror each other. Both encrypt paths and both decrypt paths run through a doCipher overload,
 * which diverts PKCS#1 RSA with a modulus over 2048 bits to doCipher_RSA_ext. Keys cross the
 * interface as JKey objects holding a type string and encoded bytes, and Parser turns them back
 * into JCA keys.
 */
package com.lorvatix.util.pki.cipher.lib;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.Parser;
import com.lorvatix.util.pki.cipher.JCrypto;
import com.lorvatix.util.pki.cipher.JKey;
import com.lorvatix.util.pki.cipher.JKeyPair;
import com.lorvatix.util.pki.cipher.Mechanism;
import com.lorvatix.util.pki.cipher.Session;
import com.lorvatix.util.pki.cipher.param.CBCParam;
import com.lorvatix.util.pki.cipher.param.PBEParam;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * Has no instance fields; every call creates its own MessageDigest, Mac, Signature, Cipher or
 * generator, so no state carries over between calls.
 */
public class JSoftLib implements Session {

    /**
     * Every getInstance call below names this provider, so it must be registered with the JCA
     * before use; if it is missing, getInstance throws and the caller sees a PKIException.
     */
    public static final String PROVIDER = "BC";

    /**
     * Computes the digest of the input data
     *
     * @param mechanism  Digest algorithm.
     * @param sourceData Data to be digested.
     * @return digest data
     * @throws PKIException
     */
    public byte[] digest(Mechanism mechanism, byte[] sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // The comparison uses equals, so it is case-sensitive: "sha1" or "SHA-1" is rejected here
        // with the unsupported-type message, before any provider lookup.
        if (!(mType.equals("MD2") || mType.equals("MD5") || mType
                .equals("SHA1"))) {
            throw new PKIException("850202", "文摘操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            // The validated name goes straight to the provider, so each accepted name must also be
            // an algorithm name the provider knows, or the lookup fails inside the try block.
            MessageDigest m = MessageDigest.getInstance(mType, PROVIDER);
            m.update(sourceData);
            byte[] digest = m.digest();
            return digest;
        } catch (Exception ex) {
            throw new PKIException("850202", "文摘操作失败", ex);
        }

    }

    /**
     * Generate MAC of the input data by given key
     *
     * @param mechanism  MAC algorithm.
     * @param key        The MAC key data used in MAC operation.
     * @param sourceData Input data.
     * @return mac data.
     * @throws PKIException
     */
    public byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // Same whitelist as in verifyMac and the stream overloads; the accepted names are passed
        // unchanged to Mac.getInstance.
        if (!(mType.equals("HMac-MD2") || mType.equals("HMac-MD5") || mType
                .equals("HMac-SHA1"))) {
            throw new PKIException("850203", "MAC操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        byte[] macData = null;
        try {
            Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
            // Parser.convertSecretKey turns the JKey into the SecretKey that init needs; a key it
            // cannot convert, or one the Mac rejects, ends in the catch block as code 850203.
            mac.init(Parser.convertSecretKey(key));
            mac.update(sourceData);
            macData = mac.doFinal();
        } catch (Exception ex) {
            throw new PKIException("850203", "MAC操作失败", ex);
        }
        return macData;
    }

    /**
     * Verify MAC
     *
     * @param mechanism  MAC algorithm.
     * @param key        The MAC key data used in MAC operation.
     * @param sourceData
     * @param macData
     * @return true if verify success,or return false
     * @throws PKIException
     */
    public boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData,
                             byte[] macData) throws PKIException {
        String mType = mechanism.getMechanismType();
        // The mechanism is checked here and again inside mac, so an unsupported type fails here
        // with code 850204 before mac runs.
        if (!(mType.equals("HMac-MD2") || mType.equals("HMac-MD5") || mType
                .equals("HMac-SHA1"))) {
            throw new PKIException("850204", "验证MAC操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            // The MAC is recomputed and compared with Parser.isEqualArray. A PKIException thrown
            // by mac, code 850203, is caught below and rewrapped under code 850204, so callers see
            // only the verify code.
            byte[] tmp = mac(mechanism, key, sourceData);
            return Parser.isEqualArray(tmp, macData);
        } catch (Exception ex) {
            throw new PKIException("850204", "验证MAC操作失败", ex);
        }

    }

    /**
     * Use private key to  calculate the signature of the digest of the given data.
     *
     * @param mechanism  signature algorithm.
     * @param prvKey     private key used in signature operation.
     * @param sourceData info to be signed.
     * @return signature blob data
     * @throws PKIException
     */
    public byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // Five signature mechanisms are allowed, covering RSA with three digests, DSA and ECDSA;
        // the key in prvKey must match the chosen family, or initSign fails and is reported as
        // 850205.
        if (!(mType.equals("MD2withRSAEncryption")
                || mType.equals("MD5withRSAEncryption")
                || mType.equals("SHA1withRSAEncryption")
                || mType.equals("SHA1withDSA") || mType
                .equals("SHA1withECDSA"))) {
            throw new PKIException("850205", "签名操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        byte[] signData = null;
        try {
            // The JCA Signature object digests and signs in one pass, so sourceData is the raw
            // message, not a digest made in advance.
            Signature signature = Signature
                    .getInstance(mType, PROVIDER);
            signature.initSign(Parser
                    .convertPrivateKey(prvKey));
            signature.update(sourceData);
            signData = signature.sign();
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败", ex);
        }
        return signData;
    }

    /**
     * Verify the signature of the given data using public key.
     *
     * @param mechanism  signature algorithm.
     * @param pubKey     public key used in verification operation.
     * @param sourceData information signed originally.
     * @param signData   signature
     * @return true if verify success,or return false
     * @throws PKIException
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              byte[] sourceData, byte[] signData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("MD2withRSAEncryption")
                || mType.equals("MD5withRSAEncryption")
                || mType.equals("SHA1withRSAEncryption")
                || mType.equals("SHA1withDSA") || mType
                .equals("SHA1withECDSA"))) {
            throw new PKIException("850206", "验证签名操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            Signature signature = Signature.getInstance(mechanism
                    .getMechanismType(), PROVIDER);
            // A public key that Parser cannot convert, or one that does not match the algorithm,
            // raises an exception in initVerify, and that becomes a PKIException rather than a
            // false result.
            signature.initVerify(Parser.convertPublicKey(pubKey));
            signature.update(sourceData);
            // Returns false for a well-formed signature that does not match; a signature the
            // provider cannot parse may throw instead, and that becomes code 850206.
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException("850206", "验证签名操作失败", ex);
        }
    }

    /**
     * Excute the encryption of the given data using given keys.
     *
     * @param mechanism  encryption algorithm.
     * @param enKey      key used in encrypt operation.
     * @param sourceData data to be encrypted.
     * @return encrypted data
     * @throws PKIException
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData)
            throws PKIException {
        try {
            // Every exception from doCipher, including its own PKIExceptions for a missing PBE or
            // CBC parameter, is rewrapped with code 850200.
            return doCipher(mechanism, enKey, true, sourceData);
        } catch (Exception ex) {
            throw new PKIException("850200", "加密操作失败", ex);
        }
    }

    /**
     * Excute the decryption of the given data using given keys.
     *
     * @param mechanism     decryption algorithm.
     * @param deKey         key used in decryption operation.
     * @param encryptedData data to be decrypted.
     * @return decrypted data,if some error occured in the process of decryption , then raise exception PKIException.
     * @throws PKIException
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData)
            throws PKIException {
        try {
            // Same as encrypt with isEncrypt false, but failures, including bad padding on wrong
            // keys or damaged data, are reported under code 850201.
            return doCipher(mechanism, deKey, false, encryptedData);
        } catch (Exception ex) {
            throw new PKIException("850201", "解密操作失败", ex);
        }
    }

    /**
     * Use symmetric cipher algorithm to generate a secret key whose length is keyLength.
     *
     * @param mechanism symmetric cipher algorithm.
     * @param keyLength the length of secret key to be generated.
     * @return secret key generated with given algorithm and given length
     * @throws PKIException
     */
    public JKey generateKey(Mechanism mechanism, int keyLength)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // Only these seven algorithm names are accepted; the error code 850200 is shared with
        // encrypt, so the message text is what tells the two failures apart.
        if (!(mType.equals("DES") || mType.equals("DESede") || mType
                .equals("RC2") || mType.equals("RC4") || mType.equals("CAST5")
                || mType.equals("IDEA") || mType.equals("AES"))) {
            throw new PKIException("850200", "产生对称密钥操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance(
                    mechanism.getMechanismType(), PROVIDER);
            // KeyGenerator.init takes the size in bits, so AES with keyLength 128 gives 16 key
            // bytes; a size the algorithm does not allow, such as 100 for AES, throws and is
            // wrapped.
            keyGen.init(keyLength);
            SecretKey key = keyGen.generateKey();
            // The JKey type is the generator's algorithm name, such as "AES", and doCipher later
            // hands this key to Parser.convertKey for the cipher.
            return new JKey(key.getAlgorithm(), key.getEncoded());
        } catch (Exception ex) {
            throw new PKIException("850200", "产生对称密钥操作失败", ex);
        }
    }

    /**
     * Use asymmetric cipher algorithm to generate a RSA,DSA or ECIES keypair of given length.
     *
     * @param mechanism asymmetric cipher algorithm.
     * @param keyLength the length of secret key to be generated.
     * @return JKeyPair RSA,DSA or ECIES keypair.
     * @throws PKIException
     */
    public JKeyPair generateKeyPair(Mechanism mechanism, int keyLength)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("RSA") || mType.equals("DSA") || mType
                .equals("ECIES"))) {
            throw new PKIException("850201", "产生非对称密钥对失败"
                    + " 本操作不支持此种机制类型 " + mType);
        }
        KeyPair keyPair = null;
        PublicKey pubKey = null;
        PrivateKey prvKey = null;
        JKey jPubKey = null;
        JKey jPrvKey = null;
        try {
            java.security.KeyPairGenerator keyPairGen = KeyPairGenerator
                    .getInstance(mType, PROVIDER);
            // Each call seeds a fresh SecureRandom; keyLength is the key size in bits, such as
            // 2048 for RSA, and the provider rejects sizes it does not support.
            keyPairGen.initialize(keyLength, new SecureRandom());
            keyPair = keyPairGen.generateKeyPair();
            pubKey = keyPair.getPublic();
            prvKey = keyPair.getPrivate();
            byte[] pubKeyEncoded = pubKey.getEncoded();
            byte[] prvKeyEncoded = prvKey.getEncoded();
            // The type strings set here, such as "RSA_Public" and "RSA_Private", are the exact
            // values doCipher tests to measure the RSA modulus, so they must stay in step.
            if (mechanism.getMechanismType().equals("RSA")) {
                jPubKey = new JKey("RSA_Public", pubKeyEncoded);
                jPrvKey = new JKey("RSA_Private", prvKeyEncoded);
            } else if (mechanism.getMechanismType().equals("DSA")) {
                jPubKey = new JKey("DSA_Public", pubKeyEncoded);
                jPrvKey = new JKey("DSA_Private", prvKeyEncoded);
            } else {
                jPubKey = new JKey("ECIES_Public", pubKeyEncoded);
                jPrvKey = new JKey("ECIES_Private", prvKeyEncoded);
            }
            return new JKeyPair(jPubKey, jPrvKey);
        } catch (Exception ex) {
            throw new PKIException("850201", "产生非对称密钥对失败", ex);
        }
    }

    /**
     * Not supported by this library; always throws UnsupportedOperationException.
     *
     * @param mechanism asymmetric cipher algorithm.
     * @throws PKIException
     */
    public boolean destroyKeyPair(Mechanism mechanism) throws PKIException {
        // Throws the unchecked UnsupportedOperationException instead of PKIException, so a catch
        // for PKIException alone does not stop it.
        throw new UnsupportedOperationException("Method destroyKeyPair() not yet implemented in JSOFT_LIB.");
    }

    /**
     * Generate a key object based on pbe algorithm and a password.
     *
     * @param mechanism pbe algorithm
     * @param password  password corresponding to the key object
     * @return key object generated,if error occured in key generation,raise PKIException
     */
    public JKey generatePBEKey(Mechanism mechanism, char[] password)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // Eight PBE names are accepted, again by case-sensitive equals;
        // "PBEWITHSHAAND3-KEYTRIPLEDES-CBC" must be written in upper case while "PBEWithMD5AndDES"
        // is mixed case.
        if (!(mType.equals("PBEWithMD5AndDES")
                || mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")
                || mType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")
                || mType.equals("PBEWITHSHAAND40BITRC4")
                || mType.equals("PBEWITHSHAAND128BITRC4")
                || mType.equals("PBEWithMD5AndRC2") || mType
                .equals("PBEWithSHA1AndRC2") || mType.equals("PBEWithSHA1AndDES"))) {
            throw new PKIException("850202", "产生PBE密钥失败"
                    + " 本操作不支持此种机制类型 " + mType);
        }
        try {
            // String.getBytes with no argument uses the platform default charset, so "12345678"
            // gives 8 bytes, but non-ASCII passwords may give different bytes on hosts with a
            // different default charset.
            byte[] keyData = (new String(password)).getBytes();
            // Each branch stores the key bytes under a type string equal to mType, and the earlier
            // check limits mType to these eight names, so the final else can only be
            // "PBEWithSHA1AndDES".
            if (mType.equals("PBEWithMD5AndDES")) {
                return new JKey("PBEWithMD5AndDES", keyData);
            } else if (mType.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC")) {
                return new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", keyData);
            } else if (mType.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC")) {
                return new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", keyData);
            } else if (mType.equals("PBEWITHSHAAND40BITRC4")) {
                return new JKey("PBEWITHSHAAND40BITRC4", keyData);
            } else if (mType.equals("PBEWITHSHAAND128BITRC4")) {
                return new JKey("PBEWITHSHAAND128BITRC4", keyData);
            } else if (mType.equals("PBEWithMD5AndRC2")) {
                return new JKey("PBEWithMD5AndRC2", keyData);
            } else if (mType.equals("PBEWithSHA1AndRC2")) {
                return new JKey("PBEWithSHA1AndRC2", keyData);
            } else {
                return new JKey("PBEWithSHA1AndDES", keyData);
            }

        } catch (Exception ex) {
            throw new PKIException("850202", "产生PBE密钥失败", ex);
        }
    }

    /**
     * Generate a certain length of random data.
     *
     * @param mechanism mechanism of random number generation, must be "Random".
     * @param length    Length of the random data in byte.
     * @return random data generated
     */
    public byte[] generateRandom(Mechanism mechanism, int length)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        // Only the exact string "Random" passes; this check sits outside any try block, like the
        // code after it.
        if (!(mechanism.getMechanismType().equals("Random"))) {
            throw new PKIException("850203", "产生随机数失败"
                    + " 本操作不支持此种机制类型 " + mType);
        }
        SecureRandom sRandom = new SecureRandom();
        // No try block wraps this part, so a negative length throws NegativeArraySizeException
        // directly; a zero length returns an empty array.
        byte[] data = new byte[length];
        sRandom.nextBytes(data);
        return data;
    }

    /**
     * Carries out the byte-array encrypt and decrypt; salt and iteration count, or the IV, come
     * from mechanism.getParam, never from the key.
     */
    private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt,
                            byte[] data) throws Exception {
        String mType = mechanism.getMechanismType();
        int rsaKeyLen = -1;
        // The RSA check ignores case, but the key type must be exactly "RSA_Public" or
        // "RSA_Private"; any other key type leaves rsaKeyLen at -1, so the cipher goes to the JCE
        // path below.
        if (mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
            if (jkey.getKeyType().equals("RSA_Public")) {
                RSAPublicKey pubKey = (RSAPublicKey) Parser
                        .convertPublicKey(jkey);
                // bitLength gives the modulus size, such as 4096 for a 4096-bit key, which exceeds
                // 2048 and takes the branch below, while a 2048-bit key stays on the Cipher path.
                rsaKeyLen = pubKey.getModulus().bitLength();
            } else if (jkey.getKeyType().equals("RSA_Private")) {
                RSAPrivateKey prvKey = (RSAPrivateKey) Parser
                        .convertPrivateKey(jkey);
                rsaKeyLen = prvKey.getModulus().bitLength();
            }
            // keys longer than 2048 bits go through the lightweight PKCS#1 RSA engine
            if (rsaKeyLen > 2048) {
                // The whole input is handed over as one block, so it must fit a single PKCS#1 RSA
                // operation.
                return doCipher_RSA_ext(mechanism, jkey, isEncrypt, data);
            }
        }
        // The full transformation string, such as "DES/CBC/PKCS5Padding", is used as is, so mode
        // and padding come only from the mechanism type.
        Cipher cipher = Cipher.getInstance(mType, PROVIDER);
        int cipherMode = 0;
        if (isEncrypt) {
            cipherMode = Cipher.ENCRYPT_MODE;
        } else {
            cipherMode = Cipher.DECRYPT_MODE;
        }
        // The PBE test must come before the CBC test: "PBEWITHSHAAND3-KEYTRIPLEDES-CBC" contains
        // both substrings and needs a salt and iteration count, not an IV.
        if (mType.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null) {
                throw new PKIException("PBE参数为空");
            }
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
                    pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);
        } else if (mType.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null) {
                throw new PKIException("CBC参数为空");
            }
            // The IV length must match the cipher block size, for example 8 bytes for DES or 16
            // for AES, or init throws.
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
        } else {
            // Used for ECB, stream ciphers and RSA; if a CBC mode were reached here without an IV,
            // the provider could pick one that the caller never sees, so CBC types go through the
            // branch above.
            cipher.init(cipherMode, Parser.convertKey(jkey));
        }
        // doFinal handles the whole array at once, including padding, so the output may be longer
        // than the input when encrypting, e.g. 20 bytes with PKCS5 padding become 24 for DES.
        byte[] res = cipher.doFinal(data);
        return res;
    }

    /**
     * This method and the two after it throw the unchecked UnsupportedOperationException for any
     * input.
     */
    public boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId)
            throws PKIException {
        throw new UnsupportedOperationException("Method createCertObject() not yet implemented in JSOFT_LIB.");
    }

    public boolean destroyCertObject(byte[] dn, byte[] keyId)
            throws PKIException {
        throw new UnsupportedOperationException("Method destroyCertObject() not yet implemented in JSOFT_LIB.");
    }

    public byte[] getCertObject(byte[] keyId) throws PKIException {
        throw new UnsupportedOperationException("Method getCertObject() not yet implemented in JSOFT_LIB.");
    }

    /**
     * Runs a round trip through the public API: initialize JCrypto for "JSOFT_LIB", open a
     * session, derive a PBE key, encrypt a sample, write it to a file, then decrypt and print.
     */
    public static void main(String[] args) {
        System.out.println("OK");
        try {
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", null);
            byte[] iv = new byte[16];
            SecureRandom sRandom = new SecureRandom();
            sRandom.nextBytes(iv);
            CBCParam cbcParam = new CBCParam();
            cbcParam.setIv(iv);
            // The session comes from JCrypto, so the calls below run through the Session interface
            // rather than straight on a JSoftLib instance.
            Session session = jcrypto.openSession("JSOFT_LIB");
            Mechanism keyGen = new Mechanism("PBEWithSHA1AndDES");
            Mechanism mechanism = new Mechanism("PBEWithSHA1AndDES",
                    new PBEParam());
            // Key generation uses a Mechanism without a parameter, since generatePBEKey reads only
            // the type; the cipher calls need the PBEParam-carrying mechanism so doCipher passes
            // the PBE branch.
            JKey key = session.generatePBEKey(keyGen, "12345678".toCharArray());

            byte[] src = "CFCA测试".getBytes();
            byte[] enData = session.encrypt(mechanism, key, src);

            // The ciphertext is written as raw bytes, and the printout after it decodes those
            // bytes as text only for display.
            FileOutputStream fos = new FileOutputStream("C://test//test");
            fos.write(enData);
            fos.close();
            System.out.println(new String(enData));
            // Uses the same mechanism object as encryption, so salt and iteration count match and
            // the original bytes come back.
            byte[] deData = session.decrypt(mechanism, key, enData);
            System.out.println(new String(deData));
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Runs RSA with PKCS#1 v1.5 padding through the lightweight engine and does one block only:
     * with a 4096-bit key the block is 512 bytes, so encryption accepts at most 501 input bytes.
     */
    private byte[] doCipher_RSA_ext(Mechanism mechanism, JKey jkey,
                                    boolean isEncrypt, byte[] data) throws Exception {
        AsymmetricBlockCipher eng = new PKCS1Encoding(new RSAEngine());
        RSAKeyParameters keyParams = null;
        // Callers reach this only with "RSA_Public" or "RSA_Private", so every other case is
        // treated as private.
        if (jkey.getKeyType().equals("RSA_Public")) {
            // The cast needs Parser to return the provider's own RSA key classes; any other class
            // throws ClassCastException, which encrypt or decrypt report as PKIException.
            JCERSAPublicKey pubKey = (JCERSAPublicKey) Parser
                    .convertPublicKey(jkey);
            keyParams = new RSAKeyParameters(false, pubKey.getModulus(), pubKey
                    .getPublicExponent());
        } else {
            JCERSAPrivateCrtKey prvKey = (JCERSAPrivateCrtKey) Parser
                    .convertPrivateKey(jkey);
            // The CRT form carries both primes and their exponents, so the engine can use the
            // faster Chinese-remainder private operation.
            keyParams = new RSAPrivateCrtKeyParameters(prvKey.getModulus(),
                    prvKey.getPublicExponent(), prvKey.getPrivateExponent(),
                    prvKey.getPrimeP(), prvKey.getPrimeQ(), prvKey
                    .getPrimeExponentP(), prvKey.getPrimeExponentQ(),
                    prvKey.getCrtCoefficient());
        }
        // The true/false flag chooses encrypt or decrypt; with the public key and false, this
        // recovers data made with the private key, and the reverse holds for the private key.
        eng.init(isEncrypt, keyParams);
        byte[] res = eng.processBlock(data, 0, data.length);
        return res;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1; the stream is closed only after the digest
     * is computed without error.
     */
    public byte[] digest(Mechanism mechanism, InputStream sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("MD2") || mType.equals("MD5") || mType
                .equals("SHA1"))) {
            throw new PKIException("850202", "文摘操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            MessageDigest m = MessageDigest.getInstance(mType, PROVIDER);
            byte[] buffer = new byte[1024];
            int i = 0;
            while ((i = sourceData.read(buffer)) > 0) {
                m.update(buffer, 0, i);
            }
            byte[] digest = m.digest();
            // Closing here passes stream ownership to this method on success; if an exception is
            // thrown first, the stream stays open.
            sourceData.close();
            return digest;
        } catch (Exception ex) {
            throw new PKIException("850202", "文摘操作失败", ex);
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks but does not close it, so the caller still
     * owns the stream afterwards.
     */
    public byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("HMac-MD2") || mType.equals("HMac-MD5") || mType
                .equals("HMac-SHA1"))) {
            throw new PKIException("850203", "MAC操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        byte[] macData = null;
        try {
            Mac mac = Mac.getInstance(mechanism.getMechanismType(), PROVIDER);
            mac.init(Parser.convertSecretKey(key));
            byte[] buffer = new byte[1024];
            int i = 0;
            while ((i = sourceData.read(buffer)) > 0) {
                mac.update(buffer, 0, i);
            }
            macData = mac.doFinal();
        } catch (Exception ex) {
            throw new PKIException("850203", "MAC操作失败", ex);
        }
        return macData;
    }

    /**
     * The stream is read to its end by mac, so it cannot be read again afterwards; failures inside
     * mac come back under code 850204.
     */
    public boolean verifyMac(Mechanism mechanism, JKey key,
                             InputStream sourceData, byte[] macData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("HMac-MD2") || mType.equals("HMac-MD5") || mType
                .equals("HMac-SHA1"))) {
            throw new PKIException("850204", "验证MAC操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            byte[] tmp = mac(mechanism, key, sourceData);
            return Parser.isEqualArray(tmp, macData);
        } catch (Exception ex) {
            throw new PKIException("850204", "验证MAC操作失败", ex);
        }

    }

    /**
     * Reads the whole stream into the signature, then closes it after signing; if signing fails
     * the stream stays open.
     */
    public byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData)
            throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("MD2withRSAEncryption")
                || mType.equals("MD5withRSAEncryption")
                || mType.equals("SHA1withRSAEncryption")
                || mType.equals("SHA1withDSA") || mType
                .equals("SHA1withECDSA"))) {
            throw new PKIException("850205", "签名操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        byte[] signData = null;
        try {
            Signature signature = Signature
                    .getInstance(mType, PROVIDER);
            signature.initSign(Parser
                    .convertPrivateKey(prvKey));
            byte[] buffer = new byte[1024];
            int i = 0;
            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }
            signData = signature.sign();
            sourceData.close();
        } catch (Exception ex) {
            throw new PKIException("850205", "签名操作失败", ex);
        }
        return signData;
    }

    /**
     * The stream is closed after all data is read but before verify, so a false result still
     * leaves it closed.
     */
    public boolean verifySign(Mechanism mechanism, JKey pubKey,
                              InputStream sourceData, byte[] signData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!(mType.equals("MD2withRSAEncryption")
                || mType.equals("MD5withRSAEncryption")
                || mType.equals("SHA1withRSAEncryption")
                || mType.equals("SHA1withDSA") || mType
                .equals("SHA1withECDSA"))) {
            throw new PKIException("850206", "验证签名操作失败" + " 本操作不支持此种机制类型 "
                    + mType);
        }
        try {
            Signature signature = Signature.getInstance(mechanism
                    .getMechanismType(), PROVIDER);
            signature.initVerify(Parser.convertPublicKey(pubKey));
            byte[] buffer = new byte[1024];
            int i = 0;
            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }
            sourceData.close();
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException("850206", "验证签名操作失败", ex);
        }
    }

    /**
     * Same wrapping as the byte-array encrypt; the stream is read to its end and closed by
     * doCipher on success.
     */
    public byte[] encrypt(Mechanism mechanism, JKey enKey,
                          InputStream sourceData) throws PKIException {
        try {
            return doCipher(mechanism, enKey, true, sourceData);
        } catch (Exception ex) {
            throw new PKIException("850200", "加密操作失败", ex);
        }
    }

    /**
     * Decrypts the stream's contents and returns all plaintext at once, so the whole output is
     * held in memory.
     */
    public byte[] decrypt(Mechanism mechanism, JKey deKey,
                          InputStream encryptedData) throws PKIException {
        try {
            return doCipher(mechanism, deKey, false, encryptedData);
        } catch (Exception ex) {
            throw new PKIException("850201", "解密操作失败", ex);
        }
    }

    /**
     * Mirrors the byte-array doCipher, but feeds the stream through Cipher.update in chunks, so
     * only the output, not the input, must fit in memory.
     */
    private byte[] doCipher(Mechanism mechanism, JKey jkey, boolean isEncrypt,
                            InputStream data) throws Exception {
        String mType = mechanism.getMechanismType();
        int rsaKeyLen = -1;
        if (mType.equalsIgnoreCase("RSA/ECB/PKCS1PADDING")) {
            if (jkey.getKeyType().equals("RSA_Public")) {
                RSAPublicKey pubKey = (RSAPublicKey) Parser
                        .convertPublicKey(jkey);
                rsaKeyLen = pubKey.getModulus().bitLength();
            } else if (jkey.getKeyType().equals("RSA_Private")) {
                RSAPrivateKey prvKey = (RSAPrivateKey) Parser
                        .convertPrivateKey(jkey);
                rsaKeyLen = prvKey.getModulus().bitLength();
            }
            // The large-key RSA path needs the input whole, so the stream is buffered fully before
            // the single-block call.
            if (rsaKeyLen > 2048) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int i = 0;
                while ((i = data.read(buffer)) > 0) {
                    bs.write(buffer, 0, i);
                }
                data.close();
                return doCipher_RSA_ext(mechanism, jkey, isEncrypt, bs.toByteArray());
            }
        }
        Cipher cipher = Cipher.getInstance(mType, PROVIDER);
        int cipherMode = 0;
        if (isEncrypt) {
            cipherMode = Cipher.ENCRYPT_MODE;
        } else {
            cipherMode = Cipher.DECRYPT_MODE;
        }
        if (mType.indexOf("PBE") != -1) {
            PBEParam pbeParam = (PBEParam) mechanism.getParam();
            if (pbeParam == null) {
                throw new PKIException("PBE参数为空");
            }
            PBEParameterSpec pbeSpec = new PBEParameterSpec(pbeParam.getSalt(),
                    pbeParam.getIterations());
            cipher.init(cipherMode, Parser.convertKey(jkey), pbeSpec);

        } else if (mType.indexOf("CBC") != -1) {
            CBCParam cbcParam = (CBCParam) mechanism.getParam();
            if (cbcParam == null) {
                throw new PKIException("CBC参数为空");
            }
            IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
            cipher.init(cipherMode, Parser.convertKey(jkey), iv);
        } else {
            cipher.init(cipherMode, Parser.convertKey(jkey));
        }
        // For RSA at 2048 bits or below the provider buffers all update calls and does the work in
        // doFinal, so the input still has to fit one RSA block.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i = 0;
        while ((i = data.read(buffer)) > 0) {
            // update may return null or an empty array while the cipher holds a partial block;
            // with AES-CBC and PKCS5 padding, 20 input bytes give 16 here and 16 more from
            // doFinal.
            byte[] part = cipher.update(buffer, 0, i);
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        // doFinal with no arguments flushes the buffered bytes and adds or checks padding; when
        // decrypting, bad padding is thrown here.
        byte[] last = cipher.doFinal();
        if (last != null) {
            out.write(last, 0, last.length);
        }
        byte[] res = out.toByteArray();
        // The stream is closed only after the ciphertext or plaintext has been built; an exception
        // earlier leaves it open.
        data.close();
        return res;
    }

}
