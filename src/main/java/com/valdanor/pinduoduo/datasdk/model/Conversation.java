/*
 * Abstract conversation record holding a chat's identity, display data, unread count and read
 * position, last-message pointers, timestamps, and two extension objects that are always present.
 * Instances come from createConv, which asks the SdkInstance for the given identifier to build a
 * concrete subclass. Subclasses supply getIdentifier and may override convPrepare. The unread
 * count shown to the user combines the numeric counter with a mark-unread flag kept in
 * ConversationExt. The extension setters drop null, so code that reads the extensions never meets
 * null.
 */
package com.valdanor.pinduoduo.datasdk.model;

import android.text.TextUtils;

import com.valdanor.pinduoduo.datasdk.SdkInstance;

import java.io.Serializable;
import java.util.List;

public abstract class Conversation {
    
    private Long id;//id
    private String uniqueId;//唯一id
    private String nickName;//会话昵称
    private String logo;//会话头像
    private String draft;//草稿
    private boolean isTop;//是否置顶
    private boolean isPin;
    private int remindType;//消息免打扰
    private int unreadCount;//未读数
    /**
     * Kept separately from lastMsgId, and nothing here ties the two together; each setter changes
     * only its own field.
     */
    private long lastLocalId;
    private String lastMsgId;
    /**
     * Likewise independent of lastReadMsgId, so a caller moving the read position sets whichever
     * of the two it needs.
     */
    private long lastReadLocalId;
    private String lastReadMsgId;
    private long displayTime;
    private long updateTime;
    private String summary; // 会话摘要
    private int lastMessageStatus; // 最后一条消息的状态
    /**
     * Created eagerly and never replaced by null, because setConversationExt ignores null. This
     * lets getAllUnreadCount read conversationSetUnread without a null check.
     */
    private ConversationExt conversationExt = new ConversationExt();
    private ConversationTempExt conversationTempExt = new ConversationTempExt();

    /**
     * Construction is delegated to the open-point service of the SdkInstance keyed by identifier,
     * so that service decides which concrete subclass comes back. The same string selects both the
     * SDK instance and the conversation kind.
     */
    public static Conversation createConv(String identifier) {
        return SdkInstance.getInstance(identifier).getOpenPointService().createConvByIdentifier(identifier);
    }

    /**
     * for override
     */
    public void convPrepare(List<Conversation> messages) {

    }

    /**
     * Abstract; each concrete subclass returned by createConv supplies its own value.
     */
    public abstract String getIdentifier();

    /**
     * Returns the count to show: the real counter wins when it is at least 1. Otherwise a
     * conversationSetUnread value of "1" reports one unread. For example, unreadCount 0 with the
     * flag "1" gives 1, and unreadCount 3 gives 3 whatever the flag holds.
     */
    public int getAllUnreadCount() {
        if (unreadCount >= 1) {
            return unreadCount;
        }
        // TextUtils.equals accepts null, so an unset flag just fails the match instead of
        // throwing.
        if (TextUtils.equals(conversationExt.conversationSetUnread, "1")) {
            return 1;
        } else {
            // Reached only when the counter is below 1 and the flag is not "1", so this returns 0
            // or whatever non-positive value was stored.
            return unreadCount;
        }
    }

    public ConversationExt getConversationExt() {
        return conversationExt;
    }

    public ConversationTempExt getConversationTempExt() {
        return conversationTempExt;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public String getDraft() {
        return this.draft;
    }

    public Long getId() {
        return this.id;
    }

    public long getLastLocalId() {
        return lastLocalId;
    }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public long getLastReadLocalId() {
        return lastReadLocalId;
    }

    public String getLastReadMsgId() {
        return lastReadMsgId;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getNickName() {
        return this.nickName;
    }

    public int getRemindType() {
        return remindType;
    }

    public String getSummary() {
        return summary;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isPin() {
        return isPin;
    }

    public boolean isTop() {
        return this.isTop;
    }

    public void setConversationExt(ConversationExt conversationExt) {
        if (conversationExt == null) {
            return;
        }
        this.conversationExt = conversationExt;
    }

    public void setConversationTempExt(ConversationTempExt conversationTempExt) {
        if (conversationTempExt == null) {
            return;
        }
        this.conversationTempExt = conversationTempExt;
    }

    public void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public void setId(Long id) {
        this.id = id;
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

    public void setPin(boolean pin) {
        isPin = pin;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTop(boolean top) {
        this.isTop = top;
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
        // Nested extensions print through their own toString. ConversationTempExt has no override,
        // so it shows Object's default class-and-hash form.
        return "Conversation{" +
                "id=" + id +
                ", uniqueId='" + uniqueId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", logo='" + logo + '\'' +
                ", draft='" + draft + '\'' +
                ", isTop=" + isTop +
                ", isPin=" + isPin +
                ", remindType=" + remindType +
                ", unreadCount=" + unreadCount +
                ", lastLocalId=" + lastLocalId +
                ", lastMsgId='" + lastMsgId + '\'' +
                ", lastReadLocalId=" + lastReadLocalId +
                ", lastReadMsgId='" + lastReadMsgId + '\'' +
                ", displayTime=" + displayTime +
                ", updateTime=" + updateTime +
                ", summary='" + summary + '\'' +
                ", lastMessageStatus=" + lastMessageStatus +
                ", conversationExt=" + conversationExt +
                ", conversationTempExt=" + conversationTempExt +
                '}';
    }

    /**
     * Loosely typed extras, mostly strings. getAllUnreadCount reads conversationSetUnread as a "1"
     * flag. The String isTop here is distinct from the boolean isTop on Conversation, and nothing
     * keeps them in step.
     */
    public static class ConversationExt {
        public String lastReplyMsg;
        public String conversationMentionText;
        public String conversationMentionTextMsgid;
        public String conversationMentionTextPriority;
        public String conversationSetUnread;
        public String lastOppositeReadMsgid;
        public String groupMessageFrequenceControl;
        public String selfUniqueId;
        public String convUniqueId;
        public String isTop;
        public boolean isTransOutConv;

        @Override
        public String toString() {
            // Prints a subset: selfUniqueId, convUniqueId and isTop are left out of the text.
            return "ConversationExt{" +
                    ", lastReplyMsg='" + lastReplyMsg + '\'' +
                    ", conversationMentionText='" + conversationMentionText + '\'' +
                    ", conversationMentionTextMsgid='" + conversationMentionTextMsgid + '\'' +
                    ", conversationMentionTextPriority='" + conversationMentionTextPriority + '\'' +
                    ", conversationSetUnread='" + conversationSetUnread + '\'' +
                    ", lastOppositeReadMsgid='" + lastOppositeReadMsgid + '\'' +
                    ", groupMessageFrequenceControl='" + groupMessageFrequenceControl + '\'' +
                    ", isTransOutConv=" + isTransOutConv +
                    '}';
        }
    }

    /**
     * Empty holder, attached eagerly so getConversationTempExt never returns null.
     */
    public static class ConversationTempExt {

    }

    /**
     * Both fields are static, so they are shared across the whole class rather than stored per
     * object; count starts at 0 and initialValue at 1. Java serialization does not write static
     * fields, so implementing Serializable carries neither value.
     */
    public static class ConversationConfig implements Serializable {
        public static int count = 0;
        public static int initialValue = 1;
    }
}
