/*
 * Record of one person's membership in a group: ids, the user's nickname, an in-group nickname, a
 * remark name, avatar, role, modification time, pinyin and two extension objects. getDisplayName
 * decides which name to show. The extension setters ignore null, so both extensions are always
 * present.
 */
package com.valdanor.pinduoduo.datasdk.model;

import android.text.TextUtils;

public class GroupMember {
    /**
     * Boxed, so it stays null until setId assigns it.
     */
    private Long id;//id
    private String uniqueId;//唯一id
    private String groupId;//群组id
    private String userNick;//群成员昵称
    private String groupName;//群成员群昵称
    private String remarkName;//群成员备注
    private String avatar;//群成员头像
    private String groupRole;//群身份
    private long modifyTime;//更新时间
    private String pingYin;//拼音
    /**
     * Named groupExt but typed GroupMemberExt; replaced only through setGroupExt, which refuses
     * null.
     */
    private GroupMemberExt groupExt = new GroupMemberExt();
    private GroupMemberTempExt groupTempExt = new GroupMemberTempExt();

    public String getAvatar() {
        return avatar;
    }

    /**
     * The remark name wins when non-empty, otherwise the user nickname is returned. For example,
     * remark "" with nick "Amy" gives "Amy", and remark "Boss" gives "Boss". The in-group nickname
     * in groupName is never consulted, and the result is null when both remark and nick are unset.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(remarkName)) {
            return remarkName;
        }
        return userNick;
    }

    public GroupMemberExt getGroupExt() {
        return groupExt;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupRole() {
        return groupRole;
    }

    public GroupMemberTempExt getGroupTempExt() {
        return groupTempExt;
    }

    public Long getId() {
        return id;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getPingYin() {
        return pingYin;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Null is ignored, so the current extension stays attached and getGroupExt cannot return null.
     */
    public void setGroupExt(GroupMemberExt groupExt) {
        if (groupExt == null) {
            return;
        }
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

    /**
     * Same null rule as setGroupExt, keeping the temp extension always available.
     */
    public void setGroupTempExt(GroupMemberTempExt groupTempExt) {
        if (groupTempExt == null) {
            return;
        }
        this.groupTempExt = groupTempExt;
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
        // Both extension objects print through Object's default toString, since neither nested
        // class overrides it.
        return "GroupMember{" +
                "id=" + id +
                ", uniqueId='" + uniqueId + '\'' +
                ", groupId='" + groupId + '\'' +
                ", userNick='" + userNick + '\'' +
                ", groupName='" + groupName + '\'' +
                ", remarkName='" + remarkName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", groupRole='" + groupRole + '\'' +
                ", modifyTime=" + modifyTime +
                ", pingYin='" + pingYin + '\'' +
                ", groupExt=" + groupExt +
                ", groupTempExt=" + groupTempExt +
                '}';
    }

    /**
     * Empty holder, created eagerly and kept non-null by its setter.
     */
    public static class GroupMemberTempExt {
    }

    /**
     * Separate from the member's own pingYin field; nothing in this class keeps the two in step.
     */
    public static class GroupMemberExt {
        public String userNickPinyin;
    }
}
