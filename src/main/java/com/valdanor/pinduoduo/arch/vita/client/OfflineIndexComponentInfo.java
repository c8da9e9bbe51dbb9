/*
 * Describes a component's offline index package. Its fields come either from JSON through Gson or
 * from fromV3RemoteComp, which derives them from a RemoteComponentInfo.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.Serializable;

public class OfflineIndexComponentInfo implements Serializable {

  @SerializedName("build_no")
  private String buildNumber = "";

  @SerializedName("index_signkey")
  private String indexSignKey = "";

  @SerializedName("index_url")
  private String indexUrl = "";

  @SerializedName("cpnt_id")
  private String uniqueName = "";

  @SerializedName("version")
  private String version = "";

  public static OfflineIndexComponentInfo fromV3RemoteComp(RemoteComponentInfo remoteComp) {
    OfflineIndexComponentInfo offlineIndexComp = new OfflineIndexComponentInfo();
    // A null build number or version becomes an empty string, so the index URL then has an empty
    // segment, e.g. ".../index//foo.zip".
    offlineIndexComp.buildNumber = (remoteComp.buildNumber == null) ? "" : remoteComp.buildNumber;
    offlineIndexComp.uniqueName = remoteComp.componentId;
    offlineIndexComp.version = (remoteComp.version == null) ? "" : remoteComp.version;
    // Prefixes the base URL from VitaContext's delegate; e.g. build "12" and id "foo" give base +
    // "/volantis3-open/component/index/12/foo.zip".
    offlineIndexComp.indexUrl =
        SafeCalls.formatSafely(
            VitaContext.getDelegate().getBaseUrl() + "/volantis3-open/component/index/%s/%s.zip",
            offlineIndexComp.buildNumber,
            offlineIndexComp.uniqueName);
    // indexSignKey is not derived here and stays empty until setIndexSignKey is called.
    return offlineIndexComp;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public String getIndexSignKey() {
    return indexSignKey;
  }

  public String getIndexUrl() {
    return indexUrl;
  }

  public String getUniqueName() {
    return uniqueName;
  }

  public String getVersion() {
    return version;
  }

  public void setIndexSignKey(String indexSignKey) {
    this.indexSignKey = indexSignKey;
  }
}
