/*
 * Gson-mapped record for one batch of sync data: a sequence id and type, a JSON array of entries,
 * a has-more flag, gap and reset markers, and a base sequence id; toString prints every field for
 * logs.
 */
package com.valdanor.pinduoduo.datasdk.sync.bean;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

public class SyncDataItem {
  /**
   * Annotated fields accept both camelCase and snake_case JSON keys; data and hasGap bind only by
   * their exact field names.
   */
  @SerializedName(value = "seqId", alternate = {"seq_id"})
  public long seqId;
  @SerializedName(value = "seqType", alternate = {"seq_type"})
  public int seqType;
  @SerializedName(value = "hasMore", alternate = {"has_more"})
  public boolean hasMore;
  public JsonArray data;

  public boolean hasGap;

  @SerializedName(value = "baseSeqId", alternate = {"base_seq_id"})
  public long baseSeqId;

  @SerializedName(value = "resetSeqId", alternate = {"reset_seq_id"})
  public boolean resetSeqId;

  @Override
  public String toString() {
    return "SyncDataItem{" +
        "seqId=" + seqId +
        ", seqType=" + seqType +
        ", hasMore=" + hasMore +
        ", data=" + data +
        ", hasGap=" + hasGap +
        ", baseSeqId=" + baseSeqId +
        ", resetSeqId=" + resetSeqId +
        '}';
  }
}
