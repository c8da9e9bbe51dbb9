/*
 * No-op provider that AbTest falls back to, where every ab() and optional() call builds a new
 * anonymous object. Value getters return the caller's default, try-getters return null, and tag
 * getters return an empty string. Listener methods keep nothing, the boolean ones return false,
 * and hasInit reports false.
 */
package com.valdanor.core.ab.impl;

import com.valdanor.core.ab.api.AbChangeCallback;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.ab.api.GlobalListener;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.ab.api.Optional;

import java.util.Map;

public class DefaultAbTest implements AbTestProvider {

    @Override
    public IAbTest ab() {
        return new IAbTest() {
            @Override
            public Boolean tryGetAbValue(String key, boolean defaultValue) {
                // Null, not the default, tells the caller no value exists; unboxing it without a
                // check throws NullPointerException.
                return null;
            }

            @Override
            public String getExpValue(String key, String defaultValue) {
                return defaultValue;
            }

            @Override
            public boolean isUpdatedCurrentProcess(int processId) {
                // No process counts as updated.
                return false;
            }

            @Override
            public String tryGetExpValue(String key, String defaultValue) {
                // Returns null even when a default is given, unlike getExpValue.
                return null;
            }

            @Override
            public boolean getGrayValue(String key, boolean defaultValue) {
                return defaultValue;
            }

            @Override
            public boolean isFlowControl(String key, boolean defaultValue) {
                return defaultValue;
            }

            @Override
            public String getTag(String layerId) {
                return "";
            }

            // Listeners are dropped, so they are never called back.
            @Override
            public void staticRegisterGlobalListener(GlobalListener globalListener) {

            }

            @Override
            public void staticUnRegisterGlobalListener(GlobalListener globalListener) {

            }

            @Override
            public void staticRegisterExpKeyChangedListener(String key, boolean tryUpdate, ExpKeyChangeListener listener) {

            }

            @Override
            public void staticUnRegisterExpKeyChangeListener(String key, ExpKeyChangeListener listener) {
            }

            @Override
            public boolean hasInit() {
                // AbTest.hasInit therefore reports false while this fallback is active.
                return false;
            }

            @Override
            public boolean staticRegisterABChangeListener(String key, boolean callFirst, AbChangeCallback listener) {
                // Returns false without keeping the listener.
                return false;
            }

            @Override
            public boolean staticUnRegisterABChangeListener(String key, AbChangeCallback listener) {
                return false;
            }

            @Override
            public void addAbChangeListener(AbChangeListener abChangeListener) {
            }

            @Override
            public void removeAbChangeListener(AbChangeListener abChangeListener) {
            }

            @Override
            public String getExpTagByPageSn(String pageSn) {
                // Empty string, never null, for both tag getters.
                return "";
            }

            @Override
            public String getExpTagForTrack(Map<String, String> extraParameters) {
                return "";
            }
        };
    }

    @Override
    public Optional optional() {
        // Same default-returning behaviour as the IAbTest getExpValue.
        return new Optional() {
            @Override
            public String getExpValue(String key, String defaultValue) {
                return defaultValue;
            }
        };
    }

}
