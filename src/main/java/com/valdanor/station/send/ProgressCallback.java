/*
 * Callback that reports an integer progress value together with the file path it belongs to.
 */
package com.valdanor.station.send;

public interface ProgressCallback {
    void onProgress(String filePath, int progress);
}
