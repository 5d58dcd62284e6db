package com.solrator.toolkit.security.provider;

import java.math.BigInteger;
import java.security.PrivateKey;

// An ECDSA private key: the domain parameters and the private exponent.
public class ECDSAPrivateKey implements PrivateKey {
   /**
    * Stored as given. The exponent is not checked against the order in the parameters.
    */
   private ECParameters params;
   private BigInteger privateExponent;

   public ECDSAPrivateKey(ECParameters params, BigInteger privateExponent) {
      this.params = params;
      this.privateExponent = privateExponent;
   }

   public ECParameters getECParameters() {
      return this.params;
   }

   public BigInteger getPrivateExponent() {
      return this.privateExponent;
   }

   public String getAlgorithm() {
      return "ECDSA";
   }

   // no encoding is offered
   public String getFormat() {
      return null;
   }

   /**
    * Callers asking for an encoding get null, so the key has no standard encoded form.
    */
   public byte[] getEncoded() {
      return null;
   }
}
