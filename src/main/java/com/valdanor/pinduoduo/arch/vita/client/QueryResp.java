/*
 * Gson-mapped response of a query call. It holds the latest remote component descriptions, offline
 * index entries, a string list under "abandon_list" and a help message.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryResp implements Serializable {

  private static final long serialVersionUID = 4529941730127890382L;

  /**
   * All three lists start empty, so the getters return non-null lists unless null is assigned.
   */
  @SerializedName("latest")
  private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

  /**
   * Entries share the OfflineIndexComponentInfo type that fromV3RemoteComp also builds from a
   * RemoteComponentInfo.
   */
  @SerializedName("indices")
  private List<OfflineIndexComponentInfo> indices = new ArrayList<>();

  @SerializedName("abandon_list")
  private List<String> abandonList = new ArrayList<>();

  @SerializedName("help_msg")
  private String helpMsg;

  public List<String> getAbandonList() {
    return abandonList;
  }

  public String getHelpMsg() {
    return helpMsg;
  }

  public List<OfflineIndexComponentInfo> getIndices() {
    return indices;
  }

  public List<RemoteComponentInfo> getLatestComponents() {
    return latestComponents;
  }

  public void setAbandonList(List<String> abandonList) {
    this.abandonList = abandonList;
  }

  public void setHelpMsg(String helpMsg) {
    this.helpMsg = helpMsg;
  }

  public void setIndices(List<OfflineIndexComponentInfo> indices) {
    this.indices = indices;
  }

  public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
    this.latestComponents = latestComponents;
  }

  /**
   * Each list prints through its own toString, so RemoteComponentInfo elements appear as
   * componentId:version; helpMsg is wrapped in single quotes.
   */
  @Override
  public String toString() {
    return "QueryResp{"
        + "latestComponents="
        + latestComponents
        + ", indices="
        + indices
        + ", abandonList="
        + abandonList
        + ", helpMsg='"
        + helpMsg
        + '\''
        + '}';
  }
}
