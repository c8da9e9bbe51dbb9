/*
 * Holds the Application and the implementation classes chosen for logging, networking, storage,
 * the event delegate, gating and error reporting. Each is given as a class rather than an
 * instance.
 */
package com.valdanor.pinduoduo.event.init;

import android.app.Application;

import com.valdanor.pinduoduo.event.gate.GateStrategy;
import com.valdanor.pinduoduo.event.delegate.EventDelegateImpl;
import com.valdanor.pinduoduo.event.error.ErrorReporter;
import com.valdanor.pinduoduo.event.log.EventLogDelegate;
import com.valdanor.pinduoduo.event.network.EventNetwork;
import com.valdanor.pinduoduo.event.storage.StorageDelegate;

public class EventInitConfig {

    public Class<? extends EventLogDelegate> loggerClass;

    public Class<? extends EventNetwork> networkClass;

    public Class<? extends StorageDelegate> storageClass;

    public Class<? extends EventDelegateImpl> delegateClass;

    public Application application;

    public Class<? extends GateStrategy> interceptorClass;

    public Class<? extends ErrorReporter> errorReporterClass;
}
