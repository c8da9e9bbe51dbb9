/*
 * Builds each internal Vita module on its first request and returns that same instance afterwards,
 * so modules wired through one provider share one object apiece. Every getter except
 * indexFileManager uses double-checked locking: it reads a volatile field without a lock, then
 * checks it again inside a block synchronized on a class literal before constructing. Constructors
 * pull their dependencies by calling sibling getters, so the first call to a high-level module
 * such as vitaFetcher or vitaUriLoader builds its whole dependency chain. The foreground gate, the
 * low-power check and the MMKV store come from the VitaContext delegate rather than being
 * constructed here.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaUriLoader;
import com.valdanor.pinduoduo.arch.vita.VitaUriManager;
import com.valdanor.pinduoduo.arch.vita.client.DefaultVitaClient;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.CompV3UpdateListener;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.PushPullVitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.VitaClientWrapper;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.database.VitaDatabaseProviderImpl;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.local.DefaultLocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.PMMErrorTracker;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDebugger;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownloaderV2;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFetcherImpl;
import com.valdanor.pinduoduo.arch.vita.inner.VitaUpdaterImpl;
import com.valdanor.pinduoduo.arch.vita.listener.ReportDownloadTaskListener;
import com.valdanor.pinduoduo.arch.vita.record.access.VitaAccessRecorder;
import com.valdanor.pinduoduo.arch.vita.record.version.VitaVersionRecorder;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.uri.VitaUriDebuggerImpl;
import com.valdanor.pinduoduo.arch.vita.uri.VitaUriLoaderImpl;
import com.valdanor.pinduoduo.arch.vita.uri.VitaUriManagerImpl;
import com.valdanor.pinduoduo.arch.vita.version.VersionControlImpl;

public class ModuleProviderImpl implements ModuleProvider {
    public static final String TAG = "Vita.ModuleProviderImpl";
    /**
     * These fields are volatile so that the unlocked first null check sees a fully constructed
     * object once another thread has published it. Each field starts null and, once non-null, is
     * never replaced.
     */
    private volatile VitaDatabaseProvider vitaDatabaseProvider;
    private volatile LocalCompInfoManager localCompInfoManager;
    private volatile VirtualVersions virtualVersions;
    private volatile IForeground foreground;
    private volatile VersionControl versionControl;
    private volatile LowPower lowPower;
    private volatile VitaClient vitaClient;
    private volatile VitaDebugger vitaDebugger;
    private volatile ErrorTracker errorTracker;
    private volatile CompPatrolman compPatrolman;
    private volatile ComponentFileSystem componentFileSystem;
    private volatile CompMetaInfoUpdater compMetaInfoUpdater;
    private volatile VitaAccessRecorder vitaAccessRecorder;
    private volatile VitaVersionRecorder vitaVersionRecorder;
    private volatile IVitaMMKV mmkv;
    private volatile VitaUpdater vitaUpdater;
    private volatile VitaFetcher vitaFetcher;
    private volatile FirstHitManager firstHitManager;
    private volatile VitaUriManager vitaUriManager;
    private volatile VitaUriLoader vitaUriLoader;
    private volatile VitaUriDebugger vitaUriDebugger;

    @Override
    public IndexComponentManager indexFileManager() {
        // This result is not cached: each call delegates to AutoDownloadCompHelper.get() and
        // returns whatever that gives.
        return AutoDownloadCompHelper.get();
    }

    @Override
    public VitaUriManager vitaUriManager() {
        if (vitaUriManager == null) {
            // The lock is on a class literal, which every ModuleProviderImpl instance shares, so
            // two providers building the same module wait on each other even though each keeps its
            // own field.
            synchronized (VitaUriManagerImpl.class) {
                if (vitaUriManager == null) {
                    vitaUriManager = new VitaUriManagerImpl(vitaDatabaseProvider(), localCompInfoManager());
                }
            }
        }

        return vitaUriManager;
    }

    @Override
    public VitaUriLoader vitaUriLoader() {
        if (vitaUriLoader == null) {
            synchronized (VitaUriLoaderImpl.class) {
                if (vitaUriLoader == null) {
                    // Building the loader can create several modules through nested getters, and
                    // each one takes its own class lock while this lock is held. The getters'
                    // dependencies must therefore stay acyclic: a getter that reached itself again
                    // would find its field still null and recurse until the stack overflows.
                    vitaUriLoader = new VitaUriLoaderImpl(
                            vitaUriManager(), vitaUriDebugger(),
                            versionControl(), localCompInfoManager(),
                            errorTracker()
                    );
                }
            }
        }

        return vitaUriLoader;
    }

    @Override
    public VitaUriDebugger vitaUriDebugger() {
        if (vitaUriDebugger == null) {
            synchronized (VitaUriDebuggerImpl.class) {
                if (vitaUriDebugger == null) {
                    // The URI debugger is built on the instance from vitaDebugger(), so both
                    // getters use the same debugger object.
                    vitaUriDebugger = new VitaUriDebuggerImpl(vitaDebugger());
                }
            }
        }

        return vitaUriDebugger;
    }

    @Override
    public VitaClient provideVitaClient() {
        if (vitaClient == null) {
            synchronized (VitaClient.class) {
                if (vitaClient == null) {
                    // This overrides the interface default, which creates a new DefaultVitaClient
                    // on each call, with one cached wrapper around a push-pull client and a
                    // default client.
                    vitaClient = new VitaClientWrapper(new PushPullVitaClient(), new DefaultVitaClient());

                    // 下载完成后，执行下载上报
                    ReportDownloadTaskListener downloadReporter = new ReportDownloadTaskListener();
                    // The listeners go to the VitaDownloaderV2 singleton only inside the inner
                    // null check, so one provider registers them once. A single reporter object
                    // receives both full-download and patch events.
                    VitaDownloaderV2.get().addDownloadListener(downloadReporter);
                    VitaDownloaderV2.get().addPatchListener(downloadReporter);

                    CompV3UpdateListener compInfoUpdater = new CompV3UpdateListener();
                    // The component-info updater is likewise registered for both patch and
                    // download events.
                    VitaDownloaderV2.get().addPatchListener(compInfoUpdater);
                    VitaDownloaderV2.get().addDownloadListener(compInfoUpdater);
                }
            }
        }
        return vitaClient;
    }

    @Override
    public IVitaDebugger vitaDebugger() {
        if (vitaDebugger == null) {
            synchronized (VitaDebugger.class) {
                if (vitaDebugger == null) {
                    vitaDebugger = new VitaDebugger();
                }
            }
        }
        return vitaDebugger;
    }

    @Override
    public LocalCompInfoManager localCompInfoManager() {
        if (localCompInfoManager == null) {
            synchronized (LocalCompInfoManager.class) {
                if (localCompInfoManager == null) {
                    // DefaultLocalCompInfoManager needs no arguments, so this getter is a leaf
                    // that other getters can call from inside their locks without taking further
                    // locks.
                    localCompInfoManager = new DefaultLocalCompInfoManager();
                }
            }
        }
        return localCompInfoManager;
    }

    @Override
    public VitaDatabaseProvider vitaDatabaseProvider() {
        if (vitaDatabaseProvider == null) {
            synchronized (VitaDatabaseProvider.class) {
                if (vitaDatabaseProvider == null) {
                    // This is a leaf with no dependencies; the URI manager and both recorders all
                    // share this one database provider.
                    vitaDatabaseProvider = new VitaDatabaseProviderImpl();
                }
            }
        }
        return vitaDatabaseProvider;
    }

    @Override
    public VirtualVersions virtualVersions() {
        if (virtualVersions == null) {
            synchronized (VirtualVersions.class) {
                if (virtualVersions == null) {
                    virtualVersions = new VirtualVersions();
                }
            }
        }
        return virtualVersions;
    }

    @Override
    public IForeground foreground() {
        if (foreground == null) {
            synchronized (IForeground.class) {
                if (foreground == null) {
                    // The gate comes from the host delegate. If the delegate returns null, the
                    // field stays null and every later call takes the lock and asks again.
                    foreground = VitaContext.getDelegate().getUpdateGate();
                }
            }
        }
        return foreground;
    }

    @Override
    public VersionControl versionControl() {
        if (versionControl == null) {
            synchronized (VersionControl.class) {
                if (versionControl == null) {
                    // Version control reads settings from the delegate's config provider and is
                    // handed errorTracker(), which is built first if it is still absent.
                    versionControl = new VersionControlImpl(VitaContext.getDelegate().getConfigProvider(), errorTracker());
                }
            }
        }
        return versionControl;
    }

    @Override
    public LowPower lowPower() {
        if (lowPower == null) {
            synchronized (LowPower.class) {
                if (lowPower == null) {
                    // As with foreground(), a null result from the delegate leaves the field null,
                    // so later calls ask the delegate again.
                    lowPower = VitaContext.getDelegate().provideLowPower();
                }
            }
        }
        return lowPower;
    }

    @Override
    public ErrorTracker errorTracker() {
        if (errorTracker == null) {
            synchronized (ErrorTracker.class) {
                if (errorTracker == null) {
                    errorTracker = new PMMErrorTracker();
                }
            }
        }
        return errorTracker;
    }

    @Override
    public CompPatrolman compPatrolman() {
        if (compPatrolman == null) {
            synchronized (CompPatrolman.class) {
                if (compPatrolman == null) {
                    // The default patrolman needs compFileSystem(), which in turn builds
                    // localCompInfoManager() if that is absent. It is wrapped before publication,
                    // so callers only ever receive the CompPatrolmanWrapper.
                    DefaultCompPatrolman defPatrolman = new DefaultCompPatrolman(compFileSystem(), localCompInfoManager(), foreground());
                    compPatrolman = new CompPatrolmanWrapper(defPatrolman);
                }
            }
        }
        return compPatrolman;
    }

    @Override
    public ComponentFileSystem compFileSystem() {
        if (componentFileSystem == null) {
            synchronized (ComponentFileSystem.class) {
                if (componentFileSystem == null) {
                    // The file system uses the same local info manager as the rest of the graph.
                    // It takes the file manager from VitaContext at construction time instead of
                    // from a field on this class.
                    componentFileSystem = new ComponentFileSystem(localCompInfoManager(), VitaContext.getFileManager());
                }
            }
        }
        return componentFileSystem;
    }

    @Override
    public CompMetaInfoUpdater compMetaInfoUpdater() {
        if (compMetaInfoUpdater == null) {
            synchronized (CompMetaInfoUpdater.class) {
                if (compMetaInfoUpdater == null) {
                    // Because this calls provideVitaClient(), the first request for the meta-info
                    // updater also creates the client and registers its download and patch
                    // listeners, if nothing has done so yet.
                    compMetaInfoUpdater = new CompMetaInfoUpdater(localCompInfoManager(),
                            virtualVersions(),
                            VitaContext.getFileManager(),
                            foreground(),
                            VitaContext.getConfigCenter(),
                            provideVitaClient());
                }
            }
        }
        return compMetaInfoUpdater;
    }

    @Override
    public VitaAccessRecorder vitaAccessRecorder() {
        if (vitaAccessRecorder == null) {
            synchronized (VitaAccessRecorder.class) {
                if (vitaAccessRecorder == null) {
                    // The access recorder shares the database provider instance with the version
                    // recorder and the URI manager.
                    vitaAccessRecorder = new VitaAccessRecorder(vitaDatabaseProvider());
                }
            }
        }
        return vitaAccessRecorder;
    }

    @Override
    public VitaVersionRecorder vitaVersionRecorder() {
        if (vitaVersionRecorder == null) {
            synchronized (VitaVersionRecorder.class) {
                if (vitaVersionRecorder == null) {
                    // The version recorder writes through the same database provider and reads
                    // through the same local info manager as the other modules.
                    vitaVersionRecorder = new VitaVersionRecorder(vitaDatabaseProvider(), localCompInfoManager());
                }
            }
        }
        return vitaVersionRecorder;
    }

    @Override
    public IVitaMMKV sharedMMKV() {
        if (mmkv == null) {
            // Like the other getters there is a second null check inside the lock: threads that
            // waited on the lock return the instance already created instead of opening another.
            synchronized (IVitaMMKV.class) {
                if (mmkv != null) {
                    return mmkv;
                }
                // elapsedRealtime is monotonic, so changes to the wall clock do not skew the
                // logged cost. The timing covers only the delegate call that creates the store.
                long start = SystemClock.elapsedRealtime();
                mmkv = VitaContext.getDelegate().createFetcher("Vita", true, null);
                Logger.log(TAG, "[acquire MMKV] cost: %d", SystemClock.elapsedRealtime() - start);
            }
        }
        return mmkv;
    }

    @Override
    public VitaUpdater vitaUpdater() {
        if (vitaUpdater == null) {
            synchronized (VitaUpdaterImpl.class) {
                if (vitaUpdater == null) {
                    // The updater and the fetcher receive the same six leading dependencies. The
                    // index manager argument is the current AutoDownloadCompHelper.get() result,
                    // and foreground or low-power may be passed as null if the delegate returned
                    // null.
                    vitaUpdater = new VitaUpdaterImpl(
                            VitaContext.getFileManager(),
                            virtualVersions(),
                            foreground(),
                            indexFileManager(),
                            lowPower(),
                            VitaContext.getConfigCenter()
                    );
                }

            }
        }
        return vitaUpdater;
    }

    @Override
    public VitaFetcher vitaFetcher() {
        if (vitaFetcher == null) {
            synchronized (VitaFetcherImpl.class) {
                if (vitaFetcher == null) {
                    // Besides the updater's six dependencies, the fetcher also takes the local
                    // info manager, the first-hit manager, the debugger and the separate patch
                    // manager. Its first call can therefore build a large part of the module
                    // graph.
                    vitaFetcher = new VitaFetcherImpl(
                            VitaContext.getFileManager(),
                            virtualVersions(),
                            foreground(),
                            indexFileManager(),
                            lowPower(),
                            VitaContext.getConfigCenter(),
                            localCompInfoManager(),
                            firstHitManager(),
                            vitaDebugger(),
                            VitaContext.getSeparatePatchManager()
                    );
                }
            }
        }

        return vitaFetcher;
    }

    @Override
    public FirstHitManager firstHitManager() {
        if (firstHitManager == null) {
            synchronized (FirstHitManagerImpl.class) {
                if (firstHitManager == null) {
                    // First-hit tracking is built from the VitaContext file manager alone.
                    firstHitManager = new FirstHitManagerImpl(VitaContext.getFileManager());
                }
            }
        }

        return firstHitManager;
    }
}
