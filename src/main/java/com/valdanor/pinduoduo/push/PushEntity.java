/*
 * Holds one push message payload as a Gson-mapped object, with a few computed accessors on top of
 * plain field access. Fields bind to JSON keys either by their own names or by @SerializedName.
 * Loosely typed sections stay as raw JsonElement trees for later code to read. Some getters
 * substitute defaults for missing data: msg type, tracker info and the banner app list. getMsgId
 * lazily parses and caches an id from the content string. equals and hashCode agree on one fixed
 * subset of about twenty fields, and ignore the rest.
 */
package com.valdanor.pinduoduo.push;

import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.android.common.entity.ForwardProps;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.StringUtil;

import java.util.Collections;
import java.util.List;

public class PushEntity {
    private String title;
    private String content;
    private int type;
    private int show_style;
    private String message;
    /**
     * Key "msg_type"; stays null when the key is absent, and getMsg_type substitutes the default,
     * while equals and hashCode see the raw null.
     */
    @SerializedName("msg_type")
    private String msgType;
    private ForwardProps props;
    private String uid;
    private String cid;

    /**
     * Initializer value 1 applies to objects built by either constructor. Gson uses the no-arg
     * constructor when one exists, so the 1 also survives a payload without "foreground_display".
     */
    private int foreground_display = 1;
    private String notify_sound;

    /**
     * Defaults to -1 rather than 0, so "not sent" can be told apart from group 0 by callers
     * reading getMsg_group.
     */
    private int msg_group = -1;
    private int action = 0;
    private String attach_image;
    private long send_time;
    private long send_time_ms;
    private long expire_time;

    /**
     * Kept as an unparsed JSON tree. equals compares it structurally through JsonElement.equals,
     * so two payloads with the same template content are equal even if parsed separately.
     */
    private JsonElement template;
    @SerializedName("template_name")
    private String legoTemplateName;
    @SerializedName("template_data")
    private JsonElement legoTemplateData;
    @SerializedName("lego_area")
    private JsonElement legoArea;
    @SerializedName("wait_timing")
    private int waitTiming;
    @SerializedName("show_control")
    private JsonElement showControl;

    /**
     * Read-only from Java: there is no setter, so status_bar_icon is only filled through JSON
     * field binding.
     */
    public String getStatus_bar_icon() {
        return status_bar_icon;
    }

    private String status_bar_icon;

    public String getStatus_bar_image() {
        return status_bar_image;
    }

    private String status_bar_image;

    public String getBox_image() {
        return box_image;
    }

    public void setBox_image(String box_image) {
        this.box_image = box_image;
    }

    private String box_image;

    @SerializedName("channel_id")
    private String channelId;

    public String getHw_real_message() {
        return hw_real_message;
    }

    public void setHw_real_message(String hw_real_message) {
        this.hw_real_message = hw_real_message;
    }

    public String getHw_real_title() {
        return hw_real_title;
    }

    public void setHw_real_title(String hw_real_title) {
        this.hw_real_title = hw_real_title;
    }

    /**
     * JSON key "special_message" differs from the field name, so renaming the field is safe but
     * changing the annotation changes what is read.
     */
    @SerializedName("special_message")
    private String hw_real_message;

    @SerializedName("special_title")
    private String hw_real_title;

    public int getVivo_unfold() {
        return vivo_unfold;
    }

    public void setVivo_unfold(int vivo_unfold) {
        this.vivo_unfold = vivo_unfold;
    }

    @SerializedName("vivo_unfold")
    private int vivo_unfold;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * An int flag from key "new_channel"; 0 when absent.
     */
    @SerializedName("new_channel")
    private int allowNewChannel;

    @SerializedName("message_fold_sign")
    private String msgFoldSign;

    @SerializedName("order_sn")
    private String orderSn;


    /**
     * Key "screen_lock_data". toString prints it only when non-null, so its absence leaves no
     * trace in logs.
     */
    @SerializedName("screen_lock_data")
    private JsonElement lockScreenData;


    @SerializedName("forbid_msgbox")
    private int forbid_msgbox;

    /**
     * Defaults to true and, like foreground_display, keeps that value when the JSON omits "renew".
     */
    private boolean renew = true;
    private boolean is_pdd_id_msg;
    private boolean is_msg_sync_first_send;
    @SerializedName("vivo_banner")
    private int vivoBanner;

    /**
     * transient makes Gson skip this field both ways, so it is never read from the payload. Its
     * only source is getMsgId's parse of content.
     */
    private transient String msgId;

    @SerializedName("notification_protocol_version")
    private int notificationProtocolVersion;

    @SerializedName("notification_priority")
    private int notificationPriority;

    @SerializedName("screen_light_up")
    private int screenLightUp;

    @SerializedName("front_icon_style")
    private String front_icon_style;

    @SerializedName("huawei_banner")
    private int huaweiBanner;

    /**
     * StringUtil.getNonNullString is applied so callers get a non-null string even when
     * tracker_info is missing from the payload.
     */
    public String getTrackerInfo() {
        return StringUtil.getNonNullString(trackerInfo);
    }

    @SerializedName("tracker_info")
    private String trackerInfo;

    @SerializedName("is_remind_closed")
    private boolean isRemindClosed;

    @SerializedName("icon_image")
    private String icon_image;

    @SerializedName("icon_text")
    private String icon_text;

    @SerializedName("notice_type")
    private int noticeType;

    @SerializedName("notice_data")
    private JsonElement noticeData;

    @SerializedName("box_popup_data")
    private JsonElement boxPopupData;

    @SerializedName("xiaomi_banner")
    private int xiaomiBanner;

    @SerializedName("oppo_banner")
    private int oppoBanner;

    /**
     * The nested "notification" object is bound into a NotificationEntity; null when the payload
     * has no such key.
     */
    @SerializedName("notification")
    private NotificationEntity newNotificationData;

    @SerializedName("box")
    private BoxEntity box;

    @SerializedName("banner_close_strategy")
    private int bannerCloseStrategy;

    @SerializedName("banner_duration")
    private int bannerDuration;

    /**
     * May be null after parsing; read it through getBannerTopAppList, which guards that case.
     */
    @SerializedName("banner_top_app_list")
    private List<String> bannerTopAppList;

    public int getBannerDuration() {
        return bannerDuration;
    }

    public void setBannerDuration(int bannerDuration) {
        this.bannerDuration = bannerDuration;
    }

    public List<String> getBannerTopAppList() {
        // When the field is null this returns Collections.emptyList(), which is immutable, so
        // callers must not add to the result. Otherwise the stored list itself is returned, and
        // changes to it change this entity.
        return bannerTopAppList == null ? Collections.emptyList() : bannerTopAppList;
    }


    public void setBannerTopAppList(List<String> bannerTopAppList) {
        this.bannerTopAppList = bannerTopAppList;
    }

    public int getWaitTiming() {
        return waitTiming;
    }

    public void setWaitTiming(int waitTiming) {
        this.waitTiming = waitTiming;
    }

    @SerializedName("global")
    private GlobalEntity global;

    public BoxEntity getBox() {
        return box;
    }

    public void setBox(BoxEntity box) {
        this.box = box;
    }

    public GlobalEntity getGlobal() {
        return global;
    }

    public void setGlobal(GlobalEntity global) {
        this.global = global;
    }

    public int getBannerCloseStrategy() {
        return bannerCloseStrategy;
    }

    public void setBannerCloseStrategy(int bannerCloseStrategy) {
        this.bannerCloseStrategy = bannerCloseStrategy;
    }

    /**
     * Plain holder for the "box" object; every field is public and may be null if its key is
     * missing.
     */
    public static class BoxEntity {
        public String content;
        public String attach_image;
        public String title;
        public String summary;
        public String message;
    }

    /**
     * Plain holder for the "global" object, mirroring a subset of the top-level text fields.
     */
    public static class GlobalEntity {

        public String content;
        public String title;
        public String message;
        public String attach_image;
    }

    public int getAllowNewChannel() {
        return allowNewChannel;
    }

    public int getNotificationProtocolVersion() {
        return notificationProtocolVersion;
    }

    /**
     * Bound from JSON key "is_msg_sync_first_send". It is separate from isFirstSyncMsg below, and
     * setting one does not touch the other.
     */
    public boolean getIs_msg_sync_first_send() {
        return is_msg_sync_first_send;
    }

    public void setIs_msg_sync_first_send(boolean is_msg_sync_first_send) {
        this.is_msg_sync_first_send = is_msg_sync_first_send;
    }

    /**
     * No annotation, so Gson would bind it from a key named "isFirstSyncMsg". Otherwise it is set
     * in code through setFirstSync.
     */
    private boolean isFirstSyncMsg;

    public boolean isFirstSyncMsg() {
        return isFirstSyncMsg;
    }

    public void setFirstSync(boolean firstSyncMsg) {
        isFirstSyncMsg = firstSyncMsg;
    }

    /**
     * Gson uses this constructor when present, which is what lets the field initializers
     * (foreground_display 1, msg_group -1, renew true) apply to parsed objects.
     */
    public PushEntity() {
    }

    /**
     * Sets only these six fields; every other field keeps its initializer or Java default, e.g.
     * msg_group stays -1 and renew stays true.
     */
    public PushEntity(String title, String content, int type, String message, ForwardProps props, String msgType) {
        this.title = title;
        this.content = content;
        this.type = type;
        this.message = message;
        this.props = props;
        this.msgType = msgType;
    }

    public boolean isRenew() {
        return renew;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public boolean is_pdd_id_msg() {
        return is_pdd_id_msg;
    }

    public void setIs_pdd_id_msg(boolean is_pdd_id_msg) {
        this.is_pdd_id_msg = is_pdd_id_msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ForwardProps getProps() {
        return props;
    }

    public void setProps(ForwardProps props) {
        this.props = props;
    }

    /**
     * Substitutes "marketing_push" when msg_type was never set. Example: an entity with msgType
     * null and one with msgType "marketing_push" both return "marketing_push" here, yet equals
     * returns false for the pair because it compares the raw field.
     */
    public String getMsg_type() {
        if (msgType == null) {
            return "marketing_push";
        } else {
            return msgType;
        }
    }

    public void setMsg_type(String msg_type) {
        this.msgType = msg_type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }


    public int getForeground_display() {
        return foreground_display;
    }

    public void setForeground_display(int foreground_display) {
        this.foreground_display = foreground_display;
    }

    public int getMsg_group() {
        return msg_group;
    }

    public void setMsg_group(int msg_group) {
        this.msg_group = msg_group;
    }

    public String getAttach_image() {
        return attach_image;
    }

    public void setAttach_image(String attach_image) {
        this.attach_image = attach_image;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getSend_time() {
        return send_time;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    public long getSend_time_ms() {
        return send_time_ms;
    }

    public void setSend_time_ms(long send_time_ms) {
        this.send_time_ms = send_time_ms;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public JsonElement getTemplate() {
        return template;
    }

    public void setTemplate(JsonElement template) {
        this.template = template;
    }

    public String getNotify_sound() {
        return notify_sound;
    }

    public void setNotify_sound(String notify_sound) {
        this.notify_sound = notify_sound;
    }

    /**
     * force_notify has no annotation, so it maps to key "force_notify"; 0 when absent.
     */
    public int getForce_notify() {
        return force_notify;
    }

    public void setForce_notify(int force_notify) {
        this.force_notify = force_notify;
    }

    private int force_notify;

    public int getForbid_msgbox() {
        return forbid_msgbox;
    }

    public void setForbid_msgbox(int forbid_msgbox) {
        this.forbid_msgbox = forbid_msgbox;
    }


    public JsonElement getLegoTemplateData() {
        return legoTemplateData;
    }

    public String getLegoTemplateName() {
        return legoTemplateName;
    }


    public JsonElement getLegoArea() {
        return legoArea;
    }

    public JsonElement getShowControl() {
        return showControl;
    }

    public void setShowControl(JsonElement showControl) {
        this.showControl = showControl;
    }

    public void setRemindClosed(boolean remindClosed) {
        isRemindClosed = remindClosed;
    }

    public boolean isRemindClosed() {
        return isRemindClosed;
    }

    public JsonElement getLockScreenData() {
        return lockScreenData;
    }

    public NotificationEntity getNewNotificationData() {
        return newNotificationData;
    }

    public void setNewNotificationData(NotificationEntity newNotificationData) {
        this.newNotificationData = newNotificationData;
    }

    /**
     * Only a fixed subset of fields takes part. notify_sound, send_time_ms, showControl, channel
     * flags, box, global and other display fields are ignored, so two entities differing only
     * there are equal. Cheap primitive comparisons run before the string and object checks.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushEntity)) {
            return false;
        }

        PushEntity that = (PushEntity) o;

        if (type != that.type) {
            return false;
        }
        if (foreground_display != that.foreground_display) {
            return false;
        }
        if (msg_group != that.msg_group) {
            return false;
        }
        if (action != that.action) {
            return false;
        }
        if (send_time != that.send_time) {
            return false;
        }
        if (expire_time != that.expire_time) {
            return false;
        }
        if (show_style != that.show_style) {
            return false;
        }

        // Each reference field uses the same null-aware pattern: both null counts as equal, one
        // null as unequal, otherwise the values are compared.
        if (title != null ? !SafeCalls.equals(title, that.title) : that.title != null) {
            return false;
        }
        if (content != null ? !SafeCalls.equals(content, that.content) : that.content != null) {
            return false;
        }
        if (message != null ? !SafeCalls.equals(message, that.message) : that.message != null) {
            return false;
        }
        if (msgType != null ? !SafeCalls.equals(msgType, that.msgType) : that.msgType != null) {
            return false;
        }
        if (props != null ? !props.equals(that.props) : that.props != null) {
            return false;
        }
        if (uid != null ? !SafeCalls.equals(uid, that.uid) : that.uid != null) {
            return false;
        }
        if (cid != null ? !SafeCalls.equals(cid, that.cid) : that.cid != null) {
            return false;
        }
        if (attach_image != null ? !SafeCalls.equals(attach_image, that.attach_image) : that.attach_image != null) {
            return false;
        }
        if (box_image != null ? !SafeCalls.equals(box_image, that.box_image) : that.box_image != null) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal and compares strings otherwise, matching the
        // pattern used for the other fields.
        if (!android.text.TextUtils.equals(legoTemplateName, that.legoTemplateName)) {
            return false;
        }
        if (legoTemplateData != null ? !legoTemplateData.equals(that.legoTemplateData) : that.legoTemplateData != null) {
            return false;
        }
        if (channelId != null ? !SafeCalls.equals(channelId, that.channelId) : that.channelId != null) {
            return false;
        }
        // template is compared last; its result is returned directly as the outcome when all
        // earlier fields matched.
        return template != null ? template.equals(that.template) : that.template == null;

    }

    @Override
    public int hashCode() {
        // Hashes exactly the same twenty fields that equals compares, which keeps equal objects
        // hashing alike; a field added to one method must be added to the other. Each step
        // multiplies the running value by 31 before adding the next field's hash, or 0 for null.
        int result = title != null ? SafeCalls.hashCode(title) : 0;
        result = 31 * result + (content != null ? SafeCalls.hashCode(content) : 0);
        result = 31 * result + type;
        result = 31 * result + (message != null ? SafeCalls.hashCode(message) : 0);
        result = 31 * result + (msgType != null ? SafeCalls.hashCode(msgType) : 0);
        result = 31 * result + (props != null ? SafeCalls.hashCode(props) : 0);
        result = 31 * result + (uid != null ? SafeCalls.hashCode(uid) : 0);
        result = 31 * result + (cid != null ? SafeCalls.hashCode(cid) : 0);
        result = 31 * result + foreground_display;
        result = 31 * result + msg_group;
        result = 31 * result + action;
        result = 31 * result + (attach_image != null ? SafeCalls.hashCode(attach_image) : 0);
        result = 31 * result + (box_image != null ? SafeCalls.hashCode(box_image) : 0);
        result = 31 * result + show_style;
        // Folds the 64-bit long into an int by XORing its high and low halves. Example: send_time
        // 0x1_0000_0002 gives 0x1_0000_0002 ^ 0x1 = 0x1_0000_0003, which casts to 3.
        result = 31 * result + (int) (send_time ^ (send_time >>> 32));
        result = 31 * result + (int) (expire_time ^ (expire_time >>> 32));
        result = 31 * result + (template != null ? SafeCalls.hashCode(template) : 0);
        result = 31 * result + (legoTemplateName != null ? SafeCalls.hashCode(legoTemplateName) : 0);
        result = 31 * result + (legoTemplateData != null ? SafeCalls.hashCode(legoTemplateData) : 0);
        result = 31 * result + (channelId != null ? SafeCalls.hashCode(channelId) : 0);

        return result;
    }

    @Override
    public String toString() {
        // Prints more fields than equals uses, including order_sn and the banner flags.
        // lockScreenData appears only when present.
        return "PushEntity{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", type=" + type +
                ", show_style=" + show_style +
                ", message='" + message + '\'' +
                ", msg_type='" + msgType + '\'' +
                ", props=" + props +
                ", uid='" + uid + '\'' +
                ", cid='" + cid + '\'' +
                ", foreground_display=" + foreground_display +
                ", notify_sound=" + notify_sound +
                ", msg_group=" + msg_group +
                ", action=" + action +
                ", attach_image='" + attach_image + '\'' +
                ", box_image='" + box_image + '\'' +
                ", send_time=" + send_time +
                ", expire_time=" + expire_time +
                ", template=" + template +
                ", lego_template_name=" + legoTemplateName +
                ", lego_template_data=" + legoTemplateData +
                ", showControl=" + showControl +
                ", channel_id=" + channelId +
                (lockScreenData != null ? (", screen_lock_data=" + lockScreenData) : "") +
                ", order_sn=" + orderSn +
                ", message_fold_sign=" + msgFoldSign +
                ", hw_real_message=" + hw_real_message +
                ", hw_real_title=" + hw_real_title +
                ", vivo_unfold=" + vivo_unfold +
                ", xiaomi_banner=" + xiaomiBanner +
                ", allowNewChannel=" + allowNewChannel +
                ", oppo_banner=" + oppoBanner +
                ", vivo_banner=" + vivoBanner +
                '}';
    }

    public String getMsgId() {
        // 解析push内容中的msgId
        if (msgId == null && !android.text.TextUtils.isEmpty(content) && content.contains("msgid")) {
            try {
                Uri uri = Uri.parse(content);
                msgId = uri.getQueryParameter("msgid");
                // Content can contain "msgid" without that exact query parameter, e.g.
                // "?xmsgid=1". That case stores "" so the parse is not repeated.
                if (msgId == null) {
                    msgId = "";
                }
            } catch (Exception e) {
                msgId = "";
            }
        }

        return msgId;
    }

    public void setShow_style(int show_style) {
        this.show_style = show_style;
    }

    public int getShow_style() {
        return show_style;
    }

    public int getNoticeType() {
        return noticeType;
    }

    public JsonElement getNoticeData() {
        return noticeData;
    }

    public JsonElement getBoxPopupData() {
        return boxPopupData;
    }

    public void setBoxPopupData(JsonElement boxPopupData) {
        this.boxPopupData = boxPopupData;
    }

    /**
     * True only for a positive notice type; 0, the value when "notice_type" is absent, and
     * negatives count as not resident.
     */
    public boolean isResidentNotice() {
        return noticeType > 0;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public int getNotificationPriority() {
        return notificationPriority;
    }

    public void setNotificationPriority(int notificationPriority) {
        this.notificationPriority = notificationPriority;
    }

    public String getMsgFoldSign() {
        return msgFoldSign;
    }

    public void setMsgFoldSign(String msgFoldSign) {
        this.msgFoldSign = msgFoldSign;
    }

    public int getScreenLightUp() {
        return screenLightUp;
    }

    public void setScreenLightUp(int screenLightUp) {
        this.screenLightUp = screenLightUp;
    }

    public String getIcon_text() {
        return icon_text;
    }

    public void setIcon_text(String icon_text) {
        this.icon_text = icon_text;
    }

    public String getIcon_image() {
        return icon_image;
    }

    public void setIcon_image(String icon_image) {
        this.icon_image = icon_image;
    }

    public String getFront_icon_style() {
        return front_icon_style;
    }

    public void setFront_icon_style(String front_icon_style) {
        this.front_icon_style = front_icon_style;
    }

    /**
     * These int flags and their siblings read 0 when their keys are absent, so a getter cannot
     * tell a missing key from an explicit 0.
     */
    public int getHuaweiBanner() {
        return huaweiBanner;
    }

    public void setHuaweiBanner(int huaweiBanner) {
        this.huaweiBanner = huaweiBanner;
    }

    public int getXiaomiBanner() {
        return xiaomiBanner;
    }

    public void setXiaomiBanner(int xiaomiBanner) {
        this.xiaomiBanner = xiaomiBanner;
    }

    public int getOppoBanner() {
        return oppoBanner;
    }

    public void setOppoBanner(int oppoBanner) {
        this.oppoBanner = oppoBanner;
    }

    public int getVivoBanner() {
        return vivoBanner;
    }

    public void setVivoBanner(int vivoBanner) {
        this.vivoBanner = vivoBanner;
    }
}
