/*
 * Gson-mapped response of a fetch call, holding the latest remote components, a delay time, a help
 * message and a flag marking a V3 fetch.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FetchResp implements Serializable {

  private static final long serialVersionUID = 7427043655302004794L;

  @SerializedName("latest")
  private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

  @SerializedName("delay_time")
  private int delayTime;

  /**
   * Has no serialized name, so Gson matches it by the field name itself; otherwise it stays false
   * until setV3Fetch is called.
   */
  private boolean isV3Fetch = false;

  @SerializedName("help_msg")
  private String helpMsg;

  public int getDelayTime() {
    return delayTime;
  }

  public String getHelpMsg() {
    return helpMsg;
  }

  public List<RemoteComponentInfo> getLatestComponents() {
    return latestComponents;
  }

  public boolean isV3Fetch() {
    return isV3Fetch;
  }

  public void setDelayTime(int delayTime) {
    this.delayTime = delayTime;
  }

  public void setHelpMsg(String helpMsg) {
    this.helpMsg = helpMsg;
  }

  public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
    this.latestComponents = latestComponents;
  }

  public void setV3Fetch(boolean v3Fetch) {
    isV3Fetch = v3Fetch;
  }

  /**
   * Wraps helpMsg in single quotes, so an unset message prints as 'null'.
   */
  @Override
  public String toString() {
    return "FetchResp{"
        + "latestComponents="
        + latestComponents
        + ", delayTime="
        + delayTime
        + ", isV3Fetch="
        + isV3Fetch
        + ", helpMsg='"
        + helpMsg
        + '\''
        + '}';
  }
}
