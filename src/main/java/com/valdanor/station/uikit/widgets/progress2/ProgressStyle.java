/*
 * Maps each label that ProgressDialogController.show accepts to the BaseProgressDialog subclass
 * the controller creates for it.
 */
package com.valdanor.station.uikit.widgets.progress2;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public enum ProgressStyle {

    /**
     * 透明背景
     */
    TRANSPARENT(
            "transparent",
            ProgressDialog.class
    ),

    /**
     * 黑色背景
     */
    BLACK(
            "black",
            BlackProgressDialog.class
    ),

    /**
     * 消息透明背景，全屏
     */
    MESSAGE_OVERLAP(
            "message_overlap",
            OverlapProgressDialog.class
    ),

    /**
     * 消息透明背景
     */
    MESSAGE(
            "message",
            MessageProgressDialog.class
    ),

    /**
     * 音视频
     */
    MEDIA(
            "media",
            MediaProgressDialog.class
    );


    public final String label;
    public final Class<? extends BaseProgressDialog> viewClass;

    ProgressStyle(String label, Class<? extends BaseProgressDialog> viewClass) {
        this.label = label;
        this.viewClass = viewClass;
    }

    /**
     * Linear search over the constants with a null-tolerant compare: "black" gives BLACK, while
     * null or an unknown label gives TRANSPARENT.
     */
    public static ProgressStyle fromLabel(String label) {
        for (ProgressStyle style : values()) {
            if (NullSafeOps.safeStringEquals(style.label, label)) {
                return style;
            }
        }
        // 如果没找到，默认走透明背景
        return TRANSPARENT;
    }
}
