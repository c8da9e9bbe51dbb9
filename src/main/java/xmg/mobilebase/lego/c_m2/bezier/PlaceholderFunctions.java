package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Functions returning fixed default values.
 */
public class PlaceholderFunctions {

  /**
   * Returns undefined.
   */
  public static VMTValue returnUndefined(VMState state, VMTValue[] args) {
    return VMTValue.undefined(state);
  }

  /**
   * Returns an array of three zeros.
   */
  public static VMTValue returnZeroTriple(VMState state, VMTValue[] args) {
    // The array is built fresh on every call, so callers may modify it without affecting other
    // callers.
    return VMTValue.fromArray(state, new VMTValue[]{
      VMTValue.fromInt(state, 0),
      VMTValue.fromInt(state, 0),
      VMTValue.fromInt(state, 0)
    });
  }
}
