/*
 * Holds one feedback attachment: a fixed key plus a mutable selection flag, bitmap, text and video
 * flag. Equality depends on the key alone, so list lookups match attachments with equal keys
 * whatever their image or selection state.
 */
package com.valdanor.station.personal.feedback.bean;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * 附件类型
 */
public class FeedbackAttachment {
    /**
     * 是否被选中
     */
    private boolean selected = false;
    private Bitmap image;
    private String text;
    private boolean video;

    /**
     * 该附件的唯一标识
     */
    private String key;

    /**
     * The key is set only here and is what FeedbackImageUploader passes as the upload path.
     */
    public FeedbackAttachment(String key) {
        this.key = key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        FeedbackAttachment that = (FeedbackAttachment) obj;
        // Objects.equals makes two null keys equal, so attachments built with null keys all match
        // one another.
        return java.util.Objects.equals(key, that.key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getKey() {
        return key;
    }
}
