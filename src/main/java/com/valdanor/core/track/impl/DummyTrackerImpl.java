/*
 * Provides a TrackerProvider whose every facility accepts calls and does nothing. Each getter
 * builds a new anonymous implementation on every call, and nothing is stored or shared between
 * them. Event tracking hands out NoOpBuilder, whose chainable methods return the same builder and
 * whose terminal calls yield empty maps. The error builder, key-value reporter and report listener
 * all discard whatever they are given.
 */
package com.valdanor.core.track.impl;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.core.track.api.IEventTrack;
import com.valdanor.core.track.api.IEventTrack.Builder;
import com.valdanor.core.track.api.KvReporter;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.ApiReport;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;

import java.util.HashMap;
import java.util.Map;

public class DummyTrackerImpl implements TrackerProvider {
    @Override
    public IEventTrack getEventTrack() {
        // A fresh anonymous IEventTrack is returned per call. Both with overloads ignore their
        // argument, so a null Context or Fragment still yields a working builder.
        return new IEventTrack() {
            @Override
            public Builder with(Context context) {
                return new NoOpBuilder();
            }

            @Override
            public Builder with(Fragment fragment) {
                return new NoOpBuilder();
            }
        };
    }

    @Override
    public ErrorBuilder getBuilder() {
        // Each setter returns this, so chains such as setTag(...).setLevel(...).report() compile
        // and run, but no value is kept.
        return new ErrorBuilder() {
            @Override
            public ErrorBuilder setTag(String tag) {
                return this;
            }

            @Override
            public ErrorBuilder setContext(Context context) {
                return this;
            }

            @Override
            public ErrorBuilder setErrorType(int type) {
                return this;
            }

            @Override
            public ErrorBuilder setLevel(int level) {
                return this;
            }

            @Override
            public ErrorBuilder setMessage(String message) {
                return this;
            }

            @Override
            public ErrorBuilder setExtras(Map<String, String> extras) {
                return this;
            }

            @Override
            public ErrorBuilder putExtra(String key, String value) {
                return this;
            }

            @Override
            public ErrorBuilder setDetail(String detail) {
                return this;
            }

            // Ends the chain with an empty body, so nothing is sent.
            @Override
            public void report() {
            }
        };
    }

    @Override
    public KvReporter getReporter() {
        // None of the three report methods reads the group id or any map, so null maps are
        // accepted.
        return new KvReporter() {
            @Override
            public void reportMetrics(long group, Map<String, String> metricsTags, Map<String, Float> metrics) {
            }

            @Override
            public void reportDetailed(long group, Map<String, String> metricsTags, Map<String, String> detail,
                                       Map<String, Long> stand) {
            }

            @Override
            public void reportKv(long group, Map<String, String> metricsTags) {
            }
        };
    }

    @Override
    public ReportListener getListener() {
        // The four report callbacks ignore their report objects entirely.
        return new ReportListener() {
            @Override
            public void onApiReport(ApiReport report) {
            }

            @Override
            public void onCustomReport(CustomReport report) {
            }

            @Override
            public void onResourceReport(ResourceReport report) {
            }

            @Override
            public void onErrorReport(ErrorReport report) {
            }

            @Override
            public boolean onStringField(ReportType2 rule, String value) {
                // Returns false for every rule and value, without inspecting either argument;
                // onLongField below behaves the same way.
                return false;
            }

            @Override
            public boolean onLongField(ReportType2 rule, long value) {
                return false;
            }
        };
    }

    /**
     * Inner, non-static class, so each instance keeps a reference to the enclosing
     * DummyTrackerImpl. A new instance is created on every with call.
     */
    private class NoOpBuilder implements Builder<Object> {
        /**
         * Every append, appendTrans, appendSafely and appendIf overload returns this without
         * storing anything. Chains of any length stay valid, and the condition passed to appendIf
         * has no effect.
         */
        @Override
        public Builder append(String key, String value) {
            return this;
        }

        @Override
        public Builder append(String key, Object value) {
            return this;
        }

        @Override
        public Builder append(String key, boolean value) {
            return this;
        }

        @Override
        public Builder append(String key, int value) {
            return this;
        }

        @Override
        public Builder appendTrans(Object key, Object value, Object user) {
            return this;
        }

        @Override
        public Builder appendTrans(String key, Object value) {
            return this;
        }

        @Override
        public Builder appendSafely(String key, String value) {
            return this;
        }

        @Override
        public Builder appendSafely(String key, Object value) {
            return this;
        }

        @Override
        public Builder appendIf(boolean condition, String key, String value) {
            return this;
        }

        /**
         * The page and operation setters below likewise return this and record nothing.
         */
        @Override
        public Builder pddId() {
            return this;
        }

        @Override
        public Builder op(IEventTrack.Op op) {
            return this;
        }

        @Override
        public Builder listId(String id) {
            return this;
        }

        @Override
        public Builder idx(int idx) {
            return this;
        }

        @Override
        public Builder pageElSn(int pageElSn) {
            return this;
        }

        @Override
        public Builder pageElement(String pageElement) {
            return this;
        }

        @Override
        public Builder pageSection(String pageSection) {
            return this;
        }

        @Override
        public Builder mainSection() {
            return this;
        }

        @Override
        public Builder click() {
            return this;
        }

        @Override
        public Builder impr() {
            return this;
        }

        @Override
        public Builder leftSlide() {
            return this;
        }

        @Override
        public Builder subOp(String op) {
            return this;
        }

        @Override
        public Builder rightSlide() {
            return this;
        }

        @Override
        public Builder realTime() {
            return this;
        }

        @Override
        public Map<String, String> track() {
            // Returns a new empty HashMap on each call, never null, so a caller may modify it
            // without affecting later results.
            return new HashMap<>();
        }

        @Override
        public Map<String, String> getEventMap() {
            // Like track, returns a fresh, empty, modifiable map.
            return new HashMap<>();
        }
    }
}
