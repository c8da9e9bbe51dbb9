/*
 * Adapts the ErrorBuilder interface onto ErrorReport.ErrorReportBuilder so that error reports go
 * out through ITracker.PMMReport(). Each interface setter forwards to a named method that writes
 * one builder field. Extras are gathered in a separate map and attached as tags only when report()
 * runs, so report() must be the last call. Setter names differ from the fields they fill: setTag
 * goes to the URL, setErrorType to the error code, setLevel to the module, setDetail to the page
 * URL, and setContext is dropped.
 */
package com.valdanor.pinduoduo.common.track;

import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.HashMap;
import java.util.Map;

public class PddReportTrack {

    /**
     * 新建上报构建器
     */
    public static PddReportBuilder create() {
        return new PddReportBuilder();
    }

    public static class PddReportBuilder implements ErrorBuilder {
        /**
         * Accumulates extras from putExtra and setExtras until report() copies them in as tags.
         */
        private final Map<String, String> extras = new HashMap<>();
        /**
         * Receives every field except the extras.
         */
        private final ErrorReport.ErrorReportBuilder reportBuilder = new ErrorReport.ErrorReportBuilder();

        private PddReportBuilder() {
        }

        @Override
        public ErrorBuilder setTag(String tag) {
            return setTag2(tag);
        }

        @Override
        public ErrorBuilder setContext(Context context) {
            return withContext(context);
        }

        @Override
        public ErrorBuilder setErrorType(int errorType) {
            return setModuleCode(errorType);
        }

        @Override
        public ErrorBuilder setLevel(int level) {
            return setErrorCode(level);
        }

        @Override
        public ErrorBuilder setMessage(String message) {
            return setContent(message);
        }

        @Override
        public ErrorBuilder setExtras(Map map) {
            // Merges into the extras rather than replacing them, so earlier putExtra entries stay
            // unless a payload key overwrites them.
            return putPayload(map);
        }

        @Override
        public ErrorBuilder putExtra(String key, String value) {
            return putExtra2(key, value);
        }

        @Override
        public ErrorBuilder setDetail(String detail) {
            return setGroup(detail);
        }

        /**
         * 写入附加信息后上报
         */
        @Override
        public void report() {
            // Extras are attached here, so extras added after report() are sent only if report()
            // runs again.
            reportBuilder.setTags(extras);
            ITracker.PMMReport().reportError(reportBuilder.build());
        }

        /**
         * 等同 setTag(String)
         */
        public PddReportBuilder setTag2(String tag) {
            // The tag is written as the report URL.
            reportBuilder.withUrl(tag);
            return this;
        }

        /**
         * 成功时不允许重试
         */
        public PddReportBuilder setSuccessful(boolean successful) {
            // setSuccessful(true) turns retry off; false turns it on.
            reportBuilder.setRetryEnabled(!successful);
            return this;
        }

        /**
         * 不保存 context，直接返回
         */
        public PddReportBuilder withContext(Context context) {
            return this;
        }

        public PddReportBuilder setModuleCode(int moduleCode) {
            // The module code is written as the report's error code.
            reportBuilder.withErrorCode(moduleCode);
            return this;
        }

        public PddReportBuilder setErrorCode(int errorCode) {
            // The error code is written as the report's module.
            reportBuilder.withModule(errorCode);
            return this;
        }

        public PddReportBuilder setContent(String content) {
            // The content is written as the report's error message.
            reportBuilder.withErrorMsg(content);
            return this;
        }

        /**
         * 添加上报信息，空的 payload 直接忽略
         */
        public PddReportBuilder putPayload(Map<String, String> payload) {
            try {
                if (EmptyCheckUtils.isEmpty(payload)) {
                    Logger.w("PddReport.ErrorEventTrack", "payload is null, return");
                    return this;
                }
                // Payload keys overwrite extras that already have the same key. Any exception from
                // the check or the copy is logged and swallowed, and the builder is still
                // returned.
                extras.putAll(payload);
            } catch (Throwable th) {
                Logger.w("PddReport.ErrorEventTrack", "Payload throw " + th.getMessage());
            }
            return this;
        }

        /**
         * key 和 value 都不为空时才添加
         */
        public PddReportBuilder putExtra2(String key, String value) {
            if (key != null && value != null) {
                // A later call with the same key replaces the earlier value.
                this.extras.put(key, value);
            }
            return this;
        }

        public PddReportBuilder setGroup(String group) {
            // The group is written as the report's page URL.
            reportBuilder.withPageUrl(group);
            return this;
        }
    }
}
