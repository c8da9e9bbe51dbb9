/*
 * Declares what the core can query from its host: a JSON converter and a native loader, plugins,
 * config, file, report and monitoring services, console state and output, timing and mode flags,
 * and a data store and cache service. Note that getStorage returns a JsonConverter and
 * getCacheStrategy returns an SoLoader. DefaultAlmightyEnvironment supplies every method except
 * getSdkVersion, getConfigSystem and getFileSystem, which a concrete host must implement.
 */
package com.valdanor.almighty.client.environment;

import com.valdanor.almighty.api.AiPlugin;
import com.valdanor.almighty.base.AlmightyMarker;
import com.valdanor.almighty.client.console.ConsoleOutput;
import com.valdanor.almighty.client.console.state.ConsoleState;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.plugin.Plugin;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportMarker;
import com.valdanor.almighty.service.container.AlmightyContainerCacheService;
import com.valdanor.almighty.marker2.DataStore;

import java.util.List;

/**
 * Provide the environment of almighty core to access
 */
public interface AlmightyEnvironment {

    String getSdkVersion();

    JsonConverter getStorage();

    SoLoader getCacheStrategy();

    List<AiPlugin> getPlugins();

    AlmightyConfigSystem getConfigSystem();

    AlmightyFileSystem getFileSystem();

    AlmightyReporter getReporter();

    /**
     * DefaultAlmightyEnvironment answers true here, although its other flags default to false.
     */
    boolean isDebuggable();

    Plugin getContainerManager();

    ReportMarker getReportService();

    AlmightyMarker getMonitor();

    /**
     * 控制台状态
     */
    ConsoleState getConsoleState();

    /**
     * 控制台输出
     */
    ConsoleOutput getConsoleOutput();

    /**
     * A long time value, which the default implementation returns as 0.
     */
    long getStartTime();

    boolean isSafeMode();

    boolean isFrameworkReady();

    DataStore getDataStore();

    AlmightyContainerCacheService getContainerCacheService();

    boolean isCacheEnabled();

    boolean isUpdateEnabled();

    AlmightyMarker getExtensionHook();
}
