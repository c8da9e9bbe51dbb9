/*
 * Holds statistics about one handled push: command and error codes, raw size, message and id
 * counts, per-group detail rows, business type, meta strings, a map of push entry lists and cost
 * time. All fields are public and named for JSON through Gson. toString prints every field for
 * logs, with the nested list and map printed through their own toString.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class TitanPushProfile {
  @SerializedName("cmd")
  public int cmd;
  @SerializedName("err")
  public int err;
  @SerializedName("raw_size")
  public int rawSize;
  @SerializedName("msg_count")
  public int msgCount;
  @SerializedName("uid_count")
  public int uidCount;
  @SerializedName("titanid_count")
  public int titanIdCount;
  @SerializedName("group_detail_list")
  public ArrayList<TitanPushGroupDetailItem> groupDetailList;
  @SerializedName("biz_type")
  public int bizType;
  @SerializedName("meta_info")
  public String metaInfo;
  @SerializedName("ack_meta_info")
  public String ackMetaInfo;
  /**
   * Integer keys, each mapped to a wrapper around a list of push entries.
   */
  @SerializedName("biz_map")
  public HashMap<Integer, TitanPushBizList> bizMap;
  @SerializedName("cost_time")
  public long costTime;

  /**
   * Counters and offsets for one group, printed in full by its own toString when the outer profile
   * is logged.
   */
  public static class TitanPushGroupDetailItem {
    @SerializedName("push_type")
    public int pushType;
    @SerializedName("group")
    public int group;
    @SerializedName("force_update")
    public boolean forceUpdate;
    @SerializedName("msg_count")
    public int msgCount;
    @SerializedName("local_offset")
    public long localOffset;
    @SerializedName("min_offset")
    public long minOffset;
    @SerializedName("duplicate_count")
    public int duplicateCount;
    @SerializedName("skip_count")
    public int skipCount;
    @SerializedName("expire_count")
    public int expireCount;

    @Override public String toString() {
      return "TitanPushGroupDetailItem{"
              + "pushType="
              + pushType
              + ", group="
              + group
              + ", forceUpdate="
              + forceUpdate
              + ", msgCount="
              + msgCount
              + ", localOffset="
              + localOffset
              + ", minOffset="
              + minOffset
              + ", duplicateCount="
              + duplicateCount
              + ", skipCount="
              + skipCount
              + ", expireCount="
              + expireCount
              + '}';
    }
  }

  @Override public String toString() {
    return "TitanPushProfile{"
            + "cmd="
            + cmd
            + ", err="
            + err
            + ", rawSize="
            + rawSize
            + ", msgCount="
            + msgCount
            + ", uidCount="
            + uidCount
            + ", titanIdCount="
            + titanIdCount
            + ", groupDetailList="
            + groupDetailList
            + ", bizType="
            + bizType
            + ", metaInfo='"
            + metaInfo
            + '\''
            + ", ackMetaInfo='"
            + ackMetaInfo
            + '\''
            + ", bizMap="
            + bizMap
            + ", costTime="
            + costTime
            + '}';
  }

  /**
   * Unlike the request and response type enums, these declare no numeric values. Their only
   * numbers are ordinals, from 0 for kPpctUnknown to 5 for kPpctInnerNtf.
   */
  public enum ETitanPushProfileCmdType {kPpctUnknown, kPpctNtfData, kPpctSyncResp, kPpctNtfLite, kPpctNotify, kPpctInnerNtf}

  /**
   * Ordinals run from 0 for kPpecOk to 12 for kPpecSubPbFail; inserting a constant shifts every
   * later ordinal.
   */
  public enum ETitanPushProfileErrCode {kPpecOk, kPpecPbFail, kPpecDuplicate, kPpecSkip, kPpecDupAndSkip, kPpecErrTarget, kPpecEmpty, kPpecUncompressFail, kPpecDecodeFail, kPpecAppConfirmFail,kPpecBuf2RespError, kPpecBodyPbFail, kPpecSubPbFail}
}
