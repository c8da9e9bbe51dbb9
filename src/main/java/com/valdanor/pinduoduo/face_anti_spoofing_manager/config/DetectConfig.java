/*
 * Holds one detection run's settings in final fields, filled through a self-typed builder. A
 * concrete Builder subclass implements self(), so each setter returns that subclass and chained
 * calls keep its own setters in reach. The protected constructor copies each builder field once.
 * Builder fields are private and only five have setters here, so the timeout, action count,
 * retries, biz type, skip-preview flag and action sequence keep their builder defaults.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetectConfig {

    private final long timeoutMs;
    private final int actionCount;
    private final int maxRetries;
    private final String sceneCode;
    private final boolean uploadEnabled;
    private final String bizType;
    private final Map<String, String> extraParams;
    private final List<Integer> actionSequence;
    private final boolean recordOnly;
    private final boolean skipPreview;
    private final DetectCallback callback;

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public int getActionCount() {
        return actionCount;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public String getBizType() {
        return bizType;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public List<Integer> getActionSequence() {
        return actionSequence;
    }

    public boolean isRecordOnly() {
        return recordOnly;
    }

    public boolean isSkipPreview() {
        return skipPreview;
    }

    public DetectCallback getCallback() {
        return callback;
    }

    /**
     * Copies references, not contents: the extra-params map and action list are the same objects
     * the builder holds, so later changes to those objects show through this config.
     */
    protected DetectConfig(Builder<?> builder) {
        this.timeoutMs = builder.timeoutMs;
        this.callback = builder.callback;
        this.actionCount = builder.actionCount;
        this.maxRetries = builder.maxRetries;
        this.sceneCode = builder.sceneCode;
        this.uploadEnabled = builder.uploadEnabled;
        this.bizType = builder.bizType;
        this.extraParams = builder.extraParams;
        this.recordOnly = builder.recordOnly;
        this.skipPreview = builder.skipPreview;
        this.actionSequence = builder.actionSequence;
    }

    /**
     * T is the concrete builder class itself, as in class MyBuilder extends Builder<MyBuilder>,
     * which lets a setter defined here return MyBuilder.
     */
    public abstract static class Builder<T extends Builder<T>> {

        /**
         * 10 * 1000L gives a 10000 ms (10 second) default timeout.
         */
        private long timeoutMs = 10 * 1000L;
        private int actionCount = 5;
        private int maxRetries = 3;
        /**
         * Defaults to an empty string rather than null, so getSceneCode returns null only after
         * setSceneCode(null).
         */
        private String sceneCode = "";
        private boolean uploadEnabled = true;
        private String bizType = "wallet";
        private Map<String, String> extraParams = new HashMap<>();
        /**
         * recordOnly and skipPreview start false and callback starts null, so a config built
         * without setCallback carries no callback.
         */
        private boolean recordOnly;
        private boolean skipPreview;
        private DetectCallback callback;
        private List<Integer> actionSequence = new ArrayList<>();

        /**
         * Each concrete builder returns this, typed as its own class.
         */
        abstract public T self();

        public T setSceneCode(String sceneCode) {
            this.sceneCode = sceneCode;
            return self();
        }

        public T setUploadEnabled(boolean uploadEnabled) {
            this.uploadEnabled = uploadEnabled;
            return self();
        }

        public T setCallback(DetectCallback callback) {
            this.callback = callback;
            return self();
        }

        /**
         * Replaces the default map by reference; passing null makes getExtraParams return null.
         */
        public T setExtraParams(Map<String, String> extraParams) {
            this.extraParams = extraParams;
            return self();
        }

        public T setRecordOnly(boolean enabled) {
            this.recordOnly = enabled;
            return self();
        }

    }

}
