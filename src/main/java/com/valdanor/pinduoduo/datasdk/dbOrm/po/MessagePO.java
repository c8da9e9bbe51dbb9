/*
 * Holds one message record as a mutable bean: identifiers, sender and receiver ids, a time, a type
 * and a status as ints, and string payload fields. Setters assign and getters return with no
 * checks, and toString prints all eleven fields.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

public class MessagePO {

  /**
   * Only id is boxed, so it stays null on a new instance while type, time and status start at 0. A
   * 0 in those fields cannot be told apart from a value that was set to 0.
   */
  private Long   id;
  private String msgId;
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

  /**
   * The no-argument constructor sets nothing, leaving every reference field null.
   */
  public MessagePO() {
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

  public String getMsgId() {
    return this.msgId;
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

  public void setMsgId(String msgId) {
    this.msgId = msgId;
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
    // type, time and status are printed as bare numbers while the string fields are quoted, so an
    // unset msgId shows msgId='null'.
    return "MessagePO{" +
            "id=" + id +
            ", msgId='" + msgId + '\'' +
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
