/*
 * Implements IVitaProvider with fixed placeholder values and freshly built collaborators, so a
 * caller gets a complete provider without any real configuration. Almost every method constructs a
 * new object on each call, so no state is shared between calls. The exception is getApplication,
 * which asks PddActivityThread for the current application. provideVitaManager passes along
 * whichever provider it is given.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.Application;
import android.app.PddActivityThread;

import com.valdanor.pinduoduo.arch.vita.dummy.DummyConfigCenter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyForeground;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaReporter;
import com.valdanor.pinduoduo.arch.vita.http.AppInfoProvider;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;

import java.util.HashMap;
import java.util.Map;

/**
 * 提供一些组件配置
 */
public class DummyIVitaProvider implements IVitaProvider {
    @Override
    public Map<String, String> assembleRequestHeader() {
        // A new mutable map on each call, so headers one caller adds never leak into another
        // request.
        return new HashMap<>();
    }

    @Override
    public VitaManager.StatsReporter provideVitaReporter() {
        return new DummyVitaReporter();
    }

    @Override
    public VitaManager provideVitaManager(IVitaProvider iVitaProvider) {
        // The manager is built from the argument rather than from this instance, so the caller
        // chooses which provider it is wired to.
        return new DummyVitaManager(iVitaProvider);
    }

    @Override
    public IForeground provideForeground() {
        return new DummyForeground();
    }

    @Override
    public Application getApplication() {
        // Looked up on every call instead of cached, so it returns whatever application the thread
        // reports at that moment.
        return PddActivityThread.currentApplication();
    }

    @Override
    public IConfigCenter provideConfigCenter() {
        return new DummyConfigCenter();
    }

    @Override
    public IVitaMMKV provideMmkv(String name, boolean isMultiProcess, String businessType) {
        // All three arguments are ignored, and each call returns a separate instance.
        return new DummyVitaMMKV();
    }

    @Override
    public AppInfoProvider provideAppInfoProvider() {
        // A new anonymous instance per call: every string getter returns an empty string and
        // internalNo returns 0.
        return new AppInfoProvider() {
            @Override
            public String deviceId() {
                return "";
            }

            @Override
            public String network() {
                return "";
            }

            @Override
            public String buildNo() {
                return "";
            }

            @Override
            public String channel() {
                return "";
            }

            @Override
            public String operator() {
                return "";
            }

            @Override
            public String appVersion() {
                return "";
            }

            @Override
            public long internalNo() {
                return 0;
            }

        };
    }

    @Override
    public String provideV3ComponentDownloadHost() {
        return "";
    }

    @Override
    public long appStartTime() {
        return 0;
    }
}
