/*
 * Carries one row from the video MediaStore query: file path, MIME type, bucket id and name,
 * duration and date taken. Only path and duration have getters.
 */
package com.valdanor.station.rural.foundation.picture_select;

public class MediaItem {
    private String path;
    private String mimeType;
    private Integer bucketId;
    private String bucketName;
    /**
     * Duration is in milliseconds, as MediaStore reports it; a value above zero gives the item
     * view type 3 in the adapter.
     */
    private long duration;
    private long dateTaken;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setBucketId(Integer bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }
}
