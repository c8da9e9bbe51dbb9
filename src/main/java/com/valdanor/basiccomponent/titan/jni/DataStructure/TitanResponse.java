/*
 * Base response data: a response type, a business error code and a message. Each response type
 * constant carries a fixed integer from 0 to 4 through getValue.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class TitanResponse {
  public enum ETitanResponseType {
    kResponseUnkown(0),
    kResponseUri(1),
    kResponseNtfData(2),
    kResponseNtfDataLite(3),
    kResponseNtfInner(4);

    private int value = 0;

    ETitanResponseType(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }

  /**
   * Response Type.
   */
  public ETitanResponseType type;
  /**
   * Response bizErrCode.
   */
  public int bizCode;
  /**
   * Response errMsg.
   */
  public String bizErrMsg;
}
