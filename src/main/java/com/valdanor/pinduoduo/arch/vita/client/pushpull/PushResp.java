/*
 * Gson model of a Titan push: the user sequence checked against the stored one, the latest
 * component entries and the environment name it targets.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushResp implements Serializable {
  @SerializedName("user_seq") private int userSeq = 0;
  @SerializedName("latest") private List<V3RemoteComponentInfo> latest = new ArrayList<>();
  /**
   * Defaults to "PROD" when the message omits user_env.
   */
  @SerializedName("user_env") private String env = "PROD";

  public String getEnv() {
    return env;
  }

  public List<V3RemoteComponentInfo> getLatest() {
    return latest;
  }

  public int getUserSeq() {
    return userSeq;
  }
}
