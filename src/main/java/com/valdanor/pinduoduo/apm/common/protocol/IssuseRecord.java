package com.valdanor.pinduoduo.apm.common.protocol;

import com.valdanor.pinduoduo.apm.anr.CatonItem;
import com.valdanor.pinduoduo.apm.common.PapmContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One main-thread lag (caton) as the lag report is built from it: its label, when it ended and
 * how long the thread was stuck (ms), the page in front, the stuck thread's stack and the extras
 * the plugin adds.
 */
public class IssuseRecord {

    private String name;
    private long timestamp;
    private long durationMs;
    private String scene;
    private String detail;
    private Map<String, String> extras = new HashMap<>();
    private final List<CatonItem> catonItems = new ArrayList<>();

    public String getName() {
        return name;
    }

    /** When the lag ended, in ms. */
    public long getTimestamp() {
        return timestamp;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /** When the lag began, in ms. */
    public long getBeginTime() {
        return timestamp - durationMs;
    }

    public String getScene() {
        return scene;
    }

    /** The stuck thread's stack as text. */
    public String getDetail() {
        return detail;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public List<CatonItem> getCatonItems() {
        return catonItems;
    }

    public static class Builder {
        private final IssuseRecord record = new IssuseRecord();
        private String threadName;
        private long threadId;

        public static Builder builder() {
            return new Builder();
        }

        public Builder setLabel(String label) {
            record.name = label;
            return this;
        }

        public Builder setTime(long time) {
            record.timestamp = time;
            return this;
        }

        public Builder setCostMs(long costMs) {
            record.durationMs = costMs;
            return this;
        }

        public Builder setDetail(String detail) {
            record.detail = detail;
            return this;
        }

        public Builder setThreadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public Builder setThreadId(long threadId) {
            this.threadId = threadId;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            if (extras != null) {
                record.extras = extras;
            }
            return this;
        }

        /**
         * The stuck thread becomes the record's one caton item; the scene is the page in front
         * now.
         */
        public IssuseRecord build() {
            CatonItem item = new CatonItem();
            item.threadName = threadName;
            item.threadId = threadId;
            item.duration = record.durationMs;
            item.startTime = record.getBeginTime();
            item.parseStack(record.detail);
            record.catonItems.add(item);
            record.scene = PapmContext.getInstance().getConfig().getPageName();
            return record;
        }
    }
}
