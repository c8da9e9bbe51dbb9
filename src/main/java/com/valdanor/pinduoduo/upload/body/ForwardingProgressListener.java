/*
 * Records the most recent offset and total reported to it and passes both on unchanged to an
 * optional next listener, so a caller can later read the last reported offset through
 * getCurrentBytes.
 */
package com.valdanor.pinduoduo.upload.body;

import com.valdanor.pinduoduo.upload.task.ProgressListener;

class ForwardingProgressListener implements ProgressListener {

    private final ProgressListener next;
    private long currentBytes;
    private long totalBytes;

    public ForwardingProgressListener(ProgressListener next) {
        this.next = next;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void onProgress(long currentOffset, long totalCount) {
        currentBytes = currentOffset;
        totalBytes = totalCount;

        if (next != null) {
            next.onProgress(currentBytes, totalBytes);
        }
    }
}
