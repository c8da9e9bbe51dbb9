/*
 * Holds cleanup thresholds and tag lists read from JSON through Gson's serialized names. Each
 * field keeps its initializer value when its key is absent, because the class has an implicit
 * no-argument constructor.
 */
package com.valdanor.pinduoduo.arch.vita.cleaner;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CleanConfig {
  @SerializedName("file_threshold")
  private int fileThreshold = 340;

  @SerializedName("target_size")
  private long targetSize = 320L;

  @SerializedName("active_days")
  private int activeDays = 30;

  @SerializedName("cold_start_times")
  private int coldStartTimes = 7;

  @SerializedName("days_without_use")
  private int daysWithoutUse = 30;

  @SerializedName("exempt_days")
  private int exemptDays = 3;

  @SerializedName("keep_tags")
  private List<String> keepTags = new ArrayList<>();

  @SerializedName("clean_tags")
  private List<String> cleanTags = new ArrayList<>();

  public int getActiveDays() {
    return activeDays;
  }

  public List<String> getCleanTags() {
    return cleanTags;
  }

  public int getColdStartTimes() {
    return coldStartTimes;
  }

  public int getDaysWithoutUse() {
    return daysWithoutUse;
  }

  public int getExemptDays() {
    return exemptDays;
  }

  /**
   * Returns the int field widened to long, so the default 340 comes back as 340L.
   */
  public long getFileThreshold() {
    return fileThreshold;
  }

  /**
   * Returns the live list, so a caller's edits change this config.
   */
  public List<String> getKeepTags() {
    return keepTags;
  }

  public long getTargetSize() {
    return targetSize;
  }
}
