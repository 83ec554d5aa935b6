/*
 * Copies element zero of each of two source arrays into element zero of its matching target array.
 */
package com.drarevio.season;

public final class FloatCopier {
   public static void copyFirstElements(float[] first, float[] second, float[] firstTarget, float[] secondTarget) {
      firstTarget[0] = first[0];
      secondTarget[0] = second[0];
   }
}
