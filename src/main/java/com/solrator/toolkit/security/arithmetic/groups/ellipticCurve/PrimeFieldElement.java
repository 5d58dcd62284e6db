package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import java.math.BigInteger;

// An element of a prime field, as a coordinate of an ECPoint.
public class PrimeFieldElement {
   /**
    * Held as given. It is not reduced modulo any prime here.
    */
   private BigInteger value;

   public PrimeFieldElement(BigInteger value) {
      this.value = value;
   }

   public BigInteger getBigInteger() {
      return this.value;
   }
}
