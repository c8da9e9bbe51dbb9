/*
 * Contract for a download backend: submit a task object, query or remove records by name, and
 * clean cached records. DownloadResult carries a record's name, file path, timestamp and
 * completion flag.
 */
package com.valdanor.pinduoduo.upgrade.download;

public interface DownloadHandler {
    class DownloadResult {
        public String name;
        public String filePath;
        public long timestamp;
        public boolean completed;

        public DownloadResult() {
        }

        public DownloadResult(String name, String filePath, long timestamp, boolean completed) {
            this.name = name;
            this.filePath = filePath;
            this.timestamp = timestamp;
            this.completed = completed;
        }
    }

    boolean handleTask(Object info);

    void cleanCache(boolean onlyClean, String name);

    DownloadResult queryResult(String name);

    void removeTasks(String... name);

    boolean handleTaskForced(Object info, boolean force);
}
