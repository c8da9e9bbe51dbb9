/*
 * Holds one user row as a mutable bean with a boxed id and five string fields; setters store
 * values as given, getters return them, and toString prints all six fields.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

public class UserInfoPO {

  /**
   * Null until set, since the no-argument constructor assigns nothing.
   */
  private Long   id;
  private String uniqueId;
  private String nickname;
  private String remarkName;
  private String avatar;
  private String userExt;

  public UserInfoPO() {
  }

  public String getAvatar() {
    return this.avatar;
  }

  public Long getId() {
    return this.id;
  }

  public String getNickname() {
    return this.nickname;
  }

  public String getRemarkName() {
    return this.remarkName;
  }

  public String getUniqueId() {
    return this.uniqueId;
  }

  public String getUserExt() {
    return this.userExt;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setRemarkName(String remarkName) {
    this.remarkName = remarkName;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  public void setUserExt(String userExt) {
    this.userExt = userExt;
  }

  @Override
  public String toString() {
    // Every field except id is quoted, so a fresh object prints UserInfoPO{id=null,
    // uniqueId='null', ...} with each string shown as 'null'.
    return "UserInfoPO{" +
            "id=" + id +
            ", uniqueId='" + uniqueId + '\'' +
            ", nickname='" + nickname + '\'' +
            ", remarkName='" + remarkName + '\'' +
            ", avatar='" + avatar + '\'' +
            ", userExt='" + userExt + '\'' +
            '}';
  }
}
