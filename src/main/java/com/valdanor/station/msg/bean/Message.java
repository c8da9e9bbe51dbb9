/*
 * Gson-mapped model of one message. SerializedName maps snake_case JSON keys onto the fields, and
 * the toast entries also accept camelCase keys when reading. Identity is the id alone: equals and
 * hashCode use only id, which matches how MessageAdapter.updateMessage finds the row to replace.
 * getMessageToast picks the mobile or handheld toast according to AppInfo.isPda().
 */
package com.valdanor.station.msg.bean;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.common.appinfo.AppInfo;

import java.util.Objects;

public class Message {

    /**
     * Sole field used by equals and hashCode, and the value the adapter matches in updateMessage
     * and sends in tracking params.
     */
    @SerializedName("id")
    private long id;

    @Deprecated
    private String icon;

    private String title;

    @SerializedName("preview_content")
    private String summary;

    /**
     * Read through getTimeStamp; the view holder divides it by 1000 before formatting.
     */
    @SerializedName("gmt_create")
    private long time;

    private String badge;

    /**
     * Has no SerializedName, so Gson maps it by its own name; toString prints it as hasRead.
     */
    private int read_status;

    /**
     * Drives the unread dot in the view holder: 0 shows it for rows whose page item type is not 1.
     */
    @SerializedName("read_status_v2")
    public int readStatusV2;

    /**
     * These are static, so Gson neither reads nor writes them.
     */
    public static transient int TYPE_READ_STATUS = 1;

    public static transient int TYPE_UNREAD_STATUS = 0;

    //0:消息中心 1:消息中心-公告
    private int announcement;

    @SerializedName("business_type")
    public int businessType;

    @SerializedName("type_name")
    private String typeName;

    /**
     * Shown as text only for rows with page item type 1 and only when non-empty.
     */
    @SerializedName("red_dot")
    private String redDot;

    /**
     * Kept as a raw JsonElement and returned unparsed by getTraceInfo.
     */
    @SerializedName("track_info")
    private JsonElement trackInfo;

    private String url;

    /**
     * The value key is the primary name; the alternate is accepted only when reading.
     */
    @SerializedName(alternate = "mobileToast", value = "mobile_toast")
    private MessageToastDTO mobile_toast;
    @SerializedName(alternate = "pdaToast", value = "pda_toast")
    private MessageToastDTO pda_toast;

    private int template_id;

    private String refresh_page;

    /**
     * Boxed so that a missing key stays null; setShowType boxes the int it receives.
     */
    private Integer show_type;

    @Deprecated
    public boolean show_red_dot;

    /**
     * Value 1 selects red-dot rows in the view holder, and the value is passed as reportClick's
     * second argument when a message is opened.
     */
    @SerializedName("page_item_type")
    private int pageItemType;

    /**
     * Toast payload; duration and audio_type are boxed so missing keys stay null, and audio_type
     * can be read only through its getter.
     */
    public class MessageToastDTO{
        public String title;
        public String content;
        public String url;
        public String background;
        public ControlEntity show_control;
        public String scheme_v2;
        // 弹窗持续时长
        public Long duration;
        // 提示音
        private Integer audio_type;

        public Integer getAudio_type() {
            return audio_type;
        }
    }

    /**
     * Two flags read from a toast's show_control object.
     */
    public class ControlEntity{
        public boolean front_show;
        public boolean back_show;
    }

    /**
     * Maps the snake_case track keys onto string fields.
     */
    public class TrackInfoDTO{
        @SerializedName("message_id")
        public String messageId;
        @SerializedName("message_type")
        public String messageType;
        @SerializedName("task_id")
        public String taskId;

    }

    /**
     * The two values the adapter compares announcement against.
     */
    public static final int MSG_CENTER = 0;
    public static final int MSG_CENTER_ANNOUNCEMENT = 1;


    public Message() {
    }


    /**
     * Compares class and id only, so an updated copy of a message equals the old one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Message message = (Message) o;
        return id == message.id;
    }

    public int getAnnouncement() {
        return announcement;
    }

    public String getBadge() {
        return badge;
    }

    @Deprecated
    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns null when the toast for the chosen device kind was absent from the JSON.
     */
    public MessageToastDTO getMessageToast() {
        return AppInfo.isPda() ? pda_toast : mobile_toast;
    }

    public int getPageItemType() {
        return pageItemType;
    }

    public int getRead_status() {
        return read_status;
    }

    public String getRedDot() {
        return redDot;
    }

    public String getRefreshPage() {
        return refresh_page;
    }

    public Integer getShowType() {
        return show_type;
    }

    public String getSummary() {
        return summary;
    }

    public int getTemplate_id() {
        return template_id;
    }

    public long getTimeStamp() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public JsonElement getTraceInfo() {
        return trackInfo;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void setAnnouncement(int announcement) {
        this.announcement = announcement;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPageItemType(int pageItemType) {
        this.pageItemType = pageItemType;
    }

    public void setReadStatus(int read_status) {
        this.read_status = read_status;
    }

    public void setRedDot(String redDot) {
        this.redDot = redDot;
    }

    /**
     * Boxes into show_type, so after a call getShowType is never null.
     */
    public void setShowType(int showType) {
        this.show_type = showType;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTimeStamp(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prints only a subset of the fields; the adapter logs this on every open.
     */
    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", icon='" + icon + '\'' +
                ", title='" + title + '\'' +
                ", summary='" + summary + '\'' +
                ", time=" + time +
                ", badge='" + badge + '\'' +
                ", hasRead=" + read_status +
                ", announcement=" + announcement +
                ", typeName='" + typeName + '\'' +
                ", redDot='" + redDot + '\'' +
                '}';
    }
}
