package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StConnectProfile;

import java.util.HashMap;

/**
 * Implementations replace the no-op PnetListenerHolder listener. That default ignores every call
 * and argument.
 */
public interface PnetEventListener {

  /**
   * 通用事件上报
   */
  void onEvent(int eventCode, int level, String message,
      HashMap<String, String> params);

  /**
   * connect event
   */
  void onConnectResult(String host, String ip, boolean success);

  /**
   * 连接信息
   */
  void onConnectProfile(StConnectProfile connectProfile);

  /**
   * task 回调后的指标上报接口
   *
   * @param taskId  请求ID
   * @param labels  标识信息
   * @param points  指标
   * @param costs   耗时
   */
  void onTaskMetrics(int taskId, HashMap<String, String> labels,
      HashMap<String, String> points, HashMap<String, Long> costs);
}
