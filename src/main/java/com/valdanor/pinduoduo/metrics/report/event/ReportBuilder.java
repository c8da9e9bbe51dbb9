package com.valdanor.pinduoduo.metrics.report.event;

import cc.dorteza.ipcinvoker.j_2;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects tags, string extras, long fields and float fields for one custom report. The timestamp
 * given at creation is also sent as the report id.
 */
public class ReportBuilder {
    private final Map<String, String> tags = new HashMap<>();
    private final Map<String, String> attributes =  new HashMap<>();
    private final Map<String, Long> numbers =  new HashMap<>();
    private final Map<String, Float> floats =  new HashMap<>();
    private final long timestamp;
	private static final SecureRandom random = new SecureRandom();

    private ReportBuilder(long timestamp) {
        this.timestamp = timestamp;
    }

    public static ReportBuilder create(long timestamp) {
        return new ReportBuilder(timestamp);
    }

    /**
     * A null callback does nothing. When j_2.j() is true, the shouldReport check runs on the
     * shared BS handler; otherwise it runs on the calling thread. The callback itself is always
     * posted to the handler, and only if the check passes.
     */
    public static void reportAsync(long timestamp, AsyncReportCallback callback) {
        if (callback == null) return;
        PddHandler handler = HandlerBuilder.shareHandler(ThreadBiz.BS);
        Runnable task = () -> postIfEnabled(timestamp, handler, callback);
        if (j_2.j()) {
            handler.post("IPCInvoker#report", task);
        } else {
            task.run();
        }
    }

	/**
	 * Returns true with probability 1/count; for example, count 10 gives true about once in ten
	 * calls. count must be positive, or nextInt throws IllegalArgumentException.
	 */
	public static boolean sample(int count) {
		return random.nextInt(count) == 0;
	}

    private static void postIfEnabled(long timestamp, PddHandler handler, AsyncReportCallback callback) {
        if (!ITracker.PMMReport().shouldReport(ReportType2.CUSTOM_REPORT, timestamp)) return;
        handler.post("IPCInvoker#report", () -> invokeCallback(callback, timestamp));
    }

    private static void invokeCallback(AsyncReportCallback callback, long timestamp) {
        // Each callback gets a fresh, empty builder. Nothing is sent unless the callback calls
        // report().
        ReportBuilder builder = new ReportBuilder(timestamp);
        callback.onAsyncReport(builder);
    }

    public ReportBuilder putTag(String key, String value) {
        NullSafeOps.safeMapPut(tags, key, value);
        return this;
    }

    public ReportBuilder putAttribute(String key, String value) {
        NullSafeOps.safeMapPut(attributes, key, value);
        return this;
    }

    public ReportBuilder putNumber(String key, long value) {
        NullSafeOps.safeMapPut(numbers, key, value);
        return this;
    }

    /**
     * A null key or value is ignored. Double is narrowed to float and may lose precision. Integral
     * types are widened to long. Boolean is stored as 1 or 0 in the long fields. Anything else
     * goes to the extras as String.valueOf. Putting the same key with different types fills more
     * than one map.
     */
    public ReportBuilder putValue(String key, Object value) {
        if (key != null && value != null) {
            if (value instanceof Float || value instanceof Double) {
                NullSafeOps.safeMapPut(floats, key, ((Number) value).floatValue());
            } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                NullSafeOps.safeMapPut(numbers, key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                NullSafeOps.safeMapPut(numbers, key, UnboxGuard.unboxBoolean((Boolean) value) ? 1L : 0L);
            } else {
                NullSafeOps.safeMapPut(attributes, key, String.valueOf(value));
            }
        }

        return this;
    }

    /**
     * A null or empty map is a no-op. Entries with a null key or value are skipped by putValue.
     */
    public ReportBuilder putAllValues(Map<String, Object> params) {
        if (params != null && NullSafeOps.safeMapSize(params) > 0) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                this.putValue(entry.getKey(), entry.getValue());
            }
        }

        return this;
    }

    public ReportBuilder putAllTags(Map<String, String> tags) {
        if (tags != null && NullSafeOps.safeMapSize(tags) > 0) {
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                this.putTag(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Gzip is always enabled. The report id is the creation timestamp, so every report from this
     * builder carries the same id.
     */
    public void report() {
        ITracker.PMMReport().report(new CustomReport.CustomReportBuilder()
                .setTags(tags)
                .setFloatFields(floats)
                .setLongFields(numbers)
                .setExtras(attributes)
                .setReportId(timestamp)
                .enableGzip().build());
    }

    public interface AsyncReportCallback {
        void onAsyncReport(ReportBuilder builder);
    }
}
