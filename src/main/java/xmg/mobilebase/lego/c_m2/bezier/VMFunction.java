package xmg.mobilebase.lego.c_m2.bezier;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * A VM-local function implementation.
 * Each function receives the current {@link VMState} and an array
 * of {@link VMTValue} arguments, and returns a {@link VMTValue} result.
 */
public interface VMFunction {
  /**
   * Execute this VM function.
   *
   * @param state  the current VM state
   * @param args   the arguments passed by the caller
   * @return the result value
   * @throws Exception if the function encounters an error
   */
  VMTValue invoke(VMState state, VMTValue[] args) throws Exception;
}
