package com.valdanor.pinduoduo.xlog_upload;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the per-file events of one request into the request's progress for its listener: the
 * bytes of all its files together, and one end once every file is done (or the request was
 * refused).
 */
class XlogUploadProgressListenerWrapper {

    private final XlogUploadRequest request;
    private final Map<String, Long> fileProgress = new HashMap<>();
    private final Map<String, String> successes = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    private long totalSize;
    private int fileCount = -1;
    private boolean ended;

    XlogUploadProgressListenerWrapper(XlogUploadRequest request) {
        this.request = request;
    }

    private XlogUploadListener listener() {
        return request.getListener();
    }

    void onStart() {
        if (listener() != null) {
            listener().onStart();
        }
    }

    /** The request was refused (type of check, reason): it ends failed with no file sent. */
    synchronized void onLimit(String type, String message) {
        failures.put(type, message);
        end();
    }

    /** How many files the request sends; none ends it at once. */
    synchronized void setFileCount(int count) {
        fileCount = Math.max(0, count);
        if (fileCount == 0) {
            end();
        }
    }

    synchronized void addTotalSize(long size) {
        totalSize += size;
    }

    synchronized void onFileProgress(String fileName, long sentBytes) {
        fileProgress.put(fileName, sentBytes);
        long sum = 0;
        for (Long bytes : fileProgress.values()) {
            sum += bytes;
        }
        if (listener() != null) {
            listener().onProgress(sum, totalSize);
        }
    }

    /**
     * One file is done: stored at the address given, or failed for the reason given (retry tells
     * whether sending it again may help).
     */
    synchronized void onFileComplete(String fileName, boolean success, String message, boolean retry) {
        if (success) {
            successes.put(fileName, message);
            failures.remove(fileName);
        } else {
            failures.put(fileName, retry ? message + " (retry)" : message);
        }
        if (fileCount >= 0 && successes.size() + failures.size() >= fileCount) {
            end();
        }
    }

    private void end() {
        if (ended) {
            return;
        }
        ended = true;
        XlogUploadRecorder.getInstance().recordTaskEnd(request.getTaskKey());
        if (listener() != null) {
            listener().onEnd(failures.isEmpty() && !successes.isEmpty(), new HashMap<>(successes), new HashMap<>(failures));
        }
    }
}
