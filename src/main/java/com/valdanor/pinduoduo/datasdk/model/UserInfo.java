/*
 * Holds a user for display: names, avatar, pinyin strings and a friend flag, with getDisplayName
 * choosing which name to show. Unlike the PO classes it has no id field.
 */
package com.valdanor.pinduoduo.datasdk.model;

import android.text.TextUtils;

public class UserInfo {
  private String  uniqueId;
  private String  nickname;
  private String  remarkName;
  private String  avatar;
  private String  nickNamePinyin;
  private String  remarkNamePinyin;
  /**
   * Primitive, so a new instance reports isFriend() as false until setFriend(true) is called.
   */
  private boolean isFriend;

  public UserInfo() {
  }

  public String getAvatar() {
    return this.avatar;
  }

  /**
   * Uses remarkName whenever TextUtils.isEmpty finds it non-empty, and otherwise returns nickname
   * even if that is null or empty. For example, remarkName "" and nickname "abc" give "abc".
   */
  public String getDisplayName(){
    if(!TextUtils.isEmpty(remarkName)){
      return remarkName;
    }else{
      return nickname;
    }
  }

  public String getNickNamePinyin() {
    return this.nickNamePinyin;
  }

  public String getNickname() {
    return this.nickname;
  }

  /**
   * getPinyin and setPinyin read and write remarkNamePinyin, not nickNamePinyin, which has its own
   * accessors.
   */
  public String getPinyin() {
    return remarkNamePinyin;
  }

  public String getRemarkName() {
    return this.remarkName;
  }

  public String getUniqueId() {
    return this.uniqueId;
  }

  public boolean isFriend() {
    return this.isFriend;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setFriend(boolean friend) {
    this.isFriend = friend;
  }

  public void setNickNamePinyin(String nickNamePinyin) {
    this.nickNamePinyin = nickNamePinyin;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public void setPinyin(String pinyin) {
    this.remarkNamePinyin = pinyin;
  }

  public void setRemarkName(String remarkName) {
    this.remarkName = remarkName;
  }

  public void setUniqueId(String uniqueId) {
    this.uniqueId = uniqueId;
  }

  @Override
  public String toString() {
    return "UserInfo{" +
            "uniqueId='" + uniqueId + '\'' +
            ", nickname='" + nickname + '\'' +
            ", remarkName='" + remarkName + '\'' +
            ", avatar='" + avatar + '\'' +
            ", nickNamePinyin='" + nickNamePinyin + '\'' +
            ", remarkNamePinyin='" + remarkNamePinyin + '\'' +
            ", isFriend=" + isFriend +
            '}';
  }
}
