/*
 * Chat message model read from JSON and also built locally through getInstance. Several getters
 * fill gaps lazily and store the result in the field: from and to get empty participants, msg_id
 * gets a millisecond timestamp, and rich_text and placeHolder are parsed from the info object.
 * equals and hashCode use the msg_id text, compareTo uses its numeric value. The conversation id
 * and mall id are derived from the two participants, compared with the logged-in uid.
 */
package com.valdanor.pinduoduo.entity.chat;

import android.text.TextUtils;

import com.melvetor.android.common.auth.AuthInfo;
import com.melvetor.android.common.websocket.MsgIdGenerator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.app_chat_api.R;
import com.valdanor.pinduoduo.basekit.log.LogUtils;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.conversation.CidUtils;
import com.valdanor.pinduoduo.util.ResourceStrings;

import java.io.Serializable;

public class LstMessage extends BaseMessage implements Serializable, Comparable<LstMessage> {

    private static final long serialVersionUID = 2447221599751841477L;
    protected int type;
    protected ChatParticipant to;
    protected ChatParticipant from;
    /**
     * -1 means no sub type until one is set or read.
     */
    protected int sub_type = -1;
    protected int show_time;
    protected String refer_page_name;
    protected String msg_id;
    protected String ts;
    protected int is_rich_text;
    protected int is_system_hint;
    protected int is_hide;
    protected String avatar;
    protected int is_faq = 0;
    /**
     * Raw payload object; getRich_text and getPlaceHolder parse it on demand.
     */
    protected JsonObject info;
    /**
     * Either read directly or filled once from info by getRich_text.
     */
    protected RichText rich_text;
    protected String status;
    protected int identity;
    protected boolean raw;
    /**
     * transient, so Java serialization drops it and getPlaceHolder rebuilds it from info after the
     * object is restored.
     */
    protected transient String placeHolder;

    protected String client_msg_id;

    /**
     * Exposed through getMall_name and setMall_name, whose names differ from the field name.
     */
    private String mallName;
    /**
     * Exposed through getLogo and setLogo.
     */
    private String mall_logo;

    @SerializedName("auto_click")
    private int autoClick = 0;

    @SerializedName("show_auto")
    private boolean showAuto;

    /**
     * 假设消息发送后的状态
     */
    private int sendStatus = -1;
    @SerializedName("show_auto_hint")
    private String showAutoHint;
    /**
     * Has a getter but no setter, so it changes only through reflection.
     */
    private boolean user_has_read;
    @SerializedName("source_id")
    private int sourceId;
    /**
     * 卡片消息过期时间戳
     */
    @SerializedName("expire_time")
    private long expireTime = -1;

    /**
     * 0:消息非完整消息;1:消息完整
     */
    @SerializedName("is_finish_msg")
    public int isFinishMsg = -1;
    /**
     * Kept as an untyped JsonElement; nothing here parses it.
     */
    @SerializedName("biz_context")
    private JsonElement bizContext;

    @SerializedName("jump_from_mall")
    private String jumpFromMall;

    @SerializedName("sub_state")
    private String subState;

    public LstMessage() {
    }

    public String getMall_name() {
        return mallName;
    }

    public void setMall_name(String mall_name) {
        this.mallName = mall_name;
    }

    public String getLogo() {
        return mall_logo;
    }

    public void setLogo(String logo) {
        this.mall_logo = logo;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public boolean getUserHasRead() {
        return user_has_read;
    }

    public JsonObject getInfo() {
        return info;
    }

    public void setInfo(JsonObject info) {
        this.info = info;
    }

    /**
     * Creates and stores an empty participant when none is set, so getCid and getMallId never
     * dereference null; calling it changes the message.
     */
    public ChatParticipant getFrom() {
        if (from == null) {
            from = new ChatParticipant();
        }

        return from;
    }

    public void setFrom(ChatParticipant from) {
        this.from = from;
    }

    public void setAutoClick(int autoClick) {
        this.autoClick = autoClick;
    }

    public int getAutoClick() {
        return autoClick;
    }


    public ChatParticipant getTo() {
        if (to == null) {
            to = new ChatParticipant();
        }

        return to;
    }

    public void setTo(ChatParticipant to) {
        this.to = to;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    /**
     * An empty or null id is replaced by the current time in milliseconds and stored, so repeated
     * calls agree. equals and hashCode read the field directly and only see such an id once this
     * getter has run.
     */
    public String getMsg_id() {
        if (TextUtils.isEmpty(msg_id)) {
            msg_id = String.valueOf(System.currentTimeMillis());
            LogUtils.d("empty msg_id " + msg_id);
        }
        return msg_id;
    }


    public int getSub_type() {
        return sub_type;
    }

    public void setSub_type(int sub_type) {
        this.sub_type = sub_type;
    }

    public int getIs_faq() {
        return is_faq;
    }

    public void setIs_faq(int is_faq) {
        this.is_faq = is_faq;
    }

    public boolean isShowAuto() {
        return showAuto;
    }

    public void setShowAuto(boolean showAuto) {
        this.showAuto = showAuto;
    }

    public String getShowAutoHint() {
        return showAutoHint;
    }

    public void setShowAutoHint(String showAutoHint) {
        this.showAutoHint = showAutoHint;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public boolean isRichText() {
        // Any positive value counts; 0 and negatives do not.
        return is_rich_text > 0;
    }

    public void setIs_rich_text(int is_rich_text) {
        this.is_rich_text = is_rich_text;
    }

    public RichText getRich_text() {
        // Parses info only while no rich text is set; if parsing yields null, the next call tries
        // again.
        if (rich_text == null && info != null) {
            this.rich_text = JSONFormatUtils.fromJson(info, RichText.class);
        }
        return rich_text;
    }

    public void setRich_text(RichText rich_text) {
        this.rich_text = rich_text;
    }

    /**
     * Only exactly 1 is true; other non-zero values are false.
     */
    public boolean is_system_hint() {
        return is_system_hint == 1;
    }

    public void setIs_system_hint(int is_system_hint) {
        this.is_system_hint = is_system_hint;
    }

    public boolean is_hide() {
        return is_hide == 1;
    }

    public int getIdentity() {
        return identity;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public int getShow_time() {
        return show_time;
    }

    public void setShow_time(int show_time) {
        this.show_time = show_time;
    }

    public String getRefer_page_name() {
        return refer_page_name;
    }

    public void setRefer_page_name(String refer_page_name) {
        this.refer_page_name = refer_page_name;
    }

    public String getJumpFromMall() {
        return jumpFromMall;
    }

    public void setJumpFromMall(String jumpFromMall) {
        this.jumpFromMall = jumpFromMall;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getPlaceHolder() {
        // Tries, in order: a cached value, the placeholder parsed from info, then the app's fixed
        // unsupported-type string. Because that string is also cached, info is not parsed again
        // once any non-empty value is stored.
        if (TextUtils.isEmpty(placeHolder)) {
            if (info != null) {
                PlaceHolderInfo placeHolderInfo = JSONFormatUtils.fromJson(info, PlaceHolderInfo.class);
                if (placeHolderInfo != null) {
                    placeHolder = placeHolderInfo.getPlaceHolder();
                }
            }
            if (TextUtils.isEmpty(placeHolder)) {
                placeHolder = ResourceStrings.getString(R.string.chat_update_app_type_not_support);
            }
        }
        return placeHolder;
    }

    public boolean isIgnoreMessage() {
        // Only a message that is both hidden and a system hint is ignored.
        return is_hide() && is_system_hint();
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    /**
     * Orders by numeric msg_id. Equal numeric ids compare as 0.
     */
    @Override
    public int compareTo(LstMessage rhs) {

        // Long.compare avoids the overflow that subtracting two large ids could cause. Ordering is
        // numeric, so "20" sorts after "3", unlike text order. Each getMsg_id call may assign a
        // timestamp id to a message that has none.
        return Long.compare(NumberUtils2.parseLong(this.getMsg_id()), NumberUtils2.parseLong(rhs.getMsg_id()));
    }

    public static LstMessage getInstance(String mallId) {
        // Uses isGoodsMall false, so the current user is the sender.
        return getInstance(mallId, false);

    }

    public static LstMessage getInstance(String mallId, boolean isGoodsMall) {
        ChatParticipant user = new ChatParticipant();
        user.setRole("user");
        user.setId(AuthInfo.getUid());

        ChatParticipant mall = new ChatParticipant();
        mall.setRole("mall_cs");
        mall.setId(mallId);

        LstMessage lstMessage = new LstMessage();
        // With isGoodsMall true the mall sends to the user; otherwise the user sends to the mall.
        if (isGoodsMall) {
            lstMessage.setFrom(mall);
            lstMessage.setTo(user);
        } else {
            lstMessage.setFrom(user);
            lstMessage.setTo(mall);
        }
        // The same generated value is the msg_id and, after integer division by 1000, the ts; e.g.
        // 5000123 gives ts 5000.
        long value = MsgIdGenerator.generate(System.currentTimeMillis());

        lstMessage.setMsg_id(String.valueOf(value));
        lstMessage.setTs(String.valueOf(value / 1000));
        return lstMessage;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * @return the id of the participant that is not the current user
     */
    public String getMallId() {
        // Compares the logged-in uid with the sender id. If they match, the receiver id is
        // returned; otherwise the sender id, even when neither participant is the current user.
        if (AuthInfo.getUid().equals(getFrom().getId())) {
            return getTo().getId();
        } else {
            return getFrom().getId();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a plain LstMessage. Only the raw
        // msg_id field decides; two null ids are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LstMessage that = (LstMessage) o;

        return msg_id != null ? msg_id.equals(that.msg_id) : that.msg_id == null;
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal messages hash alike.
        return msg_id != null ? msg_id.hashCode() : 0;
    }

    public String getCid() {
        // Passes the receiver id first and the sender id second, each taken from a participant
        // that getTo or getFrom creates if missing.
        return getCid(getTo().getId(), getFrom().getId());
    }


    private String getCid(String to, String from) {
        return CidUtils.getCid(to, from);
    }

    public boolean isMsgFinished() {
        // Both the initial -1 and 0 count as unfinished; only 1 is finished.
        return isFinishMsg == 1;
    }

    public String getClientMsgId() {
        return client_msg_id;
    }

    public void setClientMsgId(String client_msg_id) {
        this.client_msg_id = client_msg_id;
    }

    public JsonElement getBizContext() {
        return bizContext;
    }

    public String getSubState() {
        return subState;
    }

    public void setSubState(String subState) {
        this.subState = subState;
    }
}
