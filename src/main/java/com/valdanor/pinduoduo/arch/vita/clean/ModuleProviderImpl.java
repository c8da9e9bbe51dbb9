/*
 * Acts as the ServiceHost that hands out the shared Vita collaborators, one instance per provider
 * object. Most getters build their object on first call using double-checked locking on a volatile
 * field, and getFileEntries and getCleaner instead return existing singletons. Many getters build
 * their object from other getters, so a first call can cascade through several of them. For
 * example, getUpdater creates the file store, component store, app state and fetch client, and the
 * fetch client in turn creates the meta monitor. Some objects are constructed here, while others
 * are taken from VitaContext or its delegate.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.InterceptManager;
import com.valdanor.pinduoduo.arch.vita.VoidCallback;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanTask;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.VitaClientImpl;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.CompV3Fetcher;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ComponentStateReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushPullVitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.VitaClientWrapper;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.versioncontrol.VersionControlImpl;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProviderImpl;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentCallback;
import com.valdanor.pinduoduo.arch.vita.patch.DefaultUpgradingCompPool;
import com.valdanor.pinduoduo.arch.vita.patch.UpgradingPool;
import com.valdanor.pinduoduo.arch.vita.fetcher.ComponentFetcher;
import com.valdanor.pinduoduo.arch.vita.forbid.ForbidFilter;
import com.valdanor.pinduoduo.arch.vita.forbid.ForbidModeImpl;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentProvider;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalCompInfoManagerImpl;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.ComponentDownloadPatcherImpl;
import com.valdanor.pinduoduo.arch.vita.inner.PmmReporter;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDebugger;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownloaderV2;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFetcherImpl;
import com.valdanor.pinduoduo.arch.vita.inner.VitaUpdaterImpl;
import com.valdanor.pinduoduo.arch.vita.access.AccessRecorder;
import com.valdanor.pinduoduo.arch.vita.record.version.VersionRecordUpdater;
import com.valdanor.pinduoduo.arch.vita.listener.DownloadReporter;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.uri.UriManagerImpl;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;

public class ModuleProviderImpl implements ServiceHost {
    /**
     * Field names do not describe what they hold, but each field is read and written only by the
     * one getter that returns it, so go by that getter's return type.
     */
    private volatile VoidCallback vitaManager;
    private volatile VitaDebugger configProvider;
    private volatile LocalComponentManager fileStoreSource;
    private volatile DatabaseProvider database;
    private volatile ComponentApi pushPullClient;
    private volatile VirtualVersionManager deviceInfo;
    private volatile ExecutionGuard environment;
    private volatile StringMatcher updateManager;
    private volatile ForbidFilter installManager;
    private volatile ReadyGate configStore;
    private volatile TaskGate settingsStore;
    private volatile Reporter dispatcher;
    private volatile CompPatrol downloadCoordinator;
    private volatile ComponentFileSystem fileSystem;
    private volatile MetaInfoUpdater requestManager;
    private volatile AccessRecorder preloadStore;
    private volatile VersionRecordUpdater preloadManager;
    private volatile ExtendedPreferences preferences;
    private volatile Refreshable bootstrap;
    private volatile DownloadListener2 scheduler;
    private volatile HitHandler cleanupHelper;
    private volatile UpgradingPool metricsRecorder;
    private volatile ComponentFetcher pushPullSink;
    private volatile ComponentCallback downloadController;

    @Override
    public ComponentProvider getFileEntries() {
        // No field caches this; every call delegates to AutoDownloadCompHelper's own getInstance.
        return AutoDownloadCompHelper.getInstance();
    }

    @Override
    public VoidCallback getRouter() {
        // Double-checked locking: the outer check skips the lock once the object is built, and the
        // inner check stops a thread that waited on the lock from building a second copy. Because
        // the field is volatile, other threads see the assigned reference.
        if (vitaManager == null) {
            // While holding this lock it calls getDatabase and getFileStore, which take their own
            // class locks, so on a first call the locks nest in that order.
            synchronized (UriManagerImpl.class) {
                if (vitaManager == null) {
                    vitaManager = new UriManagerImpl(getDatabase(), getFileStore());
                }
            }
        }
        return vitaManager;
    }

    @Override
    public ComponentApi createFetchClient() {
        if (pushPullClient == null) {
            synchronized (ComponentApi.class) {
                if (pushPullClient == null) {
                    pushPullClient = new VitaClientWrapper(new PushPullVitaClient(), new VitaClientImpl());
                    // Each reporter is added as both the load and the error listener on the meta
                    // monitor, and these getMetaMonitor calls create that monitor if it does not
                    // exist yet.
                    DownloadReporter downloadReporter = new DownloadReporter();
                    getMetaMonitor().onComponentLoaded(downloadReporter);
                    getMetaMonitor().onComponentError(downloadReporter);
                    ComponentStateReporter compPullStateUpdateListener = new ComponentStateReporter();
                    getMetaMonitor().onComponentLoaded(compPullStateUpdateListener);
                    getMetaMonitor().onComponentError(compPullStateUpdateListener);
                }
            }
        }
        return pushPullClient;
    }

    @Override
    public InterceptManager getServices() {
        if (configProvider == null) {
            synchronized (VitaDebugger.class) {
                if (configProvider == null) {
                    // The field is declared as VitaDebugger but the getter returns it as an
                    // InterceptManager, so VitaDebugger has to be usable as that type.
                    configProvider = new VitaDebugger();
                }
            }
        }
        return configProvider;
    }

    @Override
    public LocalComponentManager getFileStore() {
        if (fileStoreSource == null) {
            synchronized (LocalComponentManager.class) {
                if (fileStoreSource == null) {
                    fileStoreSource = new LocalCompInfoManagerImpl();
                }
            }
        }
        return fileStoreSource;
    }

    @Override
    public DatabaseProvider getDatabase() {
        if (database == null) {
            synchronized (DatabaseProvider.class) {
                if (database == null) {
                    database = new DatabaseProviderImpl();
                }
            }
        }
        return database;
    }

    @Override
    public VirtualVersionManager getComponentStore() {
        if (deviceInfo == null) {
            synchronized (VirtualVersionManager.class) {
                if (deviceInfo == null) {
                    deviceInfo = new VirtualVersionManager();
                }
            }
        }
        return deviceInfo;
    }

    @Override
    public ExecutionGuard getAppState() {
        if (environment == null) {
            synchronized (ExecutionGuard.class) {
                if (environment == null) {
                    // The gate comes from the context delegate; if the delegate returns null, the
                    // field stays null and the next call asks the delegate again.
                    environment = VitaContext.getDelegate().getUpdateGate();
                }
            }
        }
        return environment;
    }

    @Override
    public StringMatcher getNetwork() {
        if (updateManager == null) {
            synchronized (StringMatcher.class) {
                if (updateManager == null) {
                    // Built from the context's config provider and this provider's reporter, so a
                    // first call here also creates the PmmReporter.
                    updateManager = new VersionControlImpl(VitaContext.getDelegate().getConfigProvider(), getReporter());
                }
            }
        }
        return updateManager;
    }

    @Override
    public ForbidFilter getInstaller() {
        if (installManager == null) {
            synchronized (ForbidFilter.class) {
                if (installManager == null) {
                    installManager = new ForbidModeImpl();
                }
            }
        }
        return installManager;
    }

    @Override
    public ReadyGate getReadyGate() {
        if (configStore == null) {
            synchronized (ReadyGate.class) {
                if (configStore == null) {
                    // As with getAppState, a null from the delegate is not cached, so each later
                    // call retries until a non-null value is stored.
                    configStore = VitaContext.getDelegate().getLoadListener();
                }
            }
        }
        return configStore;
    }

    @Override
    public TaskGate getTaskGate() {
        if (settingsStore == null) {
            synchronized (TaskGate.class) {
                if (settingsStore == null) {
                    settingsStore = VitaContext.getDelegate().getDownloadPolicy();
                }
            }
        }
        return settingsStore;
    }

    @Override
    public Reporter getReporter() {
        if (dispatcher == null) {
            synchronized (Reporter.class) {
                if (dispatcher == null) {
                    dispatcher = new PmmReporter();
                }
            }
        }
        return dispatcher;
    }

    @Override
    public CompPatrol getPatrol() {
        if (downloadCoordinator == null) {
            synchronized (CompPatrol.class) {
                if (downloadCoordinator == null) {
                    // A first call creates any missing file source, file store and app state; only
                    // the PatrolWrapper is cached and returned, and the ReadTestPatrol is
                    // reachable only through it.
                    ReadTestPatrol realMonitor = new ReadTestPatrol(getFileSource(), getFileStore(), getAppState());
                    downloadCoordinator = new PatrolWrapper(realMonitor);
                }
            }
        }
        return downloadCoordinator;
    }

    @Override
    public ComponentFileSystem getFileSource() {
        if (fileSystem == null) {
            synchronized (ComponentFileSystem.class) {
                if (fileSystem == null) {
                    // The reporter is fetched through VitaContext.getModuleProvider() rather than
                    // this object's getReporter, so it is the same instance only when the
                    // context's module provider is this object.
                    fileSystem = new ComponentFileSystem(getFileStore(), VitaContext.getFileManager(), VitaContext.getModuleProvider().getReporter());
                }
            }
        }
        return fileSystem;
    }

    @Override
    public MetaInfoUpdater getUpdater() {
        if (requestManager == null) {
            synchronized (MetaInfoUpdater.class) {
                if (requestManager == null) {
                    // Passing createFetchClient() means a first call here may also build the fetch
                    // client and register its two reporters on the meta monitor.
                    requestManager = new MetaInfoUpdater(getFileStore(), getComponentStore(), VitaContext.getFileManager(), getAppState(), VitaContext.getConfigCenter(), createFetchClient());
                }
            }
        }
        return requestManager;
    }

    @Override
    public AccessRecorder getDownloadNet() {
        if (preloadStore == null) {
            synchronized (AccessRecorder.class) {
                if (preloadStore == null) {
                    // Both record helpers, this one and the one in getPushPull, share the single
                    // database instance from getDatabase.
                    preloadStore = new AccessRecorder(getDatabase());
                }
            }
        }
        return preloadStore;
    }

    @Override
    public VersionRecordUpdater getPushPull() {
        if (preloadManager == null) {
            synchronized (VersionRecordUpdater.class) {
                if (preloadManager == null) {
                    preloadManager = new VersionRecordUpdater(getDatabase(), getFileStore());
                }
            }
        }
        return preloadManager;
    }

    @Override
    public ExtendedPreferences getPrefs() {
        // Like the other getters there is a second null check inside the lock: threads that
        // queued on the lock return the preferences already fetched instead of fetching again.
        if (preferences == null) {
            synchronized (ExtendedPreferences.class) {
                if (preferences != null) {
                    return preferences;
                }
                // Only the delegate call is timed, and only on the thread that actually creates
                // the preferences; elapsedRealtime is monotonic, so the logged cost is not skewed
                // by wall-clock changes.
                long startTime = SystemClock.elapsedRealtime();
                preferences = VitaContext.getDelegate().createFetcher("Vita", true, null);
                Logger.i("Vita.ModuleProviderImpl", "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - startTime);
            }
        }
        return preferences;
    }

    @Override
    public Refreshable getCleanerHost() {
        if (bootstrap == null) {
            // Locks on VitaUpdaterImpl.class, the concrete type being built, rather than on the
            // returned Refreshable type. getDownloadListener, getHitHandler, getRecorder,
            // getMetaMonitor, getRouter and getServices also lock on the concrete class they
            // build.
            synchronized (VitaUpdaterImpl.class) {
                if (bootstrap == null) {
                    bootstrap = new VitaUpdaterImpl(VitaContext.getFileManager(), getComponentStore(), getAppState(), getFileEntries(), getReadyGate(), VitaContext.getConfigCenter());
                }
            }
        }
        return bootstrap;
    }

    @Override
    public DownloadListener2 getDownloadListener() {
        if (scheduler == null) {
            synchronized (VitaFetcherImpl.class) {
                if (scheduler == null) {
                    // A first call also builds any missing component store, app state, ready gate,
                    // file store, hit handler and services; the other arguments come straight from
                    // VitaContext.
                    scheduler = new VitaFetcherImpl(VitaContext.getFileManager(), getComponentStore(), getAppState(), getFileEntries(), getReadyGate(), VitaContext.getConfigCenter(), getFileStore(), getHitHandler(), getServices(), VitaContext.getSeparatePatchManager());
                }
            }
        }
        return scheduler;
    }

    @Override
    public HitHandler getHitHandler() {
        if (cleanupHelper == null) {
            synchronized (FirstHitManager.class) {
                if (cleanupHelper == null) {
                    cleanupHelper = new FirstHitManager(VitaContext.getFileManager());
                }
            }
        }
        return cleanupHelper;
    }

    @Override
    public CleanTask getCleaner() {
        // Like getFileEntries, this keeps no field and returns VitaCleaner's own singleton on each
        // call.
        return VitaCleaner.getInstance();
    }

    @Override
    public UpgradingPool getMonitor() {
        if (metricsRecorder == null) {
            synchronized (UpgradingPool.class) {
                if (metricsRecorder == null) {
                    metricsRecorder = new DefaultUpgradingCompPool();
                }
            }
        }
        return metricsRecorder;
    }

    @Override
    public ComponentFetcher getRecorder() {
        if (pushPullSink == null) {
            synchronized (CompV3Fetcher.class) {
                if (pushPullSink == null) {
                    // Combines the context cipher with the file store and component store,
                    // creating those two on a first call.
                    pushPullSink = new CompV3Fetcher(VitaContext.getCipher(), getFileStore(), getComponentStore());
                }
            }
        }
        return pushPullSink;
    }

    @Override
    public ComponentCallback getMetaMonitor() {
        if (downloadController == null) {
            synchronized (ComponentDownloadPatcherImpl.class) {
                if (downloadController == null) {
                    // The AB flag selects the refactored downloader over the legacy singleton
                    ConfigProvider configProvider = VitaContext.getDelegate().getConfigProvider();
                    // A null config provider falls through to the VitaDownloaderV2 singleton.
                    // Whichever branch runs, the result is cached, so later changes to the flag do
                    // not affect this provider.
                    if (configProvider != null && configProvider.getBooleanFromCache("ab_vita_enable_download_refactor_72400", false)) {
                        downloadController = new ComponentDownloadPatcherImpl();
                    } else {
                        downloadController = VitaDownloaderV2.getInstance();
                    }
                }
            }
        }
        return downloadController;
    }
}
