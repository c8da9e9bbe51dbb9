package com.valdanor.pinduoduo.xlog_upload;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps which upload tasks of this process have ended.
 */
class XlogUploadRecorder {

    private static final XlogUploadRecorder INSTANCE = new XlogUploadRecorder();

    private final Set<String> endedTasks = Collections.synchronizedSet(new LinkedHashSet<String>());

    static XlogUploadRecorder getInstance() {
        return INSTANCE;
    }

    void recordTaskEnd(String taskKey) {
        if (taskKey != null) {
            endedTasks.add(taskKey);
        }
    }
}
