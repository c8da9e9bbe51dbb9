/*
 * A mutable holder that pairs an int index with an enabled flag, with public fields.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public class IntBoolPair {
  public int index;
  public boolean enabled;
}
