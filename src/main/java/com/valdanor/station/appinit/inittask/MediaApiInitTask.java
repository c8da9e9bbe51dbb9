/*
 * Stores four local classes in static ShellClasses fields when the app is created:
 * PlayerThreadProvider, ConfigProvider, LoggerAdapter and StubMediaCoreImpl, for the task
 * executor, config, logger and media engine slots.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ShellClasses;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.ConfigProvider;
import com.valdanor.station.appinit.core.LoggerAdapter;
import com.valdanor.station.appinit.core.PlayerThreadProvider;
import com.valdanor.station.appinit.core.StubMediaCoreImpl;

/**
 * Media Api初始化
 */
public class MediaApiInitTask implements AppCreateCallback {

    @Override
    public void onAppCreate(Application application) {
        // No instance is made here; only Class objects are stored, and the four assignments do not
        // depend on one another's order.
        ShellClasses.taskExecutorClass = PlayerThreadProvider.class;
        ShellClasses.expConfigClass = ConfigProvider.class;
        ShellClasses.loggerClass = LoggerAdapter.class;
        ShellClasses.mediaEngineClass = StubMediaCoreImpl.class;
    }
}
