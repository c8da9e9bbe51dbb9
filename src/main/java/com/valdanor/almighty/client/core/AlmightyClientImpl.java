/*
 * Implements the SDK client for one process. The constructor copies the environment's services
 * into fields and works out whether this process is the app's main process. setup() runs once: it
 * reads per-module process overrides from the "module_config" config value, then sets up the
 * container manager and every plugin module whose scope allows the current process. start() needs
 * a finished setup and a set of gate checks to pass; it then starts the plugin modules, and the
 * container manager after them. In a non-main process it also follows the "component_update"
 * config value and schedules a download for each component whose local version differs. When the
 * environment supplies no service, the getters fall back to no-op or global instances.
 */
package com.valdanor.almighty.client.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.almighty.base.AlmightyMarker;
import com.valdanor.almighty.client.AlmightyFacade;
import com.valdanor.almighty.client.bean.ComponentConfig;
import com.valdanor.almighty.client.environment.AlmightyEnvironment;
import com.valdanor.almighty.client.flags.AlwaysEnabled;
import com.valdanor.almighty.client.flags.AlwaysEnabledFor;
import com.valdanor.almighty.client.keys.ReportKeys;
import com.valdanor.almighty.client.module.AlmightyBaseModule;
import com.valdanor.almighty.client.noop.EmptyContainerManager;
import com.valdanor.almighty.client.noop.NoopConfigSystem;
import com.valdanor.almighty.client.noop.NoopFileSystem;
import com.valdanor.almighty.client.noop.NoopReporter;
import com.valdanor.almighty.client.report.ModuleLifecycleReporter;
import com.valdanor.almighty.client.service.ServiceManager;
import com.valdanor.almighty.client.service.impl.AlmightyBaseService;
import com.valdanor.almighty.client.update.ComponentUpdateHelper;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.callback.ValueListener;
import com.valdanor.almighty.converter.json.JsonConverter;
import com.valdanor.almighty.loader.so.SoLoader;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.api.AiPlugin;
import com.valdanor.almighty.plugin.Plugin;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportMarker;
import com.valdanor.almighty.core.AiMode;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.service.ServiceMarker;
import com.valdanor.almighty.service.container.AlmightyContainerCacheService;
import com.valdanor.almighty.marker2.DataStore;
import com.valdanor.almighty.util.DeviceSupport;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AlmightyClientImpl implements AlmightyClient {

    private static final String TAG = "Almighty.AlmightyClientImpl";

    /**
     * Keyed by each plugin's getName(). Being a HashMap, setup() and start() go through the
     * modules in hash order, not in the order the environment listed them.
     */
    private final Map<String, AiPlugin> modules = new HashMap<>();
    /**
     * Set to true only at the end of a setup() that passed its process-name checks; start()
     * refuses to run until then.
     */
    private final AtomicBoolean setupDone = new AtomicBoolean(false);
    private final AtomicBoolean startDone = new AtomicBoolean(false);
    /**
     * Module name to scope overrides, parsed from "module_config" during setup(). getModuleProcess
     * checks this map before the module's own getScope(), so a config entry wins over the code
     * default.
     */
    private final Map<String, AiMode.AiScope> moduleProcessMap = new HashMap<>();
    /**
     * The process that FRAMEWORK-scoped modules must run in. It comes from the environment's
     * getSdkVersion(), the same value the manager keeps as processName.
     */
    private final String frameworkProcess;
    private final String curProcess;
    private final String mainProcess;
    /**
     * True whenever the current process name differs from the package name, so in that case each
     * of the two process flags is the negation of the other.
     */
    private final boolean isSubProcess;
    private final boolean isMainProcess;
    /**
     * The container manager's resolved scope. It stays null until setup() runs, and the manager
     * reads it afterwards to choose the container process name.
     */
    private AiMode.AiScope containerProcessType;
    private boolean hitAbTest = false;
    private boolean abEnabled = false;
    /**
     * Subtracted from SystemClock.elapsedRealtime() in start(), so the environment's value must
     * come from the same clock for the reported cost to make sense.
     */
    private long startTime;
    private Plugin moduleProvider;
    private ServiceMarker serviceProxy;
    private Context context;

    private JsonConverter pluginManager;
    private SoLoader pluginRegistry;
    private AlmightyContainerCacheService containerCacheService;
    private AlmightyConfigSystem configSystem;
    private AlmightyFileSystem fileSystem;
    private AlmightyReporter reporter;
    private AlmightyMarker abManager;
    private ReportMarker reportInfo;

    private DataStore lifecycle;

    private AlmightyMarker extraService;

    /**
     * Assignment order matters: setSdkManager and setPluginRegistry also install their values as
     * global instances, setContainerCacheService hands this client to base services, and
     * ServiceManager is built last so it sees a client whose fields are already filled.
     */
    public AlmightyClientImpl(Context context, AlmightyEnvironment delegate) {
        setContext(context);
        hitAbTest = delegate.isCacheEnabled();
        abEnabled = delegate.isUpdateEnabled();
        Logger.i(TAG, "hitAb: %b", hitAbTest);
        setSdkManager(delegate.getStorage());
        setPluginRegistry(delegate.getCacheStrategy());
        addModules(delegate.getPlugins());

        setModuleProvider(delegate.getContainerManager());
        setContainerCacheService(delegate.getContainerCacheService());
        setConfigSystem(delegate.getConfigSystem());
        setFileSystem(delegate.getFileSystem());
        setReporter(delegate.getReporter());
        setAbManager(delegate.getMonitor());
        setReportInfo(delegate.getReportService());
        setLifecycle(delegate.getDataStore());
        setExtraService(delegate.getExtensionHook());

        frameworkProcess = delegate.getSdkVersion();
        String current = DeviceSupport.getCurrentProcessName(context);
        // A null process name becomes "", so setup() can detect it with TextUtils.isEmpty and
        // return without marking setup done.
        curProcess = current == null ? "" : current;
        String main = DeviceSupport.getPackageName(context);
        mainProcess = main != null ? main : "";

        // Example: a current process of "com.app:remote" with package "com.app" gives isSubProcess
        // true and isMainProcess false, while a current process of "com.app" gives the reverse.
        isSubProcess = !NullSafeOps.safeStringEquals(curProcess, mainProcess);
        isMainProcess = !isSubProcess;
        startTime = delegate.getStartTime();

        serviceProxy = new ServiceManager(this);
    }

    /**
     * Expects a JSON object of module names, each mapped to an object with an integer "process"
     * field. For example {"ocr":{"process":2}} maps "ocr" to FRAMEWORK. An empty or missing config
     * value leaves the map empty.
     */
    private void initModuleConfig() {
        String moduleConfig = getConfigSystem().getString("module_config", null);
        if (TextUtils.isEmpty(moduleConfig)) return;
        Logger.d(TAG, "initModuleProcessConfig, moduleConfig:%s", moduleConfig);
        try {
            JSONObject cfgObj = new JSONObject(moduleConfig);
            Iterator<String> iterator = cfgObj.keys();
            while (iterator.hasNext()) {
                String module = iterator.next();
                JSONObject moduleObj = cfgObj.optJSONObject(module);
                // Entries whose value is not a JSON object are skipped.
                if (moduleObj == null) continue;
                // optInt returns 0 when "process" is missing or not a number, and 0 falls into the
                // default case below.
                int mode = moduleObj.optInt("process");
                AiMode.AiScope scope;
                switch (mode) {
                    case 1:
                        scope = AiMode.AiScope.MAIN;
                        break;
                    case 2:
                        scope = AiMode.AiScope.FRAMEWORK;
                        break;
                    case 3:
                        scope = AiMode.AiScope.ALL;
                        break;
                    default:
                        // This continue goes to the next key, so unknown codes add no entry and
                        // the module keeps its own scope.
                        continue;
                }
                moduleProcessMap.put(module, scope);
            }
        } catch (Exception e) {
            // When the JSON is malformed, overrides already put before the failure stay in the
            // map, and the rest are dropped.
            Logger.w(TAG, "initModuleProcessConfig, parse moduleConfig", e);
        }
    }

    /**
     * The process check comes first, so a module that may not run here is neither given a host nor
     * set up. A module that is already set up still gets its host set again before the duplicate
     * warning.
     */
    private void setupModule(AiMode module) {
        if (!canRunInProcess(module)) {
            Logger.i(TAG, "setupModule, %s can't run in %s process", module.getName(), curProcess);
            return;
        }
        if (module instanceof AlmightyBaseModule) {
            ((AlmightyBaseModule) module).setHost(this);
        }
        if (module.isSetup()) {
            Logger.w(TAG, "setupModule, %s is already setup.", module.getName());
            return;
        }
        module.setup();
    }

    /**
     * Example: with curProcess "com.app:ai", a FRAMEWORK module runs only if frameworkProcess is
     * also "com.app:ai", a MAIN module never runs here, and an ALL module runs anywhere.
     */
    private boolean canRunInProcess(AiMode module) {
        AiMode.AiScope process = getModuleProcess(module);

        switch (process) {
            case MAIN:
                //noinspection UnnecessaryLocalVariable
                boolean result = NullSafeOps.safeStringEquals(curProcess, mainProcess);
                return result;
            case FRAMEWORK:
                return NullSafeOps.safeStringEquals(curProcess, frameworkProcess);
            case ALL:
                return true;
            default:
                return false;
        }
    }

    private AiMode.AiScope getModuleProcess(AiMode module) {
        // A config override from moduleProcessMap takes precedence, and the module's declared
        // scope is used only when there is none.
        AiMode.AiScope process = (AiMode.AiScope) NullSafeOps.safeMapGet(moduleProcessMap, module.getName());
        if (process == null) process = module.getScope();
        return process;
    }

    /**
     * Its checks run in order, so a module that setupModule skipped for its process is reported
     * here as "not setup" before the process check is reached.
     */
    private void startModule(AiMode module) {
        if (!module.isSetup()) {
            Logger.w(TAG, "startModule, %s is not setup.", module.getName());
            return;
        }
        if (module.isStarted()) {
            Logger.w(TAG, "startModule, %s is already started.", module.getName());
            return;
        }
        if (!canRunInProcess(module)) {
            Logger.i(TAG, "startModule, %s can't run in %s process", module.getName(), curProcess);
            return;
        }
        module.start();
    }

    private void setConfigSystem(AlmightyConfigSystem configSystem) {
        this.configSystem = configSystem;
    }

    private void setFileSystem(AlmightyFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    private void setReporter(AlmightyReporter reporter) {
        this.reporter = reporter;
        if (reporter != null) {
            // Only a reporter supplied by the environment receives ReportKeys.reportKeys as tags.
            // The NoopReporter created lazily in getReporter does not go through this path.
            reporter.setTags(ReportKeys.reportKeys);
        }

    }

    private void setReportInfo(ReportMarker reportInfo) {
        this.reportInfo = reportInfo;
    }

    private void setAbManager(AlmightyMarker abManager) {
        this.abManager = abManager;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Keeps the converter and also installs it as the JsonConverter global instance.
     * getNativeBridge falls back to that global when this field is null.
     */
    private void setSdkManager(JsonConverter pluginManager) {
        this.pluginManager = pluginManager;
        JsonConverter.setInstance(pluginManager);
    }

    private void setPluginRegistry(SoLoader pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
        SoLoader.setInstance(pluginRegistry);
    }

    /**
     * Null entries are skipped. Each remaining plugin is stored under its name.
     */
    private void addModules(List<AiPlugin> modulePlugins) {
        Iterator iterator = NullSafeOps.safeListIterator(modulePlugins);
        while (iterator.hasNext()) {
            AiPlugin module = (AiPlugin) iterator.next();
            if (module == null) continue;
            NullSafeOps.safeMapPut(this.modules, module.getName(), module);
        }
    }

    private void setModuleProvider(Plugin moduleProvider) {
        this.moduleProvider = moduleProvider;
    }

    private void setContainerCacheService(AlmightyContainerCacheService containerCacheService) {
        this.containerCacheService = containerCacheService;
        // Only services that extend AlmightyBaseService get this client as their environment;
        // other implementations are stored unchanged.
        if (containerCacheService instanceof AlmightyBaseService) {
            ((AlmightyBaseService) containerCacheService).setEnvironment(this);
        }
    }

    private void setSetupDone(boolean setupDone) {
        this.setupDone.set(setupDone);
    }

    private void setStartDone(boolean startDone) {
        this.startDone.set(startDone);
    }

    /**
     * Applies the current "component_update" value at once, then again each time the config system
     * reports a new value. start() reaches this only once, because startDone is already set, so
     * only one listener is registered.
     */
    private void listenComponentUpdate() {
        String componentUpdate = getConfigSystem().getString("component_update", null);
        List<ComponentConfig> componentConfigList = ComponentUpdateHelper.getInstance(getConfigSystem())
                .parseComponentUpdates(componentUpdate);
        updateComponents(componentConfigList);
        getConfigSystem().registerListener("component_update", new ValueListener() {
            @Override
            public void onValue(String key, String defValue, String newValue) {
                List<ComponentConfig> list = ComponentUpdateHelper.getInstance(getConfigSystem())
                        .parseComponentUpdates(newValue);
                updateComponents(list);
            }
        });
    }

    /**
     * For each entry with a non-empty id and version, a download is scheduled unless the local
     * version from the file system already equals the wanted one. Example: local "1.2" and wanted
     * "1.3" schedules a download, while local "1.3" is skipped.
     */
    private void updateComponents(List<ComponentConfig> components) {
        Logger.d(TAG, "componentUpdate:" + components);
        AlmightyFileSystem fileSystem = getFileSystem();
        Iterator iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext()) {
            ComponentConfig componentConfig = (ComponentConfig) iterator.next();
            String id = componentConfig.getComponentId();
            if (TextUtils.isEmpty(id)) continue;
            if (TextUtils.isEmpty(componentConfig.getVersion())) continue;
            String version = fileSystem.getVersion(id);
            // skip components whose local version already matches
            if (!TextUtils.isEmpty(version) && NullSafeOps.safeStringEquals(version, componentConfig.getVersion())) {
                continue;
            }
            // a negative delay is treated as no delay
            if (componentConfig.getDelay() < 0L) componentConfig.setDelay(0L);
            // Each component gets its own delayed task on the Almighty thread pool. The lambda
            // captures the file system fetched at the top of the method and this entry's id.
            ThreadPool.getInstance().delayTask(ThreadBiz.Almighty, "AlmightyClientImpl#componentUpdate",
                    () -> downloadComponent(fileSystem, id), componentConfig.getDelay());
        }
    }

    private void setLifecycle(DataStore lifecycle) {
        this.lifecycle = lifecycle;
    }

    private void setExtraService(AlmightyMarker extraService) {
        this.extraService = extraService;
    }

    /**
     * The download outcome is only logged: a failure does not retry or change any state.
     */
    private void downloadComponent(AlmightyFileSystem fileSystem, String componentName) {
        fileSystem.downloadFile(componentName, new AlmightyFileDownloadListener() {
            @Override
            public void onFailed(String componentName) {
                Logger.i(TAG, "componentUpdate onFailed:" + componentName);
            }

            @Override
            public void onSuccess(String version) {
                Logger.i(TAG, "componentUpdate onSuccess:" + version);
            }
        });
    }

    @Override
    public synchronized void setup() {
        // Runs under this object's lock, so concurrent callers set up the modules only once.
        if (isSetupDone()) {
            Logger.w(TAG, "setup, can't setup twice");
            return;
        }
        // Returning here leaves setupDone false. The process names are final, so later calls
        // return here too, and start() keeps refusing to run.
        if (TextUtils.isEmpty(curProcess)) {
            Logger.w(TAG, "setup, curProcess is null");
            return;
        }
        if (TextUtils.isEmpty(mainProcess)) {
            Logger.w(TAG, "setup, mainProcess is null");
            return;
        }

        long startTime = SystemClock.elapsedRealtime();

        // Must run before any scope is resolved, so that the config overrides apply to the
        // container manager and the plugins.
        initModuleConfig();

        final Plugin moduleProvider = getModuleProvider();
        // The container scope is recorded before the container manager's own setup and whether or
        // not it may run here, so the manager can always read it afterwards.
        containerProcessType = getModuleProcess(moduleProvider);
        setupModule(moduleProvider);
        for (AiPlugin module : modules.values()) {
            setupModule(module);
        }
        // Marked done even when some modules were skipped for their process.
        setSetupDone(true);

        long costTime = SystemClock.elapsedRealtime() - startTime;
        Logger.i(TAG, "setup, costTime : %s", costTime);
    }

    public AiMode.AiScope getContainerProcessType() {
        return containerProcessType;
    }

    /**
     * Not synchronized itself; the manager calls it while holding its class lock. A false return
     * leaves startDone unset, so a later call can try again.
     */
    @Override
    public boolean start() {
        if (!isSetupDone()) {
            Logger.w(TAG, "start, not setup, can't start");
            return false;
        }

        if (isStarted()) {
            Logger.w(TAG, "start, already started");
            return true;
        }

        AlmightyReporter reporter = getReporter();
        if (isMainProcess) {
            // The init event is reported from the main process only, and it is reported before the
            // gate checks, so it is sent even when startup is then refused.
            ModuleLifecycleReporter.reportInit(reporter);
        }

        // Gate on the sub-process flag; a false result stops startup before any module is started.
        boolean canStartUp = AlwaysEnabledFor.check(isSubProcess);
        if (!canStartUp) {
            Logger.w(TAG, "start, canStartUp false");
            return false;
        }

        // check required api
        if (!AlwaysEnabled.check()) {
            Logger.e(TAG, "start, checkRequiredApi error");
            return false;
        }

        // start plugin modules first
        for (AiPlugin module : modules.values()) {
            startModule(module);
        }

        long startModuleTime = SystemClock.elapsedRealtime();

        if (isMainProcess) {
            // Example: setup time 1000, environment startTime 900 and startModuleTime 1500 report
            // a cost of 500 since setup and 600 since app start.
            ModuleLifecycleReporter.reportStartCostTime(reporter, "framework", 1,
                    startModuleTime - AlmightyFacade.getSetupTime(),
                    startModuleTime - startTime, AlmightyFacade.isEnabled());
        }

        startModule(getModuleProvider());
        // Marked started even when modules were skipped by the checks in startModule.
        setStartDone(true);
        if (isSubProcess) {
            listenComponentUpdate();
        }
        return true;
    }

    public boolean isSetupDone() {
        return setupDone.get();
    }

    @Override
    public boolean isStarted() {
        return startDone.get();
    }

    @Override
    public Context getContext() {
        return context;
    }

    public Plugin getModuleProvider() {
        // When the environment gave no container manager, an EmptyContainerManager bound to this
        // client is created on first use. setup() and start() always use this getter, so they
        // never see null.
        if (moduleProvider == null) {
            synchronized (this) {
                if (moduleProvider == null) {
                    moduleProvider = new EmptyContainerManager(this);
                }
            }
        }
        return moduleProvider;
    }

    @Override
    public AlmightyConfigSystem getConfigSystem() {
        // Falls back to a NoopConfigSystem, so initModuleConfig and the component update code can
        // call it without checking for null.
        if (configSystem == null) {
            synchronized (this) {
                if (configSystem == null) {
                    configSystem = new NoopConfigSystem();
                }
            }
        }
        return configSystem;
    }

    @Override
    public AlmightyFileSystem getFileSystem() {
        // Falls back to a NoopFileSystem when the environment supplied none.
        if (fileSystem == null) {
            synchronized (this) {
                if (fileSystem == null) {
                    fileSystem = new NoopFileSystem();
                }
            }
        }
        return fileSystem;
    }

    @Override
    public JsonConverter getNativeBridge() {
        // Falls back to the global JsonConverter instance when this field is null.
        if (pluginManager == null) {
            synchronized (this) {
                if (pluginManager == null) {
                    pluginManager = JsonConverter.getInstance();
                }
            }
        }
        return pluginManager;
    }

    @Override
    public SoLoader getSoLoader() {
        // Falls back to the global SoLoader instance when this field is null.
        if (pluginRegistry == null) {
            synchronized (this) {
                if (pluginRegistry == null) {
                    pluginRegistry = SoLoader.getInstance();
                }
            }
        }
        return pluginRegistry;
    }

    @Override
    public AlmightyReporter getReporter() {
        // Falls back to a NoopReporter, so the reporting calls in start() always get a non-null
        // reporter.
        if (reporter == null) {
            synchronized (this) {
                if (reporter == null) {
                    reporter = new NoopReporter();
                }
            }
        }
        return reporter;
    }

}
