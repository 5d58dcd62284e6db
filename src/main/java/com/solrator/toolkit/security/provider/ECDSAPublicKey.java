/*
 * Holds an ECDSA public key as its domain parameters and public point. Both are stored as given,
 * unchecked, and returned by the getters without copying. The key reports the algorithm ECDSA and,
 * like ECDSAPrivateKey, offers no encoding.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

import iaik.asn1.CodingException;

import java.security.PublicKey;

// An ECDSA public key: the domain parameters and the public point.
public class ECDSAPublicKey implements PublicKey {
   private ECParameters params;
   private ECPoint publicPoint;

   public ECDSAPublicKey(ECParameters params, ECPoint publicPoint) {
      this.params = params;
      this.publicPoint = publicPoint;
   }

   public ECParameters getECParameters() throws CodingException {
      return this.params;
   }

   public ECPoint getECPublicPoint() {
      return this.publicPoint;
   }

   public String getAlgorithm() {
      return "ECDSA";
   }

   // no encoding is offered
   public String getFormat() {
      return null;
   }

   public byte[] getEncoded() {
      return null;
   }
}
