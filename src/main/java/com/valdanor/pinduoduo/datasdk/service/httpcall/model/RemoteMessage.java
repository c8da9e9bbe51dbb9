/*
 * Message payload from the server that Gson maps field by field, exposed through plain getters and
 * setters. Keys with @SerializedName come from snake_case JSON; the others use the field names as
 * written. The info, context, quote and biz-context parts stay as raw JsonObject trees, so their
 * structure is read later by whoever consumes them. The sender and receiver are User objects,
 * which the two unique-id getters encode against a caller-supplied uid.
 */
package com.valdanor.pinduoduo.datasdk.service.httpcall.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.datasdk.model.User;

public class RemoteMessage {

    @SerializedName("client_msg_id")
    protected String clientMsgId;

    @SerializedName("msg_id")
    protected String msgId;

    /**
     * Receiver of the message; encoded into a unique id by getUniqueTo.
     */
    protected User to;

    protected User from;

    /**
     * Timestamp kept as a string exactly as the server sent it.
     */
    protected String ts;

    protected int type;

    /**
     * Left as an unparsed JSON tree, so callers must check its shape before reading fields.
     */
    protected JsonObject info;

    /**
     * Mapped from the JSON key "context" by field name; readable only through getContext and
     * setContext.
     */
    private JsonObject context;

    @SerializedName("quote_msg")
    protected JsonObject quoteMsg;

    @SerializedName("chat_type_id")
    private int chatTypeId;
    private String content;
    @SerializedName("template_name")
    private String templateName;
    @SerializedName("conv_id")
    private String convId;
    /**
     * Set from the payload's from_me key and not derived from comparing from with the local user.
     */
    @SerializedName("from_me")
    protected boolean fromMe;
    /**
     * Public, with no getter or setter, so it is read and written directly.
     */
    @SerializedName("biz_context")
    public JsonObject bizContext;
    private String historyMessage;
    private String signature;

    public int getChatTypeId() {
        return chatTypeId;
    }

    public String getClientMsgId() {
        return clientMsgId;
    }

    public String getContent() {
        return content;
    }

    public JsonObject getContext() {
        return context;
    }

    public String getConvId() {
        return convId;
    }

    public User getFrom() {
        return from;
    }

    public String getHistoryMessage() {
        return historyMessage;
    }

    public JsonObject getInfo() {
        return info;
    }

    public String getMsgId() {
        return msgId;
    }

    public JsonObject getQuoteMsg() {
        return quoteMsg;
    }

    public String getSignature() {
        return signature;
    }

    public String getTemplateName() {
        return templateName;
    }

    public User getTo() {
        return to;
    }

    public String getTs() {
        return ts;
    }

    public int getType() {
        return type;
    }

    /**
     * Encodes the sender with the given uid. GroupResponse passes null in the same position, so
     * the two produce ids in different contexts.
     */
    public String getUniqueFrom(String uid) {
        return User.encodeToUniqueId(uid, from);
    }

    public String getUniqueTo(String uid) {
        return User.encodeToUniqueId(uid, to);
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setChatTypeId(int chatTypeId) {
        this.chatTypeId = chatTypeId;
    }

    public void setClientMsgId(String clientMsgId) {
        this.clientMsgId = clientMsgId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContext(JsonObject context) {
        this.context = context;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public void setFrom(User from) {
        this.from = from;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public void setHistoryMessage(String historyMessage) {
        this.historyMessage = historyMessage;
    }

    public void setInfo(JsonObject info) {
        this.info = info;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setQuoteMsg(JsonObject quoteMsg) {
        this.quoteMsg = quoteMsg;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTo(User to) {
        this.to = to;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setType(int type) {
        this.type = type;
    }
}
