/*
 * Carries one group as a mutable bean, with the member list held as a List of strings beside
 * scalar fields. Each setter stores its argument unchanged, each getter returns it, and toString
 * joins the values into one line.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

import java.util.List;

public class GroupPO {

  private Long         id;
  private String       groupId;
  private String       groupName;
  /**
   * Null until set, because the constructor creates no empty list.
   */
  private List<String> groupMembers;
  private String       ownerId;
  private long         modifyTime;
  private String       pingYin;
  private String       groupExt;
  private String       avatar;

  public GroupPO() {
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

  public List<String> getGroupMembers() {
    return this.groupMembers;
  }

  public String getGroupName() {
    return this.groupName;
  }

  public Long getId() {
    return this.id;
  }

  public long getModifyTime() {
    return this.modifyTime;
  }

  public String getOwnerId() {
    return this.ownerId;
  }

  public String getPingYin() {
    return this.pingYin;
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

  /**
   * Stores the caller's list reference itself, so later changes to that list, or to the one
   * returned by getGroupMembers, show up in this object and the other way round.
   */
  public void setGroupMembers(List<String> groupMembers) {
    this.groupMembers = groupMembers;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setModifyTime(long modifyTime) {
    this.modifyTime = modifyTime;
  }

  public void setOwnerId(String ownerId) {
    this.ownerId = ownerId;
  }

  public void setPingYin(String pingYin) {
    this.pingYin = pingYin;
  }

  @Override
  public String toString() {
    // groupMembers is printed through the list's own toString without quotes, for example [a, b]
    // for an ArrayList, or null when it is unset.
    return "GroupPO{" +
            "id=" + id +
            ", groupId='" + groupId + '\'' +
            ", groupName='" + groupName + '\'' +
            ", groupMembers=" + groupMembers +
            ", ownerId='" + ownerId + '\'' +
            ", modifyTime=" + modifyTime +
            ", pingYin='" + pingYin + '\'' +
            ", groupExt='" + groupExt + '\'' +
            '}';
  }
}
