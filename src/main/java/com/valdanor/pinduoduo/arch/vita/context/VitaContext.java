/*
 * Process-wide static registry that the component system uses to reach its services and working
 * directories. Some services are injected through setters; others are pulled lazily from the
 * VitaConfig delegate or built on first use with double-checked locking. When a service is absent,
 * several getters report the gap and return a fresh dummy or no-op object instead of failing,
 * while getModuleProvider throws. setDelegate must run before the delegate-backed getters are
 * first used, because once their values are resolved they are cached for good.
 */
package com.valdanor.pinduoduo.arch.vita.context;

import android.app.Application;
import android.content.Context;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ByteCodec;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.DefaultVitaProvider;
import com.valdanor.pinduoduo.arch.vita.NoopVitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaConfig;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.backup.BackupComponentManager;
import com.valdanor.pinduoduo.arch.vita.backup.BackupComponentStore;
import com.valdanor.pinduoduo.arch.vita.clean.FlagSet;
import com.valdanor.pinduoduo.arch.vita.clean.ServiceHost;
import com.valdanor.pinduoduo.arch.vita.clean.Timestamp;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyConfigCenter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyErrorReporter;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.dummy.DummyVitaReporter;
import com.valdanor.pinduoduo.arch.vita.reporter.ErrorReporter;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestCache;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentPatchManager;
import com.valdanor.pinduoduo.arch.vita.report.Reporter;
import com.valdanor.pinduoduo.arch.vita.utils.NewDirCompUtils;
import com.valdanor.pinduoduo.storage.Storage;
import com.valdanor.pinduoduo.vita.patch.inner.VitaCipher;

import java.io.File;

public class VitaContext {
    /**
     * Every field is volatile, so the unlocked first null check in the lazy getters sees fully
     * built objects.
     */
    private static volatile ComponentManager2 fileManager;
    private static volatile IFileSeparatePatchManager separatePatchManager;
    private static volatile VitaManager.StatsReporter reporter;
    private static volatile ErrorReporter errorReporter;
    private static volatile BackupComponentManager backupManager;
    private static volatile ComponentPatchManager loadTracker;
    private static volatile VitaCipher cipher;
    private static volatile ManifestCache fsFactory;
    private static volatile FlagSet patchInstaller;
    private static volatile ServiceHost moduleProvider;
    private static volatile File componentDir;
    private static volatile File vitaDir;
    private static volatile File lockFileDir;
    private static volatile VitaManager vitaManager;
    private static volatile ConfigProvider configCenter;
    private static volatile VitaConfig delegate;
    private static volatile ByteCodec vitaBase;
    private static volatile ComponentFileSystem fileSystem;
    private static volatile Timestamp lockHolder;

    public static Application getApplication() {
        return getDelegate().getApplication();
    }

    public static Context getApplicationContext2() {
        return getApplication().getApplicationContext();
    }

    /**
     * Creates one Timestamp on first call, locking on the Timestamp class so that concurrent first
     * callers share the same instance.
     */
    public static Timestamp getLockHolder() {
        if (lockHolder == null) {
            synchronized (Timestamp.class) {
                if (lockHolder == null) {
                    lockHolder = new Timestamp();
                }
            }
        }
        return lockHolder;
    }

    /**
     * Returns the module provider's reporter, which is a different Reporter type from the stats
     * reporter. Throws when no module provider is set.
     */
    public static com.valdanor.pinduoduo.arch.vita.clean.Reporter getModuleDelegate() {
        return getModuleProvider().getReporter();
    }

    public static void setDelegate(VitaConfig vitaConfig) {
        delegate = vitaConfig;
    }

    /**
     * With no delegate, each call makes a new DefaultVitaProvider and does not store it, so a
     * later setDelegate still takes effect.
     */
    public static VitaConfig getDelegate() {
        return delegate != null ? delegate : new DefaultVitaProvider();
    }

    /**
     * The first non-null value wins and later calls are ignored. A null argument leaves the slot
     * open for a later call.
     */
    public static void setModuleProvider(ServiceHost moduleProvider2) {
        if (moduleProvider == null) {
            moduleProvider = moduleProvider2;
        }
    }

    /**
     * Throws RuntimeException until setModuleProvider supplies a value, and every caller here that
     * reaches the module provider inherits that.
     */
    public static ServiceHost getModuleProvider() {
        if (moduleProvider == null) {
            throw new RuntimeException("null module provider");
        }
        return moduleProvider;
    }

    /**
     * Takes the reporter from the delegate's getCacheProvider once and caches it. With no
     * delegate, or a null result, it reports the dummy and returns a new DummyErrorReporter
     * without caching it, so a delegate set later is still picked up. It does not report through
     * itself, unlike the other fallbacks that report through it.
     */
    public static ErrorReporter getErrorReporter() {
        if (errorReporter != null) {
            return errorReporter;
        }
        synchronized (ErrorReporter.class) {
            if (errorReporter != null) {
                return errorReporter;
            }
            if (delegate != null) {
                errorReporter = delegate.getCacheProvider();
            }
        }
        if (errorReporter != null) {
            return errorReporter;
        }
        ErrorReporter.reportDummy("DummyErrorReporter");
        return new DummyErrorReporter();
    }

    /**
     * Set only here; there is no lazy default.
     */
    public static void setFileManager(ComponentManager2 componentManager2) {
        fileManager = componentManager2;
    }

    /**
     * Falls back to a new DummyVitaFileManager on each call, after logging a throwable through the
     * error reporter and recording a dummy report.
     */
    public static ComponentManager2 getFileManager() {
        if (fileManager != null) {
            return fileManager;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaFileManager"));
        ErrorReporter.reportDummy("DummyVitaFileManager");
        return new DummyVitaFileManager();
    }

    /**
     * Tries the delegate only when one is set, and keeps the resolved value even if the delegate
     * changes later. Without one, each call reports and returns a new DummyConfigCenter.
     */
    public static ConfigProvider getConfigCenter() {
        if (configCenter == null && delegate != null) {
            synchronized (ConfigProvider.class) {
                if (configCenter == null) {
                    configCenter = delegate.getConfigProvider();
                }
            }
        }
        if (configCenter != null) {
            return configCenter;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyConfigCenter"));
        ErrorReporter.reportDummy("DummyConfigCenter");
        return new DummyConfigCenter();
    }

    public static void setSeparatePatchManager(IFileSeparatePatchManager componentResolver) {
        separatePatchManager = componentResolver;
    }

    /**
     * Same fallback as getFileManager, with DummyFileSeparatePatchManager.
     */
    public static IFileSeparatePatchManager getSeparatePatchManager() {
        if (separatePatchManager != null) {
            return separatePatchManager;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyFileSeparatePatchManager"));
        ErrorReporter.reportDummy("DummyFileSeparatePatchManager");
        return new DummyFileSeparatePatchManager();
    }

    /**
     * Resolved once from the delegate's stats listener, like getConfigCenter, with a new
     * DummyVitaReporter per call as the fallback.
     */
    public static VitaManager.StatsReporter getReporter() {
        if (reporter == null && delegate != null) {
            synchronized (VitaManager.StatsReporter.class) {
                if (reporter == null) {
                    reporter = delegate.getStatsListener();
                }
            }
        }
        if (reporter != null) {
            return reporter;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaReporter"));
        ErrorReporter.reportDummy("DummyVitaReporter");
        return new DummyVitaReporter();
    }

    public static void setVitaManager(VitaManager vitaManager2) {
        vitaManager = vitaManager2;
    }

    /**
     * The fallback wraps a fresh DefaultVitaProvider in a NoopVitaManager, not the current
     * delegate.
     */
    @Deprecated
    public static VitaManager getVitaManager() {
        if (vitaManager != null) {
            return vitaManager;
        }
        getErrorReporter().onCaughtThrowable(new Throwable("DummyVitaManager"));
        ErrorReporter.reportDummy("DummyVitaManager");
        return new NoopVitaManager(new DefaultVitaProvider());
    }

    public static boolean isDebuggable() {
        return getDelegate().isDebugMode();
    }

    /**
     * Builds the BackupComponentStore under the class lock, so its init filtering runs at most
     * once.
     */
    public static BackupComponentManager getBackupComponentManager() {
        if (backupManager != null) {
            return backupManager;
        }
        synchronized (BackupComponentManager.class) {
            if (backupManager != null) {
                return backupManager;
            }
            backupManager = new BackupComponentStore();
        }
        return backupManager;
    }

    /**
     * A single ComponentPatchManager; BackupComponentStore.decompressComponent gets its
     * per-component patcher from here.
     */
    public static ComponentPatchManager getLoadTracker() {
        if (loadTracker != null) {
            return loadTracker;
        }
        synchronized (ComponentPatchManager.class) {
            if (loadTracker != null) {
                return loadTracker;
            }
            loadTracker = new ComponentPatchManager();
        }
        return loadTracker;
    }

    /**
     * Asks the module provider for a fetch client on each call; nothing is cached here.
     */
    public static ComponentApi getClient() {
        return getModuleProvider().createFetchClient();
    }

    /**
     * Has no dummy fallback: it returns null while no delegate is set, and caches the delegate's
     * codec once one is set.
     */
    public static ByteCodec getVitaBase() {
        if (vitaBase != null) {
            return vitaBase;
        }
        synchronized (ByteCodec.class) {
            if (vitaBase != null) {
                return vitaBase;
            }
            if (delegate != null) {
                vitaBase = delegate.getCodec();
            }
        }
        return vitaBase;
    }

    /**
     * The codec returned at the first call is fixed into the cached cipher, so setDelegate has to
     * come first for the cipher to get the delegate's codec.
     */
    public static VitaCipher getCipher() {
        if (cipher != null) {
            return cipher;
        }
        synchronized (VitaCipher.class) {
            if (cipher != null) {
                return cipher;
            }
            cipher = new VitaCipher(getVitaBase());
        }
        return cipher;
    }

    public static ManifestCache getFsFactory() {
        if (fsFactory != null) {
            return fsFactory;
        }
        synchronized (ManifestCache.class) {
            if (fsFactory != null) {
                return fsFactory;
            }
            fsFactory = new ManifestCache();
        }
        return fsFactory;
    }

    /**
     * Created once, with three false flags.
     */
    public static FlagSet getPatchInstaller() {
        if (patchInstaller != null) {
            return patchInstaller;
        }
        synchronized (FlagSet.class) {
            if (patchInstaller != null) {
                return patchInstaller;
            }
            patchInstaller = new FlagSet(false, false, false);
        }
        return patchInstaller;
    }

    /**
     * Reads the file source from the module provider on each call.
     */
    @Deprecated
    public static ComponentFileSystem getFileSystem() {
        return getModuleProvider().getFileSource();
    }

    /**
     * Picks the root for a component. With a local record, its useNewDir flag decides; without
     * one, NewDirCompUtils decides from the id. True selects the .vita root and false the
     * .components root.
     */
    public static File getComponentDirectory(String str) {
        LocalComponentInfo b = getModuleProvider().getFileStore().getComponent(str);
        if (b == null) {
            if (NewDirCompUtils.isNewDirComp(str)) {
                return getVitaRootDir();
            }
            return getComponentRootDir();
        } else if (b.useNewDir) {
            return getVitaRootDir();
        } else {
            return getComponentRootDir();
        }
    }

    /**
     * Resolves filesDir/.components once. The three directory getters share the VitaContext class
     * lock. getLockFileDir calls this method while holding that lock, which works because Java
     * monitors are reentrant.
     */
    public static File getComponentRootDir() {
        if (componentDir != null) {
            return componentDir;
        }
        synchronized (VitaContext.class) {
            if (componentDir == null) {
                File file = new File(getApplication().getFilesDir(), ".components");
                // When a plain file sits at this path it is deleted through Storage.delete, so that
                // the directory can be made in its place.
                if (file.isFile()) {
                    Storage.delete(file, "VitaContext#getComponentDir");
                }
                if (!NullSafeOps.safeFileExists(file)) {
                    file.mkdirs();
                }
                componentDir = file;
            }
        }
        return componentDir;
    }

    /**
     * Same steps as getComponentRootDir, for filesDir/.vita.
     */
    public static File getVitaRootDir() {
        if (vitaDir != null) {
            return vitaDir;
        }
        synchronized (VitaContext.class) {
            if (vitaDir == null) {
                File file = new File(getApplication().getFilesDir(), ".vita");
                if (file.isFile()) {
                    Storage.delete(file, "VitaContext#getVitaDir");
                }
                if (!NullSafeOps.safeFileExists(file)) {
                    file.mkdirs();
                }
                vitaDir = file;
            }
        }
        return vitaDir;
    }

    /**
     * Lives at filesDir/.components/.newLocker, so resolving it also creates the components root
     * first.
     */
    public static File getLockFileDir() {
        if (lockFileDir != null) {
            return lockFileDir;
        }
        synchronized (VitaContext.class) {
            if (lockFileDir == null) {
                File file = new File(getComponentRootDir(), ".newLocker");
                if (file.isFile()) {
                    Storage.delete(file, "VitaContext#getLockFileDir");
                }
                if (!NullSafeOps.safeFileExists(file)) {
                    file.mkdirs();
                }
                lockFileDir = file;
            }
        }
        return lockFileDir;
    }
}
