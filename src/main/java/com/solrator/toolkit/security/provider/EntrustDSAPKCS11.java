/*
 * Signs and verifies with DSA over a SHA-1 digest fed by the update calls. engineInitSign keeps a
 * private key and drops any public key, and engineInitVerify does the reverse. Both init calls
 * reset the digest, so data given before init is discarded. Update, sign, verify and parameter
 * reads first ask SecurityEngine, which throws once the toolkit is in its error state. Sign and
 * verify each take the digest, which also resets it for the next message.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.security.md.SHA;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * DSA with SHA-1 ("Signature.DSA"). The signature is the DER SEQUENCE { r, s }.
 */
public class EntrustDSAPKCS11 extends SignatureSpi {
   static BigInteger zero = BigInteger.valueOf(0L);
   private DSAPrivateKey privateKey;
   private DSAPublicKey publicKey;
   private MessageDigest digest = new SHA();

   // the leftmost min(N, 160) bits of the hash, N being the bit length of q
   private static BigInteger hashValue(byte[] hash, BigInteger q) {
      BigInteger z = new BigInteger(1, hash);
      // With SHA-1's 20-byte hash and a 160-bit q, excess is 160 - 160 = 0 and z is used whole. A
      // 128-bit q would give 32, dropping the low 32 bits. A q over 160 bits gives a negative
      // excess and z is kept as is.
      int excess = hash.length * 8 - q.bitLength();
      return excess > 0 ? z.shiftRight(excess) : z;
   }

   protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      // Sign and verify read p, q and g from getParams, so a key without parameters is refused
      // here rather than failing later.
      if(!(key instanceof DSAPublicKey) || ((DSAPublicKey)key).getParams() == null) {
         throw new InvalidKeyException("Wrong key type.");
      }
      this.publicKey = (DSAPublicKey)key;
      this.privateKey = null;
      this.digest.reset();
   }

   protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      if(!(key instanceof DSAPrivateKey) || ((DSAPrivateKey)key).getParams() == null) {
         throw new InvalidKeyException("Wrong key type.");
      }
      this.privateKey = (DSAPrivateKey)key;
      this.publicKey = null;
      this.digest.reset();
   }

   protected void engineUpdate(byte b) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      this.digest.update(b);
   }

   protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      this.digest.update(data, offset, length);
   }

   protected byte[] engineSign() throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(this.privateKey == null) {
         throw new SignatureException("Can\'t sign. Not initialized or wrongly initialized.");
      }
      DSAParams params = this.privateKey.getParams();
      BigInteger p = params.getP();
      BigInteger q = params.getQ();
      BigInteger z = hashValue(this.digest.digest(), q);
      SecureRandom random = SecRandom.getDefault();

      BigInteger r;
      BigInteger s;
      do {
         // nonce k in [1, q - 1]
         BigInteger k;
         do {
            // Drawing 64 bits more than q has before reducing mod q keeps k close to uniform; for
            // a 160-bit q a 224-bit number is reduced. A zero result is drawn again.
            k = new BigInteger(q.bitLength() + 64, random).mod(q);
         } while(k.signum() == 0);
         r = params.getG().modPow(k, p).mod(q);
         // s = k^-1 (z + x r) mod q, with r = (g^k mod p) mod q from the line above. Verify
         // rejects a zero r or s, so either one triggers a fresh k.
         s = k.modInverse(q).multiply(z.add(this.privateKey.getX().multiply(r))).mod(q);
      } while(r.signum() == 0 || s.signum() == 0);

      ConstructedType sequence = new SEQUENCE();
      sequence.addComponent(new INTEGER(r));
      sequence.addComponent(new INTEGER(s));
      try {
         return new ASN1(sequence).toByteArray();
      } catch (CodingException ex) {
         // An encoding failure of the two INTEGERs is reported as SignatureException, losing the
         // original cause.
         throw new SignatureException("Fatal internal error.");
      }
   }

   protected boolean engineVerify(byte[] signature) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(this.publicKey == null) {
         throw new SignatureException("Not initialized or wrongly initialized.");
      }
      BigInteger r;
      BigInteger s;
      try {
         SEQUENCE sequence = (SEQUENCE)new ASN1(signature).toASN1Object();
         r = (BigInteger)((INTEGER)sequence.getComponentAt(0)).getValue();
         s = (BigInteger)((INTEGER)sequence.getComponentAt(1)).getValue();
      } catch (Exception e) {
         // Input that is not a SEQUENCE with INTEGERs as its first two components raises
         // SignatureException rather than returning false.
         throw new SignatureException("Can\'t parse the given ASN1 object.");
      }

      DSAParams params = this.publicKey.getParams();
      BigInteger p = params.getP();
      BigInteger q = params.getQ();
      // The digest is taken before the range check, so even a rejected signature consumes the data
      // and the next verification starts empty.
      byte[] hash = this.digest.digest();
      // r and s must both lie in [1, q - 1]
      if(r.compareTo(zero) <= 0 || r.compareTo(q) >= 0 || s.compareTo(zero) <= 0 || s.compareTo(q) >= 0) {
         // An out-of-range r or s is a failed verification, not an error.
         return false;
      }
      // w = s^-1 mod q, u1 = z w mod q and u2 = r w mod q. The signature holds when (g^u1 · y^u2
      // mod p) mod q equals r.
      BigInteger w = s.modInverse(q);
      BigInteger u1 = hashValue(hash, q).multiply(w).mod(q);
      BigInteger u2 = r.multiply(w).mod(q);
      BigInteger v = params.getG().modPow(u1, p).multiply(this.publicKey.getY().modPow(u2, p)).mod(p).mod(q);
      return v.equals(r);
   }

   protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
      // Setting a parameter always throws, whatever the name or value.
      throw new InvalidParameterException("The method engineSetParameter is not supported.");
   }

   protected Object engineGetParameter(String param) throws InvalidParameterException {
      SecurityEngine.assertCryptoOperationsAllowed();
      // No parameters exist, so after the error-state check the result is always null.
      return null;
   }
}
