/*
 * Fetches one remote component through VitaManager and gives its file to the Meco engine through a
 * MecoComponentProvider. bindConfigSource stores the config, registers a foreground listener and a
 * Vita change listener, then schedules the first fetch. Each fetch runs 15 s later on a worker
 * thread and is deferred in two cases. If the component id is in Vita's getAllCompIds, it waits
 * until a provider release. If the app is in the background, it waits until the next foreground.
 * bindConfigSource must run before any fetch or lock, because both read component.
 */
package com.valdanor.station.web.init;

import android.text.TextUtils;

import com.android.meco.base.provider.ComponentInput;
import com.android.meco.base.provider.FileComponentInput;
import com.android.meco.base.provider.MecoComponentProvider;
import com.melvetor.android.common.lifecycle.ActivityLifecycleManager;
import com.melvetor.android.common.lifecycle.AppLifecycleListener;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.web.report.WebTrackUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import garnolix.runtime.RuntimeDispatcher;

/**
 * 通过Vita拉取Meco远程组件，并提供组件文件给Meco
 */
public class ReleaseProvider extends MecoEngineFactory {
    /**
     * Eagerly created singleton; with the constructor private, getInstance is the only way to
     * reach it.
     */
    private static final ReleaseProvider instance = new ReleaseProvider();
    private ReleaseProvider() {

    }

    public static ReleaseProvider getInstance() {
        return instance;
    }

    /**
     * Null until bindConfigSource sets it; fetchMecoComp's task and every provider method
     * dereference it.
     */
    private ComponentConfigBase component;
    // 拉取失败后的重试次数
    private AtomicInteger fetchFailCount = new AtomicInteger(0);
    /**
     * True from Vita's change event for this component until its update-finished event; while it
     * is set, lock refuses to hand out a path.
     */
    private final AtomicBoolean updatingComp = new AtomicBoolean(false);

    /**
     * Order matters here: both listeners are registered before the first fetch is scheduled, so a
     * change or foreground event raised by that fetch is not missed.
     */
    @Override
    public void bindConfigSource(ComponentConfigBase config) {
        component = config;
        ActivityLifecycleManager.addListener(foregroundListener);
        VitaManager.getInstance().registerChangeListenerLegacy(new VitaManager.ComponentEventListener() {
            @Override
            public void onCompsChangedLegacy(Set<String> compIds, boolean flag) {
                // Only the change event for this config's own id raises the flag; events for other
                // components leave it alone.
                if (compIds != null && compIds.contains(config.getComponentId())) {
                    Logger.i("Uno.ReleaseProvider", "onCompStartUpdate: meco %s", config.getComponentId());
                    updatingComp.set(true);
                }
            }

            @Override
            public void onCompsUpdatedLegacy(List<String> compIds, boolean flag) {
                // The finish event clears the flag only if a matching change event set it first.
                if (updatingComp.get() && compIds.contains(config.getComponentId())) {
                    Logger.i("Uno.ReleaseProvider", "onCompFinishUpdate: meco %s", config.getComponentId());
                    updatingComp.set(false);
                }
            }

            @Override
            public void onCompStateChanged(String compId, String compState, String newState) {
            }

            @Override
            public void onCompRemoved(String compId) {
            }
        });
        fetchMecoComp();
    }

    /**
     * Set when a fetch was skipped or a retry was due while in the background; the foreground
     * listener consumes it.
     */
    private volatile boolean pendingFetch;
    /**
     * Set when the component was in Vita's id list at fetch time; the provider's release consumes
     * it and fetches again.
     */
    private volatile boolean pendingUpdateAfterRelease;
    private final AppLifecycleListener foregroundListener = new AppLifecycleListener() {
        @Override
        public void onAppStart() {

        }

        @Override
        public void onEnterForeground() {
            // Schedules the deferred fetch and clears the flag. Because that fetch runs 15 s
            // later, it can set the flag again if the app has gone back to the background by then.
            if (pendingFetch) {
                fetchMecoComp();
                pendingFetch = false;
            }
        }

        @Override
        public void onEnterBackground() {

        }

        @Override
        public void onAppExit() {

        }
    };

    /**
     * Posts the fetch with a delay, so each call, including each retry after a failure, adds at
     * least 15 s before VitaManager.fetchComps is reached.
     */
    private void fetchMecoComp() {
        ThreadPool.getInstance().getWorkerHandler(ThreadBiz.Uno)
                .postDelayed("ReleaseProvider#fetchMecoComp", new Runnable() {
            @Override
            public void run() {
                List<String> mecoCompIds = Collections.singletonList(component.getComponentId());
                // This check comes before the background check, so an id in Vita's list is
                // deferred to release even while the app is in the foreground.
                if (VitaManager.getInstance().getAllCompIds().contains(component.getComponentId())) {
                    Logger.i("Uno.ReleaseProvider", "fetchMecoComp: meco in vita black list, try after release");
                    pendingUpdateAfterRelease = true;
                    return;
                }
                if (ActivityLifecycleManager.getInstance().isInBackground()) {
                    Logger.i("Uno.ReleaseProvider", "stop fetch comps: app is not in foreground");
                    pendingFetch = true;
                    return;
                }
                Logger.i("Uno.ReleaseProvider", "begin fetch comps");
                VitaManager.getInstance().fetchComps(mecoCompIds, new FetchReporter() {
                    @Override
                    public void report(String compId, FetchOutcome result, String msg) {
                        String vitaVersion = VitaManager.getInstance().getCompVersion(component.getComponentId());
                        Logger.i("Uno.ReleaseProvider", "onFetchEnd componentId: %s, result: %s, msg: %s, vitaVersion: %s", compId, result.name(), msg, vitaVersion);
                        // Every outcome clears pendingFetch first; the FAIL branch may set it
                        // again.
                        pendingFetch = false;
                        if (result == FetchOutcome.FAIL) {
                            Logger.i("Uno.ReleaseProvider", "fetchMecoComp, fetchCompErr: %s", msg);
                            if (AbTest.isTrue("ab_fix_meco_download_freq_32500", false)) {
                                // The limit comes from an AB string with default "3". With limit
                                // 3, the first three failures raise the count to 1, 2 and 3 and
                                // retry. The fourth sees 3 >= 3, sends the frequency report and
                                // stops. The count stays at 3, so each later failure reaches the
                                // same branch and reports again. With the outer AB flag off, every
                                // failure retries without counting.
                                int maxFetchCount = NumberUtils2.parseInt(AbTest.getStringValue("ab_fetch_meco_comp_cnt_23500", "3"));
                                if (fetchFailCount.get() >= maxFetchCount) {
                                    Logger.i("Uno.ReleaseProvider", "fetchMecoComp too many times, return");
                                    if (fetchFailCount.get() == maxFetchCount) {
                                        WebTrackUtil.reportDownloadCompFrequency();
                                    }
                                    return;
                                } else {
                                    fetchFailCount.getAndIncrement();
                                }
                            }
                            // A failed fetch retries at once while in the foreground; otherwise
                            // the retry waits for the next foreground event.
                            if (!ActivityLifecycleManager.getInstance().isInBackground()) {
                                fetchMecoComp();
                            } else {
                                pendingFetch = true;
                            }
                        } else if (result == FetchOutcome.SUCCESS) {
                            // A successful fetch calls RuntimeDispatcher.release() so the runtime
                            // can pick up the new component.
                            RuntimeDispatcher.release();
                        } else {
                            // For outcomes other than SUCCESS and FAIL, release runs only when
                            // Vita reports a real version: not empty and not "0.0.0".
                            if (!TextUtils.isEmpty(vitaVersion) && !TextUtils.equals(vitaVersion, "0.0.0")) {
                                Logger.i("Uno.ReleaseProvider", "onFetchEnd: component exists in vita, need update");
                                RuntimeDispatcher.release();
                            }
                            // The foreground listener is removed only on this branch; after
                            // SUCCESS or FAIL it stays registered.
                            ActivityLifecycleManager.removeListener(foregroundListener);
                        }
                    }
                });
            }
        }, 15_000); //延迟 15s 执行
    }

    /**
     * Each call returns a new provider with its own componentPath, but all providers share this
     * singleton's flags and component.
     */
    @Override
    public MecoComponentProvider createEngine() {
        return new MecoComponentProvider() {

            // Non-empty between a successful lock and release; lock refuses while it is set, so
            // each lock needs a release first.
            private volatile String componentPath;

            // Gives a path only when no path is held and Vita is not updating the component. It
            // calls clearComps before reading the path from Vita.
            @Override
            public synchronized boolean lock() {
                if (!TextUtils.isEmpty(componentPath)) {
                    Logger.w("Uno.ReleaseProvider", "getMecoComponentProvider.MecoComponentProvider.lock: call release() before lock again");
                    return false;
                }
                if (updatingComp.get()) {
                    Logger.i("Uno.ReleaseProvider", "getMecoComponentProvider.MecoComponentProvider.lock: vita is updating meco comp, wait for update finish");
                    return false;
                }
                VitaManager.getInstance().clearComps(component.getComponentId());
                Logger.i("Uno.ReleaseProvider", "lock: addBlacklistComps: %s", component.getComponentId());
                String compPath = VitaManager.getInstance().getCompPathLegacy(component.getComponentId());
                // An empty Vita path makes the lock fail and uninstalls the component;
                // componentPath stays null.
                if (TextUtils.isEmpty(compPath)) {
                    Logger.i("Uno.ReleaseProvider", "lock fail cause vita_id: %s root dir not exist", component.getComponentId());
                    VitaManager.getInstance().uninstallComps(component.getComponentId());
                    return false;
                } else {
                    // The locked file is the config's getVitaName() entry inside the directory
                    // Vita returned.
                    componentPath = new File(compPath, component.getVitaName()).getAbsolutePath();
                }
                Logger.i("Uno.ReleaseProvider", "getMecoComponentProvider.MecoComponentProvider.lock: get comp path %s", componentPath);
                return true;
            }

            @Override
            public synchronized long lastModified() {
                // Returns 0 when unlocked; File.lastModified also gives 0 when the file does not
                // exist.
                return !TextUtils.isEmpty(componentPath) ? (new File(componentPath)).lastModified() : 0L;
            }

            @Override
            public synchronized ComponentInput getInputStream() {
                Logger.i("Uno.ReleaseProvider", "getMecoComponentProvider.MecoComponentProvider.getInputStream: comp path %s", componentPath);
                // Returns null rather than an input when lock has not succeeded or release has
                // already run.
                if (TextUtils.isEmpty(componentPath)) {
                    Logger.i("Uno.ReleaseProvider", "getComponentInput: path is null");
                    return null;
                }
                File componentFile = new File(componentPath);
                return new FileComponentInput(componentFile);
            }

            // Closes the caller's input and calls uninstallComps for the component. It then clears
            // the path so lock can succeed again. Last, it runs a fetch that was deferred because
            // the id was in Vita's list.
            @Override
            public void release(ComponentInput componentInput, String extra, boolean flag) {
                Logger.i("Uno.ReleaseProvider", "getMecoComponentProvider.MecoComponentProvider.release: comp path %s", componentPath);
                if (componentInput != null) {
                    componentInput.close();
                }
                VitaManager.getInstance().uninstallComps(component.getComponentId());
                Logger.i("Uno.ReleaseProvider", "release: removeBlacklistComps: %s", component.getComponentId());
                componentPath = null;

                if (pendingUpdateAfterRelease) {
                    Logger.i("Uno.ReleaseProvider", "getMecoComponentProvider.release: update after release");
                    pendingUpdateAfterRelease = false;
                    fetchMecoComp();
                }
            }

            @Override
            public void updateConfig(Map<String, String> params) {
            }
        };
    }
}
