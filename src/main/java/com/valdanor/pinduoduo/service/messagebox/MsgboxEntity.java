/*
 * Mutable record for one message box entry, holding its ids (notification, message, cid, order),
 * status, timestamp, owner uid, group, fold sign and delete flag. Extra attributes go in the ext
 * map. It can be built empty and filled through setters, or filled in one step by the full
 * constructor. Aside from setExt, which ignores null, every setter assigns its value unchanged.
 */
package com.valdanor.pinduoduo.service.messagebox;

import java.util.HashMap;
import java.util.Map;

public class MsgboxEntity {

    private String notificationId;
    private String extra;
    private String msgId;
    private int status;
    private long timeStamp;
    private String uid;
    private int msgGroup;
    private String cid;
    private String orderSn;
    private String msgFoldSign;
    private int delete;
    /**
     * This starts as an empty map, so getExt on a default-constructed entity returns a map rather
     * than null.
     */
    private Map<String, Object> ext = new HashMap<>();

    public MsgboxEntity() {
    }

    /**
     * This stores ext as passed, without the null check that setExt applies, so passing null here
     * makes getExt return null.
     */
    public MsgboxEntity(String notificationId, String extra, String msgId, int status, long timeStamp, String uid, int msgGroup, String cid, String orderSn, String msgFoldSign, int delete, Map<String, Object> ext) {
        this.notificationId = notificationId;
        this.extra = extra;
        this.msgId = msgId;
        this.status = status;
        this.timeStamp = timeStamp;
        this.uid = uid;
        this.msgGroup = msgGroup;
        this.cid = cid;
        this.orderSn = orderSn;
        this.msgFoldSign = msgFoldSign;
        this.delete = delete;
        this.ext = ext;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getMsgGroup() {
        return msgGroup;
    }

    public void setMsgGroup(int msgGroup) {
        this.msgGroup = msgGroup;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public String getMsgFoldSign() {
        return msgFoldSign;
    }

    public void setMsgFoldSign(String msgFoldSign) {
        this.msgFoldSign = msgFoldSign;
    }

    public int getDelete() {
        return delete;
    }

    public void setDelete(int delete) {
        this.delete = delete;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    /**
     * A null argument is ignored and the current map is kept, so this setter never sets ext to
     * null.
     */
    public void setExt(Map<String, Object> ext) {
        if (ext == null)
            return;
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Prints every field; string fields appear in single quotes, numbers appear bare, and ext
        // uses the map's own toString.
        return "MsgboxEntity{" +
                "notificationId='" + notificationId + '\'' +
                ", extra='" + extra + '\'' +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", timeStamp=" + timeStamp +
                ", uid='" + uid + '\'' +
                ", msgGroup=" + msgGroup +
                ", cid='" + cid + '\'' +
                ", orderSn='" + orderSn + '\'' +
                ", msgFoldSign='" + msgFoldSign + '\'' +
                ", delete=" + delete +
                ", ext=" + ext +
                '}';
    }
}
