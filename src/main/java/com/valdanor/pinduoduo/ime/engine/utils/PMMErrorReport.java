/*
 * Wraps the core ErrorReportParams.Builder in a fluent builder that sends an error report. Each
 * setter passes its value straight to the inner builder and returns the same wrapper, so calls can
 * be chained in any order. report() builds the params from whatever has been set so far and hands
 * them to the PmmReporter instance. No call order is enforced, and nothing is sent until report()
 * runs.
 */
package com.valdanor.pinduoduo.ime.engine.utils;

import android.content.Context;

import com.valdanor.core.track.PmmReporter;
import com.valdanor.core.track.api.pmm.params.ErrorReportParams;

import java.util.Map;

public class PMMErrorReport {
    public static final String TAG = "PMM.ErrorReportParams";

    public static class Builder {
        /**
         * The single inner builder for this wrapper; every setter writes into it, so state set on
         * one wrapper accumulates until report.
         */
        private ErrorReportParams.Builder builder;

        public Builder() {
            builder = new ErrorReportParams.Builder();
        }

        public Builder context(Context context) {
            builder.context(context);
            return this;
        }

        public Builder httpCode(int httpCode) {
            builder.httpCode(httpCode);
            return this;
        }

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder errorCode(int errorCode) {
            builder.errorCode(errorCode);
            return this;
        }

        public Builder errorMsg(String errorMsg) {
            builder.errorMsg(errorMsg);
            return this;
        }

        public Builder module(int module) {
            builder.module(module);
            return this;
        }

        public Builder pagePath(String pagePath) {
            builder.pagePath(pagePath);
            return this;
        }

        public Builder pageName(String pageName) {
            builder.pageName(pageName);
            return this;
        }

        public Builder page(String page) {
            builder.page(page);
            return this;
        }

        public Builder pageSn(int pageSn) {
            builder.pageSn(pageSn);
            return this;
        }

        public Builder pageUrl(String pageUrl) {
            builder.pageUrl(pageUrl);
            return this;
        }

        public Builder referPageId(String referPageId) {
            builder.referPageId(referPageId);
            return this;
        }

        public Builder referPageName(String referPageName) {
            builder.referPageName(referPageName);
            return this;
        }

        public Builder referPageSn(String referPageSn) {
            builder.referPageSn(referPageSn);
            return this;
        }

        /**
         * Adds one tag; addTag and addTags both forward to the same inner builder, so tags from
         * both calls end up together.
         */
        public Builder addTag(String key, String value) {
            builder.addTag(key, value);
            return this;
        }

        public Builder addTags(Map<String, String> map) {
            builder.addTags(map);
            return this;
        }

        /**
         * The map is handed over as given; the inner builder decides whether it is copied or kept
         * by reference.
         */
        public Builder payload(Map<String, String> map) {
            builder.payload(map);
            return this;
        }

        public Builder longDataMap(Map<String, Long> map) {
            builder.longDataMap(map);
            return this;
        }

        public Builder floatDataMap(Map<String, Float> map) {
            builder.floatDataMap(map);
            return this;
        }

        /**
         * Builds and sends in one step; the inner builder is kept afterwards, so a later report on
         * the same wrapper starts from the values already set.
         */
        public void report(){
            ErrorReportParams errorReportParams = builder.build();
            PmmReporter.getInstance().reportError(errorReportParams);
        }

    }
}
