package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import java.math.BigInteger;

// A point of an elliptic curve over a prime field. The arithmetic is Bouncy Castle's.
public class ECPoint {
   /**
    * Each operation returns a new point and leaves this one unchanged.
    */
   private org.bouncycastle.math.ec.ECPoint point;

   public ECPoint(org.bouncycastle.math.ec.ECPoint point) {
      this.point = point;
   }

   /**
    * Scalar multiplication k·P. A k of zero, or of the point's order, gives the point at infinity.
    */
   public ECPoint multiply(BigInteger k) {
      return new ECPoint(this.point.multiply(k));
   }

   public ECPoint add(ECPoint other) {
      return new ECPoint(this.point.add(other.point));
   }

   public boolean isPointAtInfinity() {
      return this.point.isInfinity();
   }

   public PrimeFieldElement getXCoordinate() {
      return new PrimeFieldElement(this.point.getX().toBigInteger());
   }
}
