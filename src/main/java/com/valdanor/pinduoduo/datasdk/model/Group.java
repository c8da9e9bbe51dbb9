/*
 * Plain record of a group chat: identity, name, avatar, member id list, owner, modification time,
 * a pinyin string and two extension objects. Getters never return a null member list or null
 * extensions. getGroupMembers substitutes an empty list, and the extension setters ignore null.
 */
package com.valdanor.pinduoduo.datasdk.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
    /**
     * Boxed, so it stays null until setId assigns it.
     */
    private Long id;//id
    private String groupId;//群组唯一id
    private String groupName;//群组名称
    private String avatar;//群组头像
    /**
     * May be null; getGroupMembers hides that from readers, but toString does not.
     */
    private List<String> groupMembers;//群成员
    private String ownerId;//群主
    private long modifyTime;//更新时间
    private String pingYin;//拼音

    private GroupExt groupExt = new GroupExt();
    private GroupTempExt groupTempExt = new GroupTempExt();

    public String getAvatar() {
        return avatar;
    }

    public GroupExt getGroupExt() {
        return groupExt;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * When no list is set, returns a new empty list on each call; adding to it stores nothing on
     * the group, so members must be attached through setGroupMembers. Otherwise it returns the
     * stored list itself, so changes made through it show up in this group.
     */
    public List<String> getGroupMembers() {
        if (groupMembers == null) {
            return new ArrayList<>();
        }
        return groupMembers;
    }

    public String getGroupName() {
        return groupName;
    }

    public GroupTempExt getGroupTempExt() {
        return groupTempExt;
    }

    public Long getId() {
        return id;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPingYin() {
        return pingYin;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
 
    /**
     * Null is ignored, so the existing extension object stays attached and getGroupExt keeps
     * returning it.
     */
    public void setGroupExt(GroupExt groupExt) {
        if (groupExt == null) {
            return;
        }
        this.groupExt = groupExt;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Stores the given reference as is; null is accepted here and later read back as an empty
     * list.
     */
    public void setGroupMembers(List<String> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupTempExt(GroupTempExt groupTempExt) {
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

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPingYin(String pingYin) {
        this.pingYin = pingYin;
    }

    @Override
    public String toString() {
        // Prints the raw groupMembers field, so an unset list shows as null even though
        // getGroupMembers would return an empty list.
        return "Group{" +
                "id=" + id +
                ", groupId='" + groupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", groupMembers=" + groupMembers +
                ", ownerId='" + ownerId + '\'' +
                ", modifyTime=" + modifyTime +
                ", pingYin='" + pingYin + '\'' +
                ", groupExt=" + groupExt +
                ", groupTempExt=" + groupTempExt +
                '}';
    }

    /**
     * Extra group data: notice text, a banner-visibility flag, a member count and a version
     * number. groupMemberSize is a separate field, and nothing here derives it from the size of
     * groupMembers.
     */
    public static class GroupExt {
        public String groupNotice;
        public boolean groupNoticeBannerShouldShow;
        public int groupMemberSize;
        public long version;

        @Override
        public String toString() {
            return "GroupExt{" +
                    "groupNotice='" + groupNotice + '\'' +
                    ", groupNoticeBannerShouldShow=" + groupNoticeBannerShouldShow +
                    ", groupMemberSize=" + groupMemberSize +
                    ", version=" + version +
                    '}';
        }
    }

    /**
     * Empty holder, kept non-null by setGroupTempExt so callers can always fetch it.
     */
    public static class GroupTempExt {

    }
}
