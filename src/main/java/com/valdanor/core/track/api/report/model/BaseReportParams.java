/*
 * Holds the data every report kind shares: its ReportType2, an id, a creation time, string maps
 * for tags and extras, numeric fields as lists of longs and floats, and delivery settings.
 * Subclass builders pass their maps to the constructor, which copies them into maps this object
 * owns. The getters return those owned maps themselves, so callers can add to them. reportUrl,
 * serverIp, retryCount, the page ids and timeoutMs are set after construction, and the app context
 * can be attached only from within this package.
 */
package com.valdanor.core.track.api.report.model;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.ReportType2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseReportParams {

    private static final String TAG = "PddReport.BaseReportParams";

    private final ReportType2 reportType;

    private final String reportId;

    /**
     * Milliseconds since the epoch, read from System.currentTimeMillis() when this object is
     * constructed, not when the builder was made or the report is sent.
     */
    private final long createTime;

    private final Map<String, String> tags;
    private final Map<String, String> extras;
    private final Map<String, List<Long>> longFields;
    private final Map<String, List<Float>> floatFields;
    private final boolean gzipEnabled;
    private final boolean retryEnabled;
    private final boolean cacheEnabled;

    private Context appContext;

    /**
     * Report URL Field
     */
    private String reportUrl;

    private String serverIp;

    /**
     * Retry count of this report.
     */
    private int retryCount;

    private String srcPageId;

    private String pageId;

    /**
     * Request timeout of this report, default 10000.
     */
    private int timeoutMs = 10000;


    public BaseReportParams(ReportType2 reportType, String reportId, Map<String, String> tags,
                            Map<String, String> extras, Map<String, List<Long>> longFields,
                            Map<String, List<Float>> floatFields, boolean gzipEnabled, boolean retryEnabled,
                            boolean cacheEnabled) {
        this.reportType = reportType;
        this.reportId = reportId;
        this.gzipEnabled = gzipEnabled;
        this.retryEnabled = retryEnabled;
        this.cacheEnabled = cacheEnabled;
        this.createTime = System.currentTimeMillis();
        // The maps are created before the copy, so a null or empty argument still leaves an empty,
        // non-null map, and the getters never return null.
        this.tags = new HashMap<>();
        this.extras = new HashMap<>();
        this.longFields = new HashMap<>();
        this.floatFields = new HashMap<>();
        // Any failure while copying is logged with the report id and swallowed. Maps copied before
        // the failure keep their entries, and the ones after it stay empty.
        try {
            if (!isNullOrEmpty(tags)) {
                this.tags.putAll(tags);
            }
            if (!isNullOrEmpty(extras)) {
                this.extras.putAll(extras);
            }
            if (!isNullOrEmpty(longFields)) {
                this.longFields.putAll(longFields);
            }
            if (!isNullOrEmpty(floatFields)) {
                this.floatFields.putAll(floatFields);
            }
        } catch (Throwable throwable) {
            Logger.w(TAG, "build BaseReportParams throw:%s, id:%s", throwable.toString(), reportId);
        }
    }

    static <K, V> boolean isNullOrEmpty(Map<K, V> map) {
        return null == map || map.isEmpty();
    }

    /**
     * Wraps each non-null value in a single-element list, dropping entries with a null key or value.
     */
    static <K, V> Map<K, List<V>> toListValueMap(Map<K, V> originMap) {
        // Returns null rather than an empty map for null or empty input; the constructor accepts
        // either. Example: {rspT=120, dnsT=null} gives {rspT=[120]} and logs the dropped dnsT
        // pair.
        if (isNullOrEmpty(originMap)) {
            return null;
        }
        HashMap<K, List<V>> listHashMap = new HashMap<>();
        for (Map.Entry<K, V> entry : originMap.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                // Collections.singletonList returns a list that cannot be added to, so code
                // holding getLongFields cannot append to these lists in place.
                safeMapPut(listHashMap, entry.getKey(), Collections.singletonList(entry.getValue()));
            } else {
                Logger.v(TAG, "removeNullValuePair, key:%s, value:%s", entry.getKey(), entry.getValue());
            }
        }
        return listHashMap;
    }

    void attachContext(Context appContext) {
        this.appContext = appContext;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, List<Long>> getLongFields() {
        return longFields;
    }

    public Map<String, List<Float>> getFloatFields() {
        return floatFields;
    }

    public ReportType2 getReportType() {
        return reportType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getReportId() {
        return reportId;
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getSrcPageId() {
        return srcPageId;
    }

    public void setSrcPageId(String srcPageId) {
        this.srcPageId = srcPageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String toString() {
        // Prints only the id and the four maps; the type, creation time and delivery settings are
        // left out.
        return "BaseReportParams{" + "idRawValue='" + reportId + '\'' + ", tagsMap=" + tags + ", extrasMap=" + extras + ", longFields=" + longFields + ", floatFields=" + floatFields + '}';
    }

}
