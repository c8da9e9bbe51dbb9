/*
 * Adapts the looper monitor to the app's foreground state. Its config is parsed from the JSON held
 * in the A/B string "ab_start_looper_monitor", which defaults to empty. The callback gets onStart
 * on entering the foreground and onStop on entering the background, and isRunning reports whether
 * the app is currently in the foreground.
 */
package com.valdanor.station.appinit.startup;

import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.apm.looper.LifecycleCallback;
import com.valdanor.pinduoduo.apm.looper.LooperMonitor;
import com.valdanor.pinduoduo.apm.looper.MonitorConfig;
import com.valdanor.pinduoduo.appstatus.AppStatusManager;

public class LooperMonitorImpl implements LooperMonitor {
    @Override
    public MonitorConfig getConfig() {
        String json = AbTest.getStringValue("ab_start_looper_monitor", "");
        return JsonFormatUtils.fromJson(json, MonitorConfig.class);
    }

    @Override
    public void setListener(final LifecycleCallback callback) {
        // Each call adds a fresh listener and nothing here removes one, so calling this twice
        // delivers every transition twice.
        AppStatusManager.addListener(new AppLifecycleListener() {
            @Override
            public void onEnterForeground() {
                callback.onStart();
            }

            @Override
            public void onEnterBackground() {
                callback.onStop();
            }
        });
    }

    @Override
    public boolean isRunning() {
        return AppStatusManager.isAppForeground();
    }

}
