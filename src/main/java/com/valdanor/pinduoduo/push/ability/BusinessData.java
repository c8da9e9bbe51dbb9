/*
 * Holds push business fields that Gson maps from snake_case JSON keys, plus nested display rules:
 * ShowControl carries the show flags and a ShowLimit with a group and an interval. Fields absent
 * from the JSON keep their Java defaults, which are null for strings and objects and 0 for ints,
 * so callers must allow for a null showControl or showLimit.
 */
package com.valdanor.pinduoduo.push.ability;

import com.google.gson.annotations.SerializedName;

public class BusinessData {

    /**
     * 通知声音
     */
    @SerializedName("notify_sound")
    private String notifySound;

    public String getNotifySound() {
        return notifySound;
    }

    public void setNotifySound(String notifySound) {
        this.notifySound = notifySound;
    }
    /**
     * 业务方对于push的自定义显示控制规则。
     */
    @SerializedName("show_control")
    private ShowControl showControl;

    public ShowControl getShowControl() {
        return showControl;
    }

    public void setShowControl(ShowControl showControl) {
        this.showControl = showControl;
    }

    /**
     * 消息唯一id
     */
    @SerializedName("send_id")
    private String msgId;

    /**
     * The getter name differs from the key: this value is read from the JSON key send_id.
     */
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * 推送类型
     */
    @SerializedName("push_type")
    private int pushType;

    /**
     * Because the field is a primitive, it stays 0 when the JSON has no push_type key.
     */
    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public static class ShowControl {

        /**
         * 控制后台的消息展示
         */
        @SerializedName("back_show")
        private int backShow;

        /**
         * 控制前台消息展示
         */
        @SerializedName("front_show")
        private int frontShow;

        /**
         * Read from global_notice_show; like the other flags it is a plain int that is 0 when
         * absent.
         */
        @SerializedName("global_notice_show")
        private int globalNoticeShow;

        /**
         * ShowLimit is declared beside BusinessData rather than inside ShowControl, and it is
         * reached through this field; null when the JSON lacks show_limit.
         */
        @SerializedName("show_limit")
        private ShowLimit showLimit;

        public ShowLimit getShowLimit() {
            return showLimit;
        }

        public void setShowLimit(ShowLimit showLimit) {
            this.showLimit = showLimit;
        }

        public int getGlobalNoticeShow() {
            return globalNoticeShow;
        }

        public void setGlobalNoticeShow(int globalNoticeShow) {
            this.globalNoticeShow = globalNoticeShow;
        }

        public int getFrontShow() {
            return frontShow;
        }

        public void setFrontShow(int frontShow) {
            this.frontShow = frontShow;
        }

        public int getBackShow() {
            return backShow;
        }

        public void setBackShow(int backShow) {
            this.backShow = backShow;
        }
    }

    /**
     * 运营消息展示控制
     */
    public static class ShowLimit {
        /**
         * 消息分组
         */
        @SerializedName("group")
        private String group;

        /**
         * 展示间隔
         */
        @SerializedName("interval")
        private int interval;

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        /**
         * This is the raw int from the JSON; no unit or range is checked here.
         */
        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }
    }
}
