package com.solrator.toolkit.util;

/**
 * A byte array that can be compared and filled from a hexadecimal string.
 */
public class ByteArray {
   private byte[] array;

   public ByteArray() {
      this.array = new byte[0];
   }

   public ByteArray(byte[] array) {
      // The given array is kept without copying, so later changes to it show through.
      this.array = array;
   }

   public boolean isEqual(byte[] other) {
      // A null array here equals only a null argument.
      return java.util.Arrays.equals(this.array, other);
   }

   /**
    * Replaces the contents by the bytes the string spells, two hex digits a byte.
    *
    * @throws IllegalArgumentException if the string has an odd length or a non-hex character
    */
   public void fromHexString(String hex) {
      if(hex.length() % 2 != 0) {
         throw new IllegalArgumentException("Odd number of hex digits.");
      }
      byte[] bytes = new byte[hex.length() / 2];
      for(int i = 0; i < bytes.length; ++i) {
         int high = Character.digit(hex.charAt(2 * i), 16);
         int low = Character.digit(hex.charAt(2 * i + 1), 16);
         if(high < 0 || low < 0) {
            throw new IllegalArgumentException("Not a hex digit at " + 2 * i + ".");
         }
         // Each digit pair makes one byte: "A" and "F" give 0xAF, which is -81 as a signed byte.
         bytes[i] = (byte)(high << 4 | low);
      }
      // The array is assigned only after every pair parses, so a bad string leaves the old
      // contents.
      this.array = bytes;
   }

   public byte[] getArray() {
      return this.array;
   }
}
