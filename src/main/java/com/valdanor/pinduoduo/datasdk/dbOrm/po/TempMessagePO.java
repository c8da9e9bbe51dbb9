/*
 * Holds one message record with the same fields as MessagePO plus localId and retryTime, again as
 * a mutable bean whose setters store values unchanged and whose getters return them. Neither class
 * converts to the other, so moving data between them means copying each field.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

public class TempMessagePO {

  /**
   * id is the only boxed number and is null until set; localId, retryTime, type, time and status
   * are primitives that start at 0.
   */
  private Long   id;
  private long   localId;
  private String msgId;
  /**
   * A plain int with no bounds check, so setRetryTime accepts negative values and the caller
   * decides how it is counted.
   */
  private int    retryTime;

  private String clientMsgId;
  //消息类型
  private int    type;
  private String fromUniqueId;
  private String toUniqueId;
  private long   time;
  private int    status;
  private String info;
  private String summary;
  private String ext;

  public TempMessagePO() {
  }

  public String getClientMsgId() {
    return this.clientMsgId;
  }

  public String getExt() {
    return this.ext;
  }

  public String getFromUniqueId() {
    return this.fromUniqueId;
  }

  public Long getId() {
    return this.id;
  }

  public String getInfo() {
    return this.info;
  }

  public long getLocalId() {
    return this.localId;
  }

  public String getMsgId() {
    return this.msgId;
  }

  public int getRetryTime() {
    return this.retryTime;
  }

  public int getStatus() {
    return this.status;
  }

  public String getSummary() {
    return this.summary;
  }

  public long getTime() {
    return this.time;
  }

  public String getToUniqueId() {
    return this.toUniqueId;
  }

  public int getType() {
    return this.type;
  }

  public void setClientMsgId(String clientMsgId) {
    this.clientMsgId = clientMsgId;
  }

  public void setExt(String ext) {
    this.ext = ext;
  }

  public void setFromUniqueId(String fromUniqueId) {
    this.fromUniqueId = fromUniqueId;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public void setLocalId(long localId) {
    this.localId = localId;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  public void setRetryTime(int retryTime) {
    this.retryTime = retryTime;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setToUniqueId(String toUniqueId) {
    this.toUniqueId = toUniqueId;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String toString() {
    // Fields print in declaration order, with localId and retryTime placed around msgId. Numbers
    // are unquoted and strings quoted, so a fresh object begins TempMessagePO{id=null, localId=0,
    // msgId='null', retryTime=0.
    return "TempMessagePO{" +
            "id=" + id +
            ", localId=" + localId +
            ", msgId='" + msgId + '\'' +
            ", retryTime=" + retryTime +
            ", clientMsgId='" + clientMsgId + '\'' +
            ", type=" + type +
            ", fromUniqueId='" + fromUniqueId + '\'' +
            ", toUniqueId='" + toUniqueId + '\'' +
            ", time=" + time +
            ", status=" + status +
            ", info='" + info + '\'' +
            ", summary='" + summary + '\'' +
            ", ext='" + ext + '\'' +
            '}';
  }
}
