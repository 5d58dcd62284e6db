package com.solrator.toolkit.security.provider;

import java.security.SecureRandom;

/**
 * The provider's default seed generator: seed bytes from the system's entropy source.
 */
public final class SeedGenerator extends iaik.security.random.SeedGenerator {

   public byte[] getSeed(int numBytes) {
      // Seed bytes come from the static SecureRandom seed source, not from an instance.
      return SecureRandom.getSeed(numBytes);
   }
}
