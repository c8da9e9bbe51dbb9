/*
 * Base request data, a type and a total timeout, plus enums that tie each request type and channel
 * choice to a fixed integer read through getValue.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class TitanRequest {
  /**
   * TitanRequst type.
   */
  public enum ETitanRequestType {
    kRequestUnkown(0),
    kRequestUri(1),
    kRequestSync(2),
    kRequestAppConfirm(3),
    kRequestAppEvent(4),
    /**
     * Its value 100 breaks the 0 to 4 run while its ordinal is 5, so getValue and ordinal differ
     * here.
     */
    kRequestOldProto(100);
    private int value = 0;

    ETitanRequestType(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }

  public enum EChannelSelect {
    E_CHANNEL_SELECT_SHORT(1), E_CHANNEL_SELECT_LONG(2), E_CHANNEL_SELECT_BOTH(3);
    private int value = 0;

    EChannelSelect(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }
  }

  /**
   * TitanRequest Type.
   */
  public ETitanRequestType type;
  /**
   * Total timeout of the request.
   */
  public long totalTimeout;
}
