/*
 * Abstract base that fills most AlmightyEnvironment methods with fixed defaults and leaves
 * getSdkVersion, getConfigSystem and getFileSystem to subclasses. Eight service getters return
 * null, every flag except isDebuggable is false, and the start time is 0, so callers relying on
 * this base must handle null services. getStorage and getExtensionHook build a new object on every
 * call, while getCacheStrategy returns SoLoader.getInstance().
 */
package com.valdanor.almighty.client.environment;

import com.valdanor.almighty.api.AiPlugin;
import com.valdanor.almighty.base.AlmightyMarker;
import com.valdanor.almighty.client.console.ConsoleOutput;
import com.valdanor.almighty.client.console.state.ConsoleState;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.converter.json.GsonConverter;
import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.plugin.Plugin;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportMarker;
import com.valdanor.almighty.service.container.AlmightyContainerCacheService;
import com.valdanor.almighty.marker2.DataStore;

import java.util.Collections;
import java.util.List;

/**
 * Default implementation of AlmightyEnvironment
 */
public abstract class DefaultAlmightyEnvironment implements AlmightyEnvironment {

    @Override
    public JsonConverter getStorage() {
        // A new GsonConverter on each call, so two calls never return the same instance.
        return new GsonConverter();
    }

    @Override
    public SoLoader getCacheStrategy() {
        return SoLoader.getInstance();
    }

    @Override
    public List<AiPlugin> getPlugins() {
        // Collections.emptyList is immutable, so adding to the returned list throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public AlmightyReporter getReporter() {
        return null;
    }

    @Override
    public boolean isDebuggable() {
        return true;
    }

    @Override
    public Plugin getContainerManager() {
        return null;
    }

    @Override
    public ReportMarker getReportService() {
        return null;
    }

    @Override
    public AlmightyMarker getMonitor() {
        return null;
    }

    @Override
    public ConsoleState getConsoleState() {
        // A subclass that keeps these null values cannot feed AlmightyConsole.init, which throws
        // on a null state or output.
        return null;
    }

    @Override
    public ConsoleOutput getConsoleOutput() {
        return null;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public boolean isSafeMode() {
        return false;
    }

    @Override
    public boolean isFrameworkReady() {
        return false;
    }

    @Override
    public DataStore getDataStore() {
        return null;
    }

    @Override
    public AlmightyContainerCacheService getContainerCacheService() {
        return null;
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    @Override
    public boolean isUpdateEnabled() {
        return false;
    }

    @Override
    public AlmightyMarker getExtensionHook() {
        // An anonymous marker with no members, created on each call, so callers always receive a
        // non-null hook.
        return new AlmightyMarker() {
        };
    }
}
