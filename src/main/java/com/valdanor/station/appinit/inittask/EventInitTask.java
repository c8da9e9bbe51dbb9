/*
 * Configures the event hub at application creation with an EventInitConfig that names the
 * station's classes for delegation, error reporting, logging, networking, storage and
 * interception. The config holds Class objects plus the application, not instances.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.init.EventInitConfig;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.event.DbEventStore;
import com.valdanor.station.appinit.core.event.EventErrorReporter;
import com.valdanor.station.appinit.core.event.EventLoggerImpl;
import com.valdanor.station.appinit.core.event.EventPolicyImpl;
import com.valdanor.station.appinit.core.event.StationEventDelegate;
import com.valdanor.station.appinit.core.event.StationEventRequestHandler;

public class EventInitTask implements AppCreateCallback {

    /**
     * Builds a fresh config on each call; adding another hook means setting one more field before
     * the return.
     */
    private EventInitConfig buildEventConfig(Application application) {
        EventInitConfig config = new EventInitConfig();
        config.application = application;
        config.delegateClass = StationEventDelegate.class;
        config.errorReporterClass = EventErrorReporter.class;
        config.loggerClass = EventLoggerImpl.class;
        config.networkClass = StationEventRequestHandler.class;
        config.storageClass = DbEventStore.class;
        config.interceptorClass = EventPolicyImpl.class;
        return config;
    }

    @Override
    public void onAppCreate(Application application) {
        // The config is built and handed over in one step, and this class keeps no reference to it
        // afterwards.
        EventHub.setHandler(buildEventConfig(application));
    }
}
