/*
 * Holds angle, brightness and occlusion arrays as returned by the native quality reader, with a
 * helper that boxes a float array into a list.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty;

import java.util.ArrayList;
import java.util.List;

public class FASQualityInfo {
  public float[] angleList;

  public float[] brightnessList;

  public float[] occlusionList;

  /**
   * A null or empty array gives an empty list, never null.
   */
  public List<Float> toList(float[] array) {
    List<Float> input = new ArrayList<>();
    if (array != null && array.length > 0) {
      for (float num : array) {
        input.add(num);
      }
    }
    return input;
  }
}
