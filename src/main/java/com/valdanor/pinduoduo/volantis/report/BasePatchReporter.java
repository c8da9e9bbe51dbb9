/*
 * Shared base for hot-patch analytics reporters. Subclasses supply a log tag, while the base maps
 * PatchAction values to event names, logs the key fields of a parameter map and sends that map to
 * the tracker. A VersionStamp pairs the moment a version was noticed with that version. The config
 * singleton holds the persisted transaction id and report timestamps that subclasses read and
 * write.
 */
package com.valdanor.pinduoduo.volantis.report;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.upgrade.PatchConfig;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.upgrade.util.TrackerReporter;

import java.util.Map;

public abstract class BasePatchReporter {
  /**
   * Pair of a millisecond timestamp and a patch version with no setters;
   * CommonAnalyzePatchReporter creates one for each perceived version.
   */
  public static class VersionStamp {
    private long timestamp;

    private long version;

    public VersionStamp(long timestamp, long version) {
      this.timestamp = timestamp;
      this.version = version;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public long getVersion() {
      return version;
    }
  }

  /**
   * Set by recordPerceive and read by the perceive_version report; it stays null until a version
   * has been recorded.
   */
  public VersionStamp perceiveRecord;
  protected long resourceVersion;
  protected final PatchConfig reportStore;

  public BasePatchReporter(Context context) {
    reportStore = PatchConfig.getInstance();
  }

  public abstract String getTag();

  /**
   * A null action, or any action without a case such as PatchClear, yields an empty event name.
   */
  protected String eventName(PatchAction action) {
    if (action == null) return "";

    switch (action) {
      case DownloadBegin:
        return "download_start";
      case DownloadOk:
        return "download_succ";
      case DownloadFail:
        return "download_fail";
      case InstallBegin:
        return "install_start";
      case InstallOk:
        return "install_succ";
      case InstallFail:
        return "install_fail";
      case LoadStart:
        return "execute_start";
      case LoadOk:
        return "execute_succ";
      case LoadFail:
        return "execute_fail";
      default:
        return "";
    }
  }

  protected void reportToServer(Map<String, String> params) {
    TrackerReporter.report(91258L, params, null, null, null);
  }

  /**
   * Only logs the fields; callers send the same map afterwards through reportToServer.
   */
  protected void logParams(Map<String, String> params) {
    String version = (String) NullSafeOps.safeMapGet(params, "resource_version");
    String eventTime = (String) NullSafeOps.safeMapGet(params, "biz_event_time");
    String transactionId = (String) NullSafeOps.safeMapGet(params, "transaction_id");
    String event = (String) NullSafeOps.safeMapGet(params, "event");
    Logger.i(
        getTag(),
        "resource_version:" + version +
                ",biz_event_time:" + eventTime +
                ",transaction_id:" + transactionId +
                ",event:" + event);
  }
}
