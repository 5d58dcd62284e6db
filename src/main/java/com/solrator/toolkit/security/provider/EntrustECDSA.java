/*
 * Implements ECDSA signing and verification over a SHA message digest as a JCA Signature engine.
 * Call engineInitSign or engineInitVerify first: each sets initialized, resets the shared digest,
 * keeps one kind of key and clears the other two. engineUpdate feeds message bytes into the
 * digest. engineSign finishes the hash and either hands it to a ConfinedKey or computes (r, s)
 * with a fresh random nonce, DER-encoding the pair as a SEQUENCE of two INTEGERs. engineVerify
 * parses that same SEQUENCE, range-checks r and s, and compares r with the x-coordinate of u1*G +
 * u2*Q reduced mod the order.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.random.SecRandom;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class EntrustECDSA extends Signature {
   static BigInteger zero = BigInteger.valueOf(0L);
   private boolean initialized;
   /**
    * After any init call at most one of privateKey, publicKey and confinedKey is non-null, because
    * the init methods null the other two.
    */
   private ECDSAPrivateKey privateKey;
   private ECDSAPublicKey publicKey;

   public static final ObjectID ecdsa = new ObjectID("1.2.840.10045.4");

   /**
    * Set by engineInitSign; when true, engineSign passes the hash to confinedKey and never touches
    * privateKey.
    */
   private boolean usingConfinedKey;
   private ConfinedKey confinedKey;

   public static final ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1");
   
   private byte[] lastUpdate;
   /**
    * Created in the constructor and shared by signing and verifying; it is reset on each init,
    * after signing, and on the verify failure paths before the hash is taken.
    */
   private MessageDigest digest = null;

   static BigInteger one = BigInteger.valueOf(1L);

   
   /**
    * Out-of-range r or s, or a computed point at infinity, yields false rather than an exception;
    * a malformed encoding or an uninitialized object raises SignatureException.
    */
   public boolean engineVerify(byte[] signature) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      INTEGER rInteger;
      INTEGER sInteger;
      BigInteger r;
      BigInteger s;

      ECParameters params;
      BigInteger order;
      try {
         if(!this.initialized | this.publicKey == null) {
            throw new SignatureException("Not initialized or wrongly initialized.");
         }

         // Expects a DER SEQUENCE whose first two components are INTEGERs r and s; a wrong type or
         // a missing component fails a cast or index and lands in the catch below.
         ASN1 asn1 = new ASN1(signature);
         SEQUENCE sequence = (SEQUENCE)asn1.toASN1Object();
         rInteger = (INTEGER)sequence.getComponentAt(0);
         r = (BigInteger)rInteger.getValue();
         sInteger = (INTEGER)sequence.getComponentAt(1);
         s = (BigInteger)sInteger.getValue();
      } catch (Exception e) {
         // The reset keeps a failed verify from leaving message bytes in the digest for the next
         // use.
         this.digest.reset();
         throw new SignatureException("Can\'t parse the given ASN1 object.");
      }

      try {
         params = this.publicKey.getECParameters();
      } catch (CodingException e) {
         throw new SignatureException("Fatal internal error. Can\'t grab ECParameters from the ECDSA public key !.");
      }

      order = params.getOrder();
      // r and s must both lie in [1, order - 1]
      boolean invalid = r.compareTo(order) > -1;
      invalid |= s.compareTo(order) > -1;
      invalid |= r.compareTo(zero) != 1;
      invalid |= s.compareTo(zero) != 1;
      if(invalid) {
         this.digest.reset();
         return false;
      } else {
         byte[] hash = this.digest.digest();
         // use only as many leading hash bits as the order needs
         byte[] truncatedHash;
         // A 20-byte SHA hash has 160 bits, so with a 256-bit order the whole hash is kept, while
         // with a 128-bit order only the first (128+7)/8 = 16 bytes are used.
         if(order.bitLength() > hash.length * 8 - 1) {
            truncatedHash = hash;
         } else {
            truncatedHash = new byte[(order.bitLength() + 7) / 8];
            System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
         }

         // The shift drops surplus low bits when the order's bit length is not a multiple of 8: a
         // 150-bit order takes 19 bytes (152 bits) and shifts right by 2.
         BigInteger e = (new BigInteger(1, truncatedHash)).shiftRight(Math.max(0, truncatedHash.length * 8 - order.bitLength())).mod(order);
         // s was checked above to be nonzero and below the order, so a zero s never reaches
         // modInverse.
         BigInteger sInverse = s.modInverse(order);
         BigInteger u1 = sInverse.multiply(e).mod(order);
         if(u1.compareTo(zero) < 0) {
            u1 = u1.add(order);
         }

         BigInteger u2 = sInverse.multiply(r).mod(order);
         if(u2.compareTo(zero) < 0) {
            u2 = u1.add(order);
         }

         ECPoint base = params.getBase();
         ECPoint publicPoint = this.publicKey.getECPublicPoint();
         // Computes u1*G + u2*Q with G the curve base point and Q the public point; the signature
         // holds when this point's x-coordinate mod the order equals r.
         ECPoint point = base.multiply(u1).add(publicPoint.multiply(u2));
         // A point at infinity has no x-coordinate to compare, so it is rejected outright.
         if(point.isPointAtInfinity()) {
            return false;
         } else {
            BigInteger x = point.getXCoordinate().getBigInteger();
            x = x.mod(order);
            return x.compareTo(r) == 0;
         }
      }
   }

   /**
    * Copies the requested slice before hashing and keeps that copy in lastUpdate; a range running
    * past the end of data is refused with SignatureException.
    */
   public void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(offset + length > data.length) {
         throw new SignatureException("Bad input values.");
      } else {
         byte[] chunk = new byte[length];
         System.arraycopy(data, offset, chunk, 0, length);
         this.digest.update(chunk);
         this.lastUpdate = chunk;
      }
   }

   public void engineUpdate(byte b) {
      SecurityEngine.assertCryptoOperationsAllowed();
      this.digest.update(b);
   }

   /**
    * The digest is finished and reset before any key is used, so each call signs exactly the bytes
    * fed in since the last init or sign.
    */
   public byte[] engineSign() throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();
      if(!this.initialized | this.privateKey == null & this.confinedKey == null) {
         throw new SignatureException("Can\'t sign. Not initialized or wrongly initialized.");
      } else {
         byte[] hash = this.digest.digest();
         this.digest.reset();
         // For a confined key the hash goes to its b method and that result is returned unchanged,
         // with no ASN.1 wrapping here; an InvalidKeyException from it is rethrown as
         // SignatureException.
         if(this.usingConfinedKey) {
            try {
               return this.confinedKey.b(hash);
            } catch (InvalidKeyException e) {
               throw new SignatureException(e.getMessage());
            }
         } else {
            BigInteger order;
            try {
               order = this.privateKey.getECParameters().getOrder();
            } catch (Exception e) {
               throw new SignatureException(e.getMessage());
            }

            // Repeats until a nonce gives nonzero r and s; each pass draws fresh random bytes.
            while(true) {
               boolean retry = false;
               SecureRandom random = SecRandom.getDefault();
               random.nextBytes(new byte[5]);

               ECPoint base;
               try {
                  base = this.privateKey.getECParameters().getBase();
               } catch (Exception e) {
                  throw new SignatureException(e.getMessage());
               }

               // together at least 64 bits longer than the order, so k mod order is unbiased
               byte[] randomLow = new byte[Math.max(20, (order.bitLength() + 64 + 15) / 16)];
               // For a 256-bit order each half is max(20, (256+64+15)/16 = 20) = 20 bytes, so
               // randomAll holds 40 bytes, or 320 bits, which is 64 bits more than the order.
               byte[] randomHigh = new byte[randomLow.length];
               byte[] randomAll = new byte[2 * randomLow.length];

               BigInteger k;
               ECPoint kPoint;
               // pick a random nonce k in [1, order - 1] with k*G not at infinity
               do {
                  random.nextBytes(randomLow);
                  random.nextBytes(randomHigh);
                  System.arraycopy(randomLow, 0, randomAll, 0, randomLow.length);
                  System.arraycopy(randomHigh, 0, randomAll, randomLow.length, randomHigh.length);
                  // The two halves joined form one big-endian unsigned value, which is reduced mod
                  // the order to give k.
                  k = (new BigInteger(1, randomAll)).mod(order);
                  if(k.compareTo(zero) == -1) {
                     k = k.add(order);
                  }

                  kPoint = base.multiply(k);
               } while(k.compareTo(zero) == 0 | kPoint.isPointAtInfinity());

               // wipe the nonce material
               for(int index = 0; index < randomLow.length; ++index) {
                  // randomAll is twice as long as the halves, so its upper half is cleared through
                  // index + randomLow.length in the same loop.
                  randomAll[index + randomLow.length] = 0;
                  randomAll[index] = 0;
                  randomLow[index] = 0;
                  randomHigh[index] = 0;
               }

               BigInteger x = kPoint.getXCoordinate().getBigInteger();
               BigInteger r = x.mod(order);
               if(r.compareTo(zero) == -1) {
                  r = r.add(order);
               }

               // An r of zero forces a new nonce, since engineVerify accepts only r in [1, order -
               // 1].
               if(r.compareTo(zero) == 0) {
                  retry = true;
               }

               if(k.compareTo(zero) == 0) {
                  retry = true;
               }

               if(!retry) {
                  byte[] truncatedHash;
                  // Hash truncation and the shift below match engineVerify exactly; the two must
                  // stay in step, or signatures made here stop verifying.
                  if(order.bitLength() > hash.length * 8 - 1) {
                     truncatedHash = hash;
                  } else {
                     truncatedHash = new byte[(order.bitLength() + 7) / 8];
                     System.arraycopy(hash, 0, truncatedHash, 0, truncatedHash.length);
                  }

                  BigInteger e = (new BigInteger(1, truncatedHash)).shiftRight(Math.max(0, truncatedHash.length * 8 - order.bitLength())).mod(order);
                  // Computes s = (e + r*d) * k^-1 mod order, with d the private exponent.
                  BigInteger s = r.multiply(this.privateKey.getPrivateExponent()).add(e).mod(order);
                  s = s.multiply(k.modInverse(order)).mod(order);
                  // A zero s skips the encoding and falls through to another loop pass with a new
                  // nonce.
                  if(s.compareTo(zero) != 0) {
                     if(s.compareTo(zero) == -1) {
                        s = s.add(order);
                     }

                     // Output is DER SEQUENCE { INTEGER r, INTEGER s }, the form engineVerify
                     // parses.
                     ConstructedType sequence = new SEQUENCE();
                     sequence.addComponent(new INTEGER(r));
                     sequence.addComponent(new INTEGER(s));

                     try {
                        return new ASN1(sequence).toByteArray();
                     } catch (CodingException ex) {
                        throw new IllegalArgumentException("Fatal internal error.");
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Both parameter setters always throw; this engine takes no algorithm parameters.
    */
   protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException("The method engineSetParameter is not supported.");
   }

   public void engineSetParameter(String param, Object value) throws InvalidParameterException {
      throw new InvalidParameterException("The method engineSetParameter is not supported.");
   }

   /**
    * Any key other than an ECDSAPublicKey is refused with the current state left unchanged.
    */
   public void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if(key instanceof ECDSAPublicKey) {
         this.publicKey = (ECDSAPublicKey)key;
         this.initialized = true;
         this.digest.reset();
         this.privateKey = null;
         this.confinedKey = null;
         this.usingConfinedKey = false;
      } else {
         throw new InvalidKeyException("Wrong key type.");
      }
   }

   /**
    * A ConfinedKey must pass its c check and report algorithm ECDSA; any other key must be an
    * ECDSAPrivateKey. A refused key leaves the current state unchanged.
    */
   public void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException {
      if(key instanceof ConfinedKey) {
         if(!(((ConfinedKey)key).c() & "ECDSA".equals(((ConfinedKey)key).getAlgorithm()))) {
            throw new InvalidKeyException("You inserted an obfuscated private key of form ConfinedKey but either it is not an ECDSA key or you are not allowed sign with that key due to the key usage flag in the corresponding certificate !");
         }

         this.usingConfinedKey = true;
         this.confinedKey = (ConfinedKey)key;
         this.initialized = true;
         this.digest.reset();
         this.publicKey = null;
         this.privateKey = null;
      } else {
         if(!(key instanceof ECDSAPrivateKey)) {
            throw new InvalidKeyException("You inserted an private key that is neither a ConfinedKey nor an ECDSAPrivateKey.");
         }

         this.usingConfinedKey = false;
         this.confinedKey = null;
         this.initialized = true;
         this.digest.reset();
         this.publicKey = null;
         this.privateKey = (ECDSAPrivateKey)key;
      }

   }

   /**
    * Returns null for every parameter name once the operations check passes.
    */
   public Object engineGetParameter(String param) throws InvalidParameterException {
      SecurityEngine.assertCryptoOperationsAllowed();
      return null;
   }

   /**
    * The SHA digest is fetched from a provider named in the call, so that provider must already be
    * installed; any lookup failure makes construction throw IllegalArgumentException.
    */
   public EntrustECDSA() {
      super("SHAwithECDSA");
      this.usingConfinedKey = false;
      this.initialized = false;

      try {
         this.digest = MessageDigest.getInstance("SHA", "Entrust");
      } catch (Exception e) {
         throw new IllegalArgumentException("Can\'t initalise this signature object.");
      }
   }
}
