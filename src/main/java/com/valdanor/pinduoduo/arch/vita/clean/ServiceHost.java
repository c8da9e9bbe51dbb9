/*
 * Gives one place to obtain each collaborator the component system uses, from the fetch client and
 * stores to the patrol, hit handler, updater and reporter. Only two accessors have bodies here.
 * Every other one is left to the implementing class, which decides whether its instances are
 * shared.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import com.valdanor.pinduoduo.arch.vita.ExecutionGuard;
import com.valdanor.pinduoduo.arch.vita.InterceptManager;
import com.valdanor.pinduoduo.arch.vita.VoidCallback;
import com.valdanor.pinduoduo.arch.vita.access.AccessRecorder;
import com.valdanor.pinduoduo.arch.vita.client.ComponentApi;
import com.valdanor.pinduoduo.arch.vita.client.VitaClientImpl;
import com.valdanor.pinduoduo.arch.vita.cleaner.CleanTask;
import com.valdanor.pinduoduo.arch.vita.database.DatabaseProvider;
import com.valdanor.pinduoduo.arch.vita.forbid.ForbidFilter;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentFileSystem;
import com.valdanor.pinduoduo.arch.vita.fs.component.LocalComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.provider.ComponentProvider;
import com.valdanor.pinduoduo.arch.vita.fetcher.ComponentFetcher;
import com.valdanor.pinduoduo.arch.vita.inner.CompStateManager;
import com.valdanor.pinduoduo.arch.vita.record.version.VersionRecordUpdater;
import com.valdanor.pinduoduo.arch.vita.patch.ComponentCallback;
import com.valdanor.pinduoduo.arch.vita.patch.UpgradingPool;
import com.valdanor.pinduoduo.arch.vita.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.arch.vita.virtualversion.VirtualVersionManager;

public interface ServiceHost {

    /**
     * Builds a new client on every call, so a caller that needs the same client throughout must
     * keep the returned instance.
     */
    default ComponentApi createFetchClient() {
        return new VitaClientImpl();
    }

    ComponentProvider getFileEntries();

    /**
     * Not cached here; the manager's own singleton is returned on every call.
     */
    default CompStateManager getCompStateManager() {
        return CompStateManager.getInstance();
    }

    VoidCallback getRouter();

    Refreshable getCleanerHost();

    LocalComponentManager getFileStore();

    DatabaseProvider getDatabase();

    VirtualVersionManager getComponentStore();

    ExecutionGuard getAppState();

    StringMatcher getNetwork();

    ForbidFilter getInstaller();

    ReadyGate getReadyGate();

    TaskGate getTaskGate();

    Reporter getReporter();

    /**
     * Returns the patrol contract that ReadTestPatrol and PatrolWrapper implement.
     */
    CompPatrol getPatrol();

    ComponentFileSystem getFileSource();

    MetaInfoUpdater getUpdater();

    /**
     * The return type, not the method name, tells what each accessor yields; e.g. getRecorder
     * returns a ComponentFetcher and getDownloadNet an AccessRecorder.
     */
    ComponentFetcher getRecorder();

    VersionRecordUpdater getPushPull();

    ExtendedPreferences getPrefs();

    InterceptManager getServices();

    DownloadListener2 getDownloadListener();

    /**
     * Returns the contract that FirstHitManager implements, receiving single hits and ready lists.
     */
    HitHandler getHitHandler();

    CleanTask getCleaner();

    UpgradingPool getMonitor();

    AccessRecorder getDownloadNet();

    ComponentCallback getMetaMonitor();
}
