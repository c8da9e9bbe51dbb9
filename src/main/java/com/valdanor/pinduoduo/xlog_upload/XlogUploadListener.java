package com.valdanor.pinduoduo.xlog_upload;

import java.util.Map;

/**
 * Follows one log upload request: its start, the bytes sent so far of the total, and its end
 * with, per file, the address it was stored at (successes) or why it failed (failures).
 */
public interface XlogUploadListener {

    void onStart();

    void onProgress(long currentBytes, long totalBytes);

    void onEnd(boolean success, Map<String, String> successes, Map<String, String> failures);
}
