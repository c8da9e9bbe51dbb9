/*
 * Patch outcome values, each paired with a fixed integer code.
 */
package com.valdanor.pinduoduo.volantis2;

public enum PatchResult {
  SUCCESS(0),
  FAILED(1),
  CLEAR_PATCH(2),
  DATA_NULL(3);

  public final int code;

  PatchResult(int code) {
    this.code = code;
  }
}
