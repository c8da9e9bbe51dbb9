/*
 * Gson-mapped notice for a goods item, holding its text, its type and a priority.
 */
package com.valdanor.pinduoduo.entity.search;

import com.google.gson.annotations.SerializedName;

public class GoodsUserNoticeDynamic {
    /**
     * Expected values of noticeType; nothing in this class checks that a received notice_type is
     * one of them.
     */
    public static final int TYPE_INFO = 1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PROMOTION = 2;
    private String notice;
    /**
     * The JSON key notice_type maps here, while notice and priority use their field names.
     */
    @SerializedName("notice_type")
    private int noticeType;
    private int priority;

    public GoodsUserNoticeDynamic() {
    }

    public String getNotice() {
        return this.notice;
    }

    public void setNotice(String notice2) {
        this.notice = notice2;
    }

    public int getNoticeType() {
        return this.noticeType;
    }

    public void setNoticeType(int noticeType2) {
        this.noticeType = noticeType2;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority2) {
        this.priority = priority2;
    }
}
