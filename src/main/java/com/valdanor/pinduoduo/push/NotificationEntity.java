/*
 * Holds one notification payload as Gson maps it from JSON, with each field bound to a snake_case
 * key through @SerializedName and plain getters and setters for reading or changing it afterwards.
 * Keys missing from the JSON leave fields at Java defaults: null for objects, 0 for numbers and
 * false for ignoreQuota. Three fields keep raw JsonElement trees that callers interpret
 * themselves, while ShowControl and Ability are bound as typed objects. The nested BusinessType
 * annotation groups two int constants.
 */
package com.valdanor.pinduoduo.push;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.push.ability.Ability;
import com.valdanor.pinduoduo.push.ability.BusinessData.ShowControl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationEntity {

    /**
     * Gson matches JSON keys against these annotation strings, not the field names, so renaming a
     * Java field leaves parsing unchanged, while editing a string here changes which JSON key
     * fills the field.
     */
    @SerializedName("resource_id")
    private String resourceId;
    @SerializedName("business_id")
    private int businessId;
    /**
     * An int rather than a boolean: a JSON number fills it, while a JSON true or false makes Gson
     * fail the whole parse.
     */
    @SerializedName("disappear_after_click")
    private int disappearAfterClick;
    @SerializedName("msg_type")
    private String msgType;
    @SerializedName("send_time")
    private long sendTime;
    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("jump_url")
    private String jumpUrl;
    @SerializedName("attach_image")
    private String attachImage;
    @SerializedName("box_image")
    private String boxImage;
    @SerializedName("template_key")
    private String templateKey;
    /**
     * Kept as an unparsed JsonElement, so its shape is not checked when the entity is read; it can
     * hold any JSON value, and it stays null when the key is absent.
     */
    @SerializedName("display_data")
    private JsonElement displayData;
    @SerializedName("show_control")
    private ShowControl showControl;
    @SerializedName("ability")
    private Ability ability;
    @SerializedName("business_data")
    private JsonElement businessData;
    @SerializedName("tracker_info")
    private String trackerInfo;
    @SerializedName("channel_id")
    private String channelId;
    @SerializedName("tracker_map")
    private JsonElement trackerMap;
    @SerializedName("ignore_quota")
    private boolean ignoreQuota;

    /**
     * SOURCE retention drops the annotation at compile time, so runtime reflection cannot see it;
     * its members are implicitly public static final ints and work as ordinary constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BusinessType {
        int BUSINESS_LOCAL = 0;
        int BUSINESS_PUSH = 1;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getDisappearAfterClick() {
        return disappearAfterClick;
    }

    public void setDisappearAfterClick(int disappearAfterClick) {
        this.disappearAfterClick = disappearAfterClick;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getAttachImage() {
        return attachImage;
    }

    public void setAttachImage(String attachImage) {
        this.attachImage = attachImage;
    }

    public String getBoxImage() {
        return boxImage;
    }

    public void setBoxImage(String boxImage) {
        this.boxImage = boxImage;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    /**
     * Returns the stored tree itself, not a copy, so changes a caller makes to a returned
     * JsonObject also alter this entity; getBusinessData and getTrackerMap behave the same way.
     */
    public JsonElement getDisplayData() {
        return displayData;
    }

    public void setDisplayData(JsonElement displayData) {
        this.displayData = displayData;
    }

    public ShowControl getShowControl() {
        return showControl;
    }

    public void setShowControl(ShowControl showControl) {
        this.showControl = showControl;
    }

    public Ability getAbility() {
        return ability;
    }

    public void setAbility(Ability ability) {
        this.ability = ability;
    }

    public JsonElement getBusinessData() {
        return businessData;
    }

    public void setBusinessData(JsonElement businessData) {
        this.businessData = businessData;
    }

    public String getTrackerInfo() {
        return trackerInfo;
    }

    public void setTrackerInfo(String trackerInfo) {
        this.trackerInfo = trackerInfo;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public JsonElement getTrackerMap() {
        return trackerMap;
    }

    public void setTrackerMap(JsonElement trackerMap) {
        this.trackerMap = trackerMap;
    }

    public boolean isIgnoreQuota() {
        return ignoreQuota;
    }

    public void setIgnoreQuota(boolean ignoreQuota) {
        this.ignoreQuota = ignoreQuota;
    }
}
