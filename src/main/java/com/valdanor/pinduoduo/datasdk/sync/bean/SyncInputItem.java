/*
 * Pairs a sequence type with a sequence id, both set by the constructor, with a toString for logs.
 */
package com.valdanor.pinduoduo.datasdk.sync.bean;

public class SyncInputItem {
  public int seqType;
  public long seqId;

  public SyncInputItem(int type, long id) {
    seqType = type;
    seqId = id;
  }

  @Override
  public String toString() {
    return "SyncInputItem{" +
        "seqType=" + seqType +
        ", seqId=" + seqId +
        '}';
  }
}
