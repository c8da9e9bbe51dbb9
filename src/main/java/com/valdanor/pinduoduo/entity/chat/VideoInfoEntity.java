/*
 * Video attachment metadata: duration, size, download URL, a nested Preview, status and local
 * capture path. The getters for the URL, the preview and the preview size swap null for an empty
 * string, a new Preview or a zero ImageSize, and store it. Callers can chain
 * getPreview().getSize() without null checks. Setters can still put null back, and the next get
 * replaces it again.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.google.gson.annotations.SerializedName;

public class VideoInfoEntity {

    private int duration;
    private float size;

    /**
     * Only this field carries an annotation; the others map by their Java names.
     */
    @SerializedName("download_url")
    private String videoDownloadUrl;
    private Preview preview;
    private int status;

    /**
     * 本地视频拍摄路径
     */
    private String localPath;

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setVideoDownloadUrl(String videoDownloadUrl) {
        this.videoDownloadUrl = videoDownloadUrl;
    }

    public String getVideoDownloadUrl() {
        // Storing "" means later calls return the same empty string instead of rebuilding it.
        if (videoDownloadUrl == null) {
            videoDownloadUrl = "";
        }
        return videoDownloadUrl;
    }

    public void setPreview(Preview preview) {
        this.preview = preview;
    }

    public Preview getPreview() {
        // The created Preview is kept, so changes made to it stay on this entity.
        if (preview == null) {
            preview = new Preview();
        }
        return preview;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * Preview image of the video, holding a URL and an ImageSize.
     */
    public static class Preview {
        private String url;
        private ImageSize size;

        public Preview() {
        }

        public Preview(String url, ImageSize size) {
            this.url = url;
            this.size = size;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public ImageSize getSize() {
            // Builds ImageSize(0, 0) once and keeps it when no size was given.
            if (size == null) {
                size = new ImageSize(0, 0);
            }
            return size;
        }

        public void setSize(ImageSize size) {
            this.size = size;
        }
    }
}
