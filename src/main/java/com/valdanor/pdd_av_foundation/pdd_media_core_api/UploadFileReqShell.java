/*
 * A mutable holder for one upload's file, bucket tag, media type, speed limit and callback.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public class UploadFileReqShell {
    public String filePath;
    public String bucketTag;
    public String mediaType;
    public int speedLimitKB;
    public IUploadFileCallback callback;
}
