package com.solrator.toolkit.security.fips;

/**
 * The toolkit's FIPS switch and error state. FIPS mode is on while the system property
 * com.solrator.toolkit.fips is "true"; a failed self-test puts the engine into its error state,
 * which lasts for the rest of the run and stops every crypto operation.
 */
public final class SecurityEngine {
   /**
    * Static, so one error state is shared by every user of this class.
    */
   private static boolean errorState = false;
   private static String errorReason;

   private SecurityEngine() {
   }

   public static boolean isInFIPSMode() {
      // Read on every call, so a property change takes effect at once. Any value other than "true"
      // means off.
      return "true".equals(System.getProperty("com.solrator.toolkit.fips"));
   }

   // the first reason stays; the state is never left
   public static synchronized void setErrorState(String reason) {
      if(!errorState) {
         errorState = true;
         errorReason = reason;
      }
   }

   public static synchronized void assertCryptoOperationsAllowed() {
      if(errorState) {
         // The message is the first reason recorded.
         throw new SecurityException(errorReason);
      }
   }
}
