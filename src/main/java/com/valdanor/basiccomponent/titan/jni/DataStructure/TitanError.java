/*
 * Carries an error type and code with a message and send status. isSucc treats type 0 with code 0
 * as success, and toString passes the message through HeraNetUtils.mask.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.valdanor.pinduoduo.net_base.hera.util.HeraNetUtils;

/**
 * Titan sdk error, contain type &code info.
 */
public class TitanError {
  private static final String TAG = "TitanError";
  public int errorType;
  public int errorCode;
  public String errorMsg;
  public boolean hasSend;
  public int sendState;

  public TitanError(int errorType, int errorCode,
      String errorMsg, boolean hasSend, int sendState) {
    this.errorType = errorType;
    this.errorCode = errorCode;
    this.errorMsg = errorMsg;
    this.hasSend = hasSend;
    this.sendState = sendState;
  }

  /**
   * Both values must be zero; a zero type with a non-zero code still counts as failure.
   */
  public boolean isSucc() {
    return this.errorType == 0 && this.errorCode == 0;
  }

  @Override public String toString() {
    return "TitanError{"
        + "errorType="
        + errorType
        + ", errorCode="
        + errorCode
        + ", errorMsg='"
        + HeraNetUtils.mask(errorMsg)
        + '\''
        + ", hasSend="
        + hasSend
        + ", sendState="
        + sendState
        + '}';
  }
}
