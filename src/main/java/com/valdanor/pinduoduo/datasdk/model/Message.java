/*
 * Abstract chat message. It holds server and client ids, a numeric type, sender and receiver
 * unique ids, time, status, a raw JSON info payload with a lazily parsed typed view, a summary and
 * two extension objects. Concrete types come from the SdkInstance's open-point service through
 * createMessage. Subclasses supply preparation, conversion from a RemoteMessage, the summary text
 * and display rules. The six-argument createMessage fills an outgoing message in a fixed order
 * that ends with parseSummary. Typed info is parsed from infoObj on first request and cached until
 * setInfo replaces the JSON.
 */
package com.valdanor.pinduoduo.datasdk.model;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.datasdk.SdkInstance;
import com.valdanor.pinduoduo.entity.chat.BaseInfo;
import com.valdanor.pinduoduo.datasdk.base.RequestCallback;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.pinduoduo.datasdk.service.httpcall.model.RemoteMessage;

import java.util.List;

public abstract class Message {
    /**
     * Boxed, so it stays null until setId assigns it.
     */
    private Long id; //id
    private String msgId; //消息id
    private String clientMsgId; //本地消息id
    private int type;
    private String fromUniqueId;
    private String toUniqueId;
    private long time;
    private int status;
    private JsonObject infoObj;
    /**
     * Transient, so Java serialization and Gson's default settings both skip it. Only infoObj is
     * carried, and the typed view is rebuilt on demand.
     */
    private transient BaseInfo info; // infoObj 的解析结果缓存
    private String summary; // 消息摘要
    /**
     * Created eagerly and never swapped for null, so createMessage can write content, fromMe and
     * chatTypeId straight into it.
     */
    private MessageExt messageExt = new MessageExt();
    private MessageTempExt messageTempExt = new MessageTempExt();

    /**
     * The identifier picks which SdkInstance to ask, and that instance's open-point service picks
     * the concrete subclass from the numeric type.
     */
    public static Message createMessage(String identifier, int type) {
        return SdkInstance.getInstance(identifier).getOpenPointService().createMsgByType(type);
    }

    /**
     * A message that this side sends: from fromUniqueId to toUniqueId with its info and the text
     * beside it (may be null), stamped now (seconds), from me, and not sent yet (status 0).
     */
    public static Message createMessage(String identifier, int type, String content, String fromUniqueId,
            String toUniqueId, JsonObject info) {
        Message message = createMessage(identifier, type);
        // Type is set again so the field holds the requested value whatever the factory filled in.
        message.setType(type);
        message.setFromUniqueId(fromUniqueId);
        message.setToUniqueId(toUniqueId);
        // Stored in seconds, not milliseconds; for example, 1700000000123 ms becomes 1700000000.
        message.setTime(System.currentTimeMillis() / 1000);
        message.setStatus(0);
        // Goes through setInfo, which also drops any cached typed info.
        message.setInfo(info);
        message.getMessageExt().content = content;
        message.getMessageExt().fromMe = true;
        // The chat type comes from the same per-identifier service that built the message.
        message.getMessageExt().chatTypeId = SdkInstance.getInstance(identifier).getOpenPointService().getChatTypeId(identifier);
        // Runs last so the subclass's parseSummary already sees the type, info and ext content in
        // place.
        message.setSummary(message.parseSummary());
        return message;
    }

    /**
     * Subclass hook; the prepared message is reported through the callback, not returned.
     */
    public abstract void prepare(String identifier, RequestCallback<Message> listener);

    /**
     * Subclass hook that turns a RemoteMessage into a JsonObject for its message type.
     */
    public abstract JsonObject convertRemoteMsg(RemoteMessage remoteMessage);

    public String getClientMsgId() {
        return clientMsgId;
    }

    /**
     * 根据当前会话Id获取对话方id
     */
    public String getConvUniqueId(String convUniqueId) {
        // Example: for a message from A to B, passing B returns A, while passing A or any other id
        // returns B. A null argument matches only a null toUniqueId.
        if (TextUtils.equals(convUniqueId, this.toUniqueId)) {
            return this.fromUniqueId;
        }
        return this.toUniqueId;
    }

    public String getFromUniqueId() {
        return fromUniqueId;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the raw JSON as stored, not the parsed cache.
     */
    public JsonObject getInfo() {
        return infoObj;
    }

    /**
     * The first call parses infoObj into cls through JsonUtil and caches the result. Later calls
     * return the cache cast to T without looking at cls, so the first class requested sets the
     * cached type until setInfo clears it. A null parse result is not cached, so the next call
     * parses again.
     */
    public <T extends BaseInfo> T getInfo(Class<T> cls) {
        if (info == null) {
            T tInfo = JsonUtil.fromJson(infoObj, cls);
            info = tInfo;
            return tInfo;
        }
        return (T) info;
    }

    public MessageExt getMessageExt() {
        return messageExt;
    }

    public MessageTempExt getMessageTempExt() {
        return messageTempExt;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * parse summary of message
     */
    public abstract String parseSummary();

    public String getSummary() {
        return summary;
    }

    public long getTime() {
        return time;
    }

    public String getToUniqueId() {
        return toUniqueId;
    }

    public int getType() {
        return type;
    }

    public abstract boolean showNameOnConversation();

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public void setFromUniqueId(String fromUniqueId) {
        this.fromUniqueId = fromUniqueId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInfo(JsonObject infoObj) {
        this.infoObj = infoObj;
        // Clearing the cache keeps getInfo(cls) from returning an object parsed from the previous
        // JSON.
        this.info = null;
    }

    public void setMessageExt(MessageExt messageExt) {
        // Null is ignored, so getMessageExt never returns null.
        if (messageExt == null) {
            return;
        }
        this.messageExt = messageExt;
    }

    public void setMessageTempExt(MessageTempExt messageTempExt) {
        if (messageTempExt == null) {
            return;
        }
        this.messageTempExt = messageTempExt;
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

    public abstract boolean showUnread();


    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", msgId='" + msgId + '\'' +
                ", clientMsgId='" + clientMsgId + '\'' +
                ", type=" + type +
                ", fromUniqueId='" + fromUniqueId + '\'' +
                ", toUniqueId='" + toUniqueId + '\'' +
                ", time=" + time +
                ", status=" + status +
                ", infoObj=" + infoObj +
                ", info=" + info +
                ", summary='" + summary + '\'' +
                ", messageExt=" + messageExt +
                ", messageTempExt=" + messageTempExt +
                '}';
    }

    /**
     * Loosely typed extras. createMessage sets content, fromMe and chatTypeId here. Context, quote
     * and business context are kept as raw JsonObjects.
     */
    public static class MessageExt {
        public String signature;
        public String convId;
        public int chatTypeId;
        public String originToUniqueId;
        public int dataSDKSyncType;
        public JsonObject context;
        public String content;
        public String templateName;
        public JsonObject quoteMsg;
        public boolean fromMe;
        public boolean newMsgTextKey;
        public String historyMessage; // 历史消息
        public JsonObject bizContext;
        public String lastRevokeMessage; //最后一条撤回消息
        public String quoteMsgRevoked; //引用的消息被撤回
        public String msgImgLocalPath;// 图片消息 msgId 与本地路径的关系，
        public String msgVideoLocalPath;// 视频消息 msgId 与本地路径的关系，

        @Override
        public String toString() {
            // Prints a subset: historyMessage and bizContext are not included.
            return "MessageExt{" +
                    "chatTypeId=" + chatTypeId +
                    ", fromMe=" + fromMe +
                    ", signature='" + signature + '\'' +
                    ", convId='" + convId + '\'' +
                    ", originToUniqueId='" + originToUniqueId + '\'' +
                    ", dataSDKSyncType=" + dataSDKSyncType +
                    ", content='" + content + '\'' +
                    ", context=" + context +
                    ", templateName='" + templateName + '\'' +
                    ", quoteMsg=" + quoteMsg +
                    ", newMsgTextKey=" + newMsgTextKey +
                    ", lastRevokeMessage='" + lastRevokeMessage + '\'' +
                    ", quoteMsgRevoked='" + quoteMsgRevoked + '\'' +
                    ", msgImgLocalPath='" + msgImgLocalPath + '\'' +
                    ", msgVideoLocalPath='" + msgVideoLocalPath + '\'' +
                    '}';
        }
    }

    public static class MessageTempExt {

    }

    /**
     * Not a field of Message. It is a plain holder whose mention_priority starts at 100 and whose
     * other fields start at Java defaults.
     */
    public static class MessageContext {
        public boolean no_create_conv;
        public int top_place;
        public boolean mention_all;
        public List<MentionUser> mention_users;
        public int mention_priority = 100;
        public String mention_text;
        public int unread;
        public String can_reply;
        public String can_forward;
        public String can_merge_forward;
        public String can_withdraw;
    }

    /**
     * A User with an is_me flag added; this is the element type of mention_users.
     */
    public static class MentionUser extends User {
        public boolean is_me;
    }
}
