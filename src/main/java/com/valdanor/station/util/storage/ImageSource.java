/*
 * Image sources with a folder label; getSourceDir uses a non-empty label as a subfolder name.
 */
package com.valdanor.station.util.storage;

public enum ImageSource {

    /**
     * 一般拍照，保存android相册
     */
    NORMAL(""),
    /**
     * 相机拍照
     */
    CAPTURE("相机拍照"),
    /** 送货上门场景图片 */
    SEND_BATCH("送货上门");

    private String label;
    ImageSource(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
