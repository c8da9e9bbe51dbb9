/*
 * Holds one group member's row as a mutable bean: a no-argument constructor, a getter and a setter
 * per field with no checks or conversion, and a toString that prints every field. Values pass
 * straight through, so whatever the caller sets, null included, is what it later reads back.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

public class GroupMemberPO {

  /**
   * Boxed Long, so id stays null until setId is called, unlike the primitive modifyTime below.
   */
  private Long   id;
  private String uniqueId;
  private String groupId;
  private String groupName;
  private String userNick;
  private String remarkName;
  private String avatar;
  private String groupRole;
  /**
   * Primitive long, so a new instance reads 0 here rather than null.
   */
  private long   modifyTime;
  private String pingYin;
  private String groupExt;

  public GroupMemberPO() {
  }

  public String getAvatar() {
    return this.avatar;
  }

  public String getGroupExt() {
    return this.groupExt;
  }

  public String getGroupId() {
    return this.groupId;
  }

  public String getGroupName() {
    return this.groupName;
  }

  public String getGroupRole() {
    return this.groupRole;
  }

  public Long getId() {
    return this.id;
  }

  public long getModifyTime() {
    return this.modifyTime;
  }

  public String getPingYin() {
    return this.pingYin;
  }

  public String getRemarkName() {
    return this.remarkName;
  }

  public String getUniqueId() {
    return this.uniqueId;
  }

  public String getUserNick() {
    return this.userNick;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setGroupExt(String groupExt) {
    this.groupExt = groupExt;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setGroupRole(String groupRole) {
    this.groupRole = groupRole;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setModifyTime(long modifyTime) {
    this.modifyTime = modifyTime;
  }

  public void setPingYin(String pingYin) {
    this.pingYin = pingYin;
  }

  public void setRemarkName(String remarkName) {
    this.remarkName = remarkName;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public void setUserNick(String userNick) {
    this.userNick = userNick;
  }

  @Override
  public String toString() {
    // String fields are wrapped in single quotes after concatenation, so a null uniqueId prints as
    // uniqueId='null', the same text as the four-letter string "null". id and modifyTime print
    // unquoted, so a fresh object shows id=null and modifyTime=0.
    return "GroupMemberPO{" +
            "id=" + id +
            ", uniqueId='" + uniqueId + '\'' +
            ", groupId='" + groupId + '\'' +
            ", groupName='" + groupName + '\'' +
            ", userNick='" + userNick + '\'' +
            ", remarkName='" + remarkName + '\'' +
            ", avatar='" + avatar + '\'' +
            ", groupRole='" + groupRole + '\'' +
            ", modifyTime=" + modifyTime +
            ", pingYin='" + pingYin + '\'' +
            ", groupExt='" + groupExt + '\'' +
            '}';
  }
}
