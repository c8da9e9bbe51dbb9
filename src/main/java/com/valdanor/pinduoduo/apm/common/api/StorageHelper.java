package com.valdanor.pinduoduo.apm.common.api;

/**
 * A source of main-looper message history for ANR reports: it appends its snapshot to a report,
 * turns a recorded message log into readable text, and records its own problems.
 */
public interface StorageHelper {

    /** Appends the current snapshot; false when there is none. */
    boolean appendTo(StringBuilder builder);

    /** Whether the snapshot carries dumped stacks. */
    boolean isEnabled();

    /** The readable form of a recorded message log at the given time; null or "" when none. */
    String formatKey(String msgLog, long time);

    /** Records a problem of this source under the key. */
    void putRecord(String key, String value);
}
