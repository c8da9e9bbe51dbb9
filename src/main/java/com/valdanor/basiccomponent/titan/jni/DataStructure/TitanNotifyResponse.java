/*
 * A response whose data is lists of push business entries grouped under integer keys.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;
import java.util.List;

public class TitanNotifyResponse extends TitanResponse {
  /**
   * Notify response data.
   */
  public HashMap<Integer, List<TitanPushBizInfo>> bizPushRespMap;
}
