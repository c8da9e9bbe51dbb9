package com.valdanor.pinduoduo.upload.task;

/**
 * Told the bytes sent so far and the total while a request body is written; -1, -1 when the
 * total is unknown.
 */
public interface ProgressListener {
    void onProgress(long currentBytes, long totalBytes);
}
