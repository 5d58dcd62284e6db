package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;

import java.math.BigInteger;

// The domain parameters of an ECDSA key: the base point and its order.
public class ECParameters {
   /**
    * order is the n for which n·base is the point at infinity.
    */
   private ECPoint base;
   private BigInteger order;

   public ECParameters(ECPoint base, BigInteger order) {
      this.base = base;
      this.order = order;
   }

   public ECPoint getBase() {
      return this.base;
   }

   public BigInteger getOrder() {
      return this.order;
   }
}
