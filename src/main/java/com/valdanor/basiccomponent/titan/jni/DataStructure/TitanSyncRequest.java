package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.HashMap;

/**
 * 用于保存同步用户消息的请求对象，继承了TitanRequest. 可以添加一些只有sync请求才需要的数据
 */
public class TitanSyncRequest extends TitanRequest {
  /**
   * sync all user id.
   */
  public boolean syncAll;
  /**
   * Whether to wait for the long link.
   */
  public boolean waitLongLink;
  /**
   * 指定host:port.
   */
  public String host;
  /**
   * set offset or not.
   */
  public boolean hasSetOffset;
  /**
   * uid offset map.
   */
  public HashMap<Integer, Long> uidMap;
  /**
   * titanId offset map.
   */
  public HashMap<Integer, Long> titanIdMap;
  /**
   * channelSelect 1:短链 2:长链;.
   */
  public int channelSelect;
}
