/*
 * Schedules patch loading after startup, once per process. preloadPatch runs the loader's load
 * step; for a sub-process, or a main process already marked initialized, it then posts
 * loadPatchNow with a 2 second delay. A main process not yet initialized only marks itself
 * preloaded, after which later calls do nothing. onAppEvent sets the init flag on a
 * cold-start-finish event and calls preloadPatch, and PreloadTask registers the broadcast and, in
 * the main process, runs the post-load check and fires that event. isMainProcess must already be
 * resolved when preloadPatch reads it.
 */
package com.android.efix.load;

import android.app.PddActivityThread;
import android.content.Context;

import com.android.efix.EfixLogger;
import com.android.efix.PatchRunningInfo;
import com.android.efix.storage.StorageHelper;
import com.valdanor.core.log.Logger;

class PatchPreloader {
    private static volatile boolean preloaded = false;

    static void preloadPatch(Context context) {
        if (context == null) {
            return;
        }

        // The class lock stops two callers from both running load() and scheduling the delayed
        // task.
        synchronized (PatchPreloader.class) {
            if (!preloaded) {
                EfixLoaderManager loader = EfixLoaderManager.getInstance(context);
                loader.load();

                // The main process waits until the app has finished initializing.
                boolean loadNow = PatchRunningInfo.IS_PDD_INIT || !EfixUtils.isMainProcess;
                if (loadNow) {
                    BackgroundHandler.postDelayed2(() -> loadPatchNow(context), 2000);
                } else {
                    // Marked done although nothing was scheduled, so a later call, for instance
                    // from onAppEvent, returns without loading.
                    preloaded = true;
                    return;
                }

                preloaded = true;
            }
        }
    }

    /**
     * Startup work: a sub-process only registers EBroadcast, while the main process registers it
     * only when the AB switch is on, then runs LoadChecker.onAfterLoad and fires the cold-start
     * event.
     */
    public static class PreloadTask implements Runnable {
        private final Context context;
        private final boolean isSubProcess;

        PreloadTask(Context context, boolean isSubProcess) {
            this.context = context;
            this.isSubProcess = isSubProcess;
        }

        private void runImpl() {
            EfixLogger.info("Efix.LoadWrapper", "runImpl");
            EfixLogger.enableLogging();

            if (isSubProcess) {
                EBroadcast.register(context);
            } else {
                if (AbConfig.getAbBoolean("ab_efix_sub_process_register_hotfix_75300", false)) {
                    EBroadcast.register(context);
                }

                StorageHelper storageHelper = new StorageHelper(context);
                LoadChecker loadChecker = new LoadChecker(context, storageHelper);
                loadChecker.onAfterLoad();
                PatchPreloader.onAppEvent("cold_start_finish");
            }
        }

        @Override
        public void run() {
            // Catches every throwable so a failure in the startup work does not propagate to the
            // thread running this task.
            try {
                runImpl();
            } catch (Throwable e) {
                Logger.e("Efix.LoadWrapper", e);
            }
        }
    }

    /**
     * Does nothing unless PatchConfig reports a patch; any other event name is ignored. Both known
     * events set IS_PDD_INIT before calling preloadPatch, so a main process that has not preloaded
     * yet takes the scheduling branch; the v2 event also turns logging on.
     */
    static void onAppEvent(String event) {
        try {
            boolean enable = PatchConfig.getInstance().hasPatch();
            if (!enable) {
                return;
            }

            if ("v2_cold_start_finish".equals(event)) {
                PatchRunningInfo.IS_PDD_INIT = true;
                EfixLogger.enableLogging();
                Logger.i("Efix.LoadWrapper", "call preload new occasion");
                preloadPatch(PddActivityThread.getApplication());
            } else if ("cold_start_finish".equals(event)) {
                PatchRunningInfo.IS_PDD_INIT = true;
                Logger.i("Efix.LoadWrapper", "call preload after app cold start finish");
                preloadPatch(PddActivityThread.getApplication());
            }
        } catch (Throwable e) {
            Logger.e("Efix.LoadWrapper", e);
        }
    }

    /**
     * The main process hands off to EfixHandler's patch loader, while sub-processes only run
     * LoadChecker's post-load check. Exceptions are logged, not rethrown.
     */
    private static void loadPatchNow(Context context) {
        try {
            if (EfixUtils.isMainProcess) {
                EfixHandler.getInstance(context).startPatchLoader();
            } else {
                StorageHelper storageHelper = new StorageHelper(context);
                LoadChecker loadChecker = new LoadChecker(context, storageHelper);
                loadChecker.checkAfterLoadForSubProcess();
            }
        } catch (Throwable e) {
            EfixLogger.errorWithThrowable("Efix.LoadWrapper", "efix exception", e);
        }
    }
}
