package com.valdanor.pinduoduo.xlog_upload;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One request to upload log files: which processes' logs ("all" for every one), of which days
 * (yyyyMMdd), why, and who is told of the progress.
 */
public class XlogUploadRequest {

    private final String taskKey;
    private final String uuid = UUID.randomUUID().toString();
    private XlogUploadSetup.UploadScene scene = XlogUploadSetup.UploadScene.USER;
    private final Set<String> processes = new LinkedHashSet<>();
    private final Set<String> dates = new LinkedHashSet<>();
    private final List<String> parts = new ArrayList<>();
    private final Map<String, String> extras = new HashMap<>();
    private boolean ignoreSizeLimit;
    private boolean needWifi;
    private int retryCount;
    private int attemptCount;
    private boolean valid = true;
    private XlogUploadListener listener;

    XlogUploadRequest(String taskKey) {
        this.taskKey = taskKey == null || taskKey.isEmpty() ? UUID.randomUUID().toString() : taskKey;
    }

    public String getTaskKey() {
        return taskKey;
    }

    /** The task's name, which is its task id. */
    public String getName() {
        return taskKey;
    }

    public String getUuid() {
        return uuid;
    }

    public XlogUploadSetup.UploadScene getScene() {
        return scene;
    }

    /** 1 for a request the user made, 0 for one the server made. */
    public int getPriority() {
        return scene == XlogUploadSetup.UploadScene.USER ? 1 : 0;
    }

    /** The processes whose logs are sent. */
    public Set<String> getTags() {
        return processes;
    }

    /** The days (yyyyMMdd) whose logs are sent. */
    public Set<String> getDates() {
        return dates;
    }

    /** Files of the request already sent, not to be sent again. */
    public List<String> getParts() {
        return parts;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /** Whether the request goes past the daily size limit (and is reported in any case). */
    public boolean getNeedsReport() {
        return ignoreSizeLimit;
    }

    /** Whether the request waits for an allowed (wifi) network. */
    public boolean getZipEnabled() {
        return needWifi;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Days the phone's date is off the server's, 0 when it is right. */
    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int days) {
        this.attemptCount = days;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    XlogUploadListener getListener() {
        return listener;
    }

    public static class Builder {
        private final XlogUploadRequest request;

        Builder(String taskId) {
            request = new XlogUploadRequest(taskId);
        }

        public Builder setUserTriggered(boolean userTriggered) {
            request.scene = userTriggered ? XlogUploadSetup.UploadScene.USER : XlogUploadSetup.UploadScene.COMMAND;
            return this;
        }

        public Builder setProcesses(String... processes) {
            if (processes != null) {
                for (String process : processes) {
                    if (process != null && !process.trim().isEmpty()) {
                        request.processes.add(process.trim());
                    }
                }
            }
            return this;
        }

        /** Adds a day (yyyyMMdd, or yyyy-MM-dd as the app's XlogUtil gives it; log files are named by yyyyMMdd). */
        public Builder setDate(String date) {
            if (date != null && !date.isEmpty()) {
                request.dates.add(date.replace("-", ""));
            }
            return this;
        }

        /** Adds every day from the start to the end time (ms), both days included. */
        public Builder setTimeRange(long startMillis, long endMillis) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(Math.min(startMillis, endMillis));
            String last = format.format(new Date(Math.max(startMillis, endMillis)));
            for (int i = 0; i < 366; i++) {
                String date = format.format(day.getTime());
                request.dates.add(date);
                if (date.equals(last)) {
                    break;
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            return this;
        }

        public Builder setNeedWifi(boolean needWifi) {
            request.needWifi = needWifi;
            return this;
        }

        public Builder setIgnoreSizeLimit(boolean ignoreSizeLimit) {
            request.ignoreSizeLimit = ignoreSizeLimit;
            return this;
        }

        public Builder setListener(XlogUploadListener listener) {
            request.listener = listener;
            return this;
        }

        public XlogUploadRequest build() {
            if (request.processes.isEmpty()) {
                request.processes.add("all");
            }
            if (request.dates.isEmpty()) {
                request.dates.add(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
            }
            return request;
        }

        /** Builds the request and starts its upload off the calling thread. */
        public XlogUploadRequest upload() {
            final XlogUploadRequest built = build();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    XlogUploadManager.uploadLogs(built);
                }
            }, "XlogUpload#" + built.getTaskKey()).start();
            return built;
        }
    }

    @Override
    public String toString() {
        return "XlogUploadRequest{task=" + taskKey + ", scene=" + scene + ", processes=" + processes
                + ", dates=" + dates + ", parts=" + Collections.unmodifiableList(parts) + "}";
    }
}
