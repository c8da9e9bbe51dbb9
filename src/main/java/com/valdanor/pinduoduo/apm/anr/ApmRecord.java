/*
 * Snapshot of the main thread stack plus Java heap figures and app context, serialized to JSON by
 * toString using the @SerializedName keys. The Builder fills one private instance. build() rejects
 * records without a stack, and at that moment it fills the process name and heap numbers from
 * Runtime, so those values reflect build time rather than the time the setters ran.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 记录主线程堆栈和当前的内存信息
 */
public class ApmRecord {
    /**
     * 记录ID
     */
    @SerializedName("id")
    public String recordId;

    @SerializedName("processName")
    public String processName;

    /**
     * 内存总占用
     */
    @SerializedName("totalMemory")
    public long totalMemory;

    /**
     * Java堆最大内存
     */
    @SerializedName("maxMemory")
    public long maxMemory;

    /**
     * 剩余内存
     */
    @SerializedName("freeMemory")
    public long freeMemory;

    @SerializedName("pid")
    public int pid;

    @SerializedName("mainThreadStack")
    public List<String> mainThreadStack;

    @SerializedName("happenTime")
    public long happenTime;

    @SerializedName("isForeground")
    public boolean isForeground;

    @SerializedName("usageDuration")
    public long usageDuration;

    @SerializedName("appVersion")
    public String appVersion;

    @SerializedName("realVersionCode")
    public int realVersionCode;

    /**
     * 额外信息
     */
    @SerializedName("extraInfo")
    public Map<String, String> extraInfo = new HashMap<>();

    private ApmRecord() {
    }

    public static class Builder {

        private ApmRecord entity = new ApmRecord();

        private Builder() {

        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setMainThreadStack(List<String> stackTraceElements) {
            entity.mainThreadStack = stackTraceElements;
            return this;
        }

        public Builder setUsageDuration(long duration) {
            entity.usageDuration = duration;
            return this;
        }

        public Builder setHappenTime(long happenTime) {
            entity.happenTime = happenTime;
            return this;
        }

        public Builder setExtraInfo(Map<String, String> extraInfo) {
            // putAll copies entries, so repeated calls accumulate and later keys override earlier
            // ones; a null argument makes HashMap.putAll throw NullPointerException.
            entity.extraInfo.putAll(extraInfo);
            return this;
        }

        public Builder setPid(int pid) {
            this.entity.pid = pid;
            return this;
        }

        public Builder setRecordId(String recordId) {
            entity.recordId = recordId;
            return this;
        }

        public Builder setForeground(boolean foreground) {
            entity.isForeground = foreground;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            if(TextUtils.isEmpty(appVersion)) {
                // A null or empty version falls back to the literal 0.00.0 rather than staying
                // null.
                entity.appVersion = "0.00.0";
            } else {
                entity.appVersion = appVersion;
            }
            return this;
        }

        public Builder setRealVersionCode(String realVersionCode) {
            if(TextUtils.isEmpty(realVersionCode)) {
                // Null or empty yields 0; any other string goes to SafeIntParser.parseInt.
                entity.realVersionCode = 0;
            } else {
                entity.realVersionCode = SafeIntParser.parseInt(realVersionCode);
            }
            return this;
        }

        /**
         * Records without a stack are discarded by returning null, so callers must null-check.
         */
        public ApmRecord build() {
            if (entity.mainThreadStack == null) {
                return null;
            }
            Application application = PapmContext.getInstance().getApplication();
            entity.processName = CommonUtil.getProcessName(application);
            // totalMemory is the current Java heap size, maxMemory the most it may grow to, and
            // freeMemory the unused part of the current heap. Used heap is therefore totalMemory
            // minus freeMemory, for example 64 MB total with 20 MB free means 44 MB used.
            entity.totalMemory = Runtime.getRuntime().totalMemory();
            entity.maxMemory = Runtime.getRuntime().maxMemory();
            entity.freeMemory = Runtime.getRuntime().freeMemory();

            return entity;
        }
    }

    @Override
    public String toString() {
        // Output keys follow the @SerializedName values, for example isForeground and
        // mainThreadStack.
        return JsonFormatUtils.toJson(this);
    }
}
