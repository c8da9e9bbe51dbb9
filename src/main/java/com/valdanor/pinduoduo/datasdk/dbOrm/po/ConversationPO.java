/*
 * Holds one conversation record as a plain mutable object with seventeen private fields, each with
 * a getter and setter that copy the value in or out with no checks, plus a toString for logging.
 */
package com.valdanor.pinduoduo.datasdk.dbOrm.po;

public class ConversationPO {
    private long displayTime;
    private String draft;
    private String ext;
    /**
     * The only boxed numeric field, so it can be null until assigned; every primitive field starts
     * at 0 on a new object.
     */
    private Long id;
    /**
     * An int rather than a boolean, and no setter limits its range, so any int value can be stored
     * here.
     */
    private int isPin;
    /**
     * Ids of the last message are kept in two forms, a long local id here and a string id in
     * lastMsgId; nothing in this class keeps the two in step.
     */
    private long lastLocalId;
    private int lastMessageStatus;
    private String lastMsgId;
    /**
     * Read-position pair for this conversation, again a long local id plus a string id, set
     * independently of each other.
     */
    private long lastReadLocalId;
    private String lastReadMsgId;
    private String logo;
    private String nickName;
    private int remindType;
    private String summary;
    private String uniqueId;
    private int unreadCount;
    private long updateTime;

    public long getDisplayTime() {
        return this.displayTime;
    }

    public String getDraft() {
        return this.draft;
    }

    public String getExt() {
        return this.ext;
    }

    public Long getId() {
        return this.id;
    }

    public int getIsPin() {
        return this.isPin;
    }

    public long getLastLocalId() {
        return this.lastLocalId;
    }

    public int getLastMessageStatus() {
        return this.lastMessageStatus;
    }

    public String getLastMsgId() {
        return this.lastMsgId;
    }

    public long getLastReadLocalId() {
        return this.lastReadLocalId;
    }

    public String getLastReadMsgId() {
        return this.lastReadMsgId;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getNickName() {
        return this.nickName;
    }

    public int getRemindType() {
        return this.remindType;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Accepts null, which clears the id back to its unset state.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setIsPin(int isPin) {
        this.isPin = isPin;
    }

    public void setLastLocalId(long lastLocalId) {
        this.lastLocalId = lastLocalId;
    }

    public void setLastMessageStatus(int lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public void setLastReadLocalId(long lastReadLocalId) {
        this.lastReadLocalId = lastReadLocalId;
    }

    public void setLastReadMsgId(String lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null' and an empty
        // string as ''; numbers print bare, and fields appear in a fixed order starting with id
        // and uniqueId rather than in declaration order.
        return "ConversationPO{" + "id=" + this.id + ", uniqueId='" + this.uniqueId + '\'' + ", nickName='" + this.nickName + '\'' + ", logo='" + this.logo + '\'' + ", draft='" + this.draft + '\'' + ", isPin=" + this.isPin + ", remindType=" + this.remindType + ", unreadCount=" + this.unreadCount + ", lastLocalId=" + this.lastLocalId + ", lastMsgId='" + this.lastMsgId + '\'' + ", lastReadLocalId=" + this.lastReadLocalId + ", lastReadMsgId='" + this.lastReadMsgId + '\'' + ", displayTime=" + this.displayTime + ", updateTime=" + this.updateTime + ", summary='" + this.summary + '\'' + ", lastMessageStatus=" + this.lastMessageStatus + ", ext='" + this.ext + '\'' + '}';
    }
}
