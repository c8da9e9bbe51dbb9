/*
 * Gson model of the pull response: a help message that MetaInfoDataCenter logs, the user sequence,
 * the latest component entries and an abandon list, with both lists starting empty.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PullResp implements Serializable {
  @SerializedName("help_msg") private String helpMsg;
  /**
   * Stays 0 when the JSON omits user_seq.
   */
  @SerializedName("user_seq") private int userSeq = 0;
  @SerializedName("latest") private final List<V3RespCompInfo> latest = new ArrayList<>();
  @SerializedName("abandon_list") private final List<String> abandonList = new ArrayList<>();

  public List<String> getAbandonList() {
    return abandonList;
  }

  public String getHelpMsg() {
    return helpMsg;
  }

  public List<V3RespCompInfo> getLatest() {
    return latest;
  }

  public int getUserSeq() {
    return userSeq;
  }
}
