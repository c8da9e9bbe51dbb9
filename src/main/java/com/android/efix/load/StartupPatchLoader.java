/*
 * Runs at process start. It picks this process's available directory by build timestamp and, when
 * that directory exists, prepares PatchConfig from it, falling back to
 * PatchPreloader.preloadPatch. Sub-processes also post a PreloadTask, through the main looper,
 * onto BackgroundHandler's thread. The time spent is stored in startupLoadCost on every exit.
 * schedulePatchLoad later queues PatchPreloader.onAppEvent on the background thread.
 */
package com.android.efix.load;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixAdapter;
import com.android.efix.EfixAdapterHolder;
import com.android.efix.EfixLogger;
import com.valdanor.pinduoduo.basekit.commonutil.ProcessUtils;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import java.io.File;

public class StartupPatchLoader {

    public static void loadPatchOnStartup(final EfixAdapter adapter, final Context context) {
        long start = SystemClock.elapsedRealtime();
        // The given adapter is installed only when none is set yet; otherwise the existing one is
        // kept.
        if (!EfixAdapterHolder.isInitialized()) {
            EfixAdapterHolder.setAdapter(adapter);
        }
        final boolean isMainProcess =
                TextUtils.equals(ProcessUtils.currentProcessName(), context.getPackageName());
        try {
            File finalAvailableDir;
            if (isMainProcess) {
                finalAvailableDir =
                        new File(context.getFilesDir(), "efix_download/available_" + AppBuildConfig.buildTimestamp);
                // 主进程没有需要apply av目录，直接返回
                if (!finalAvailableDir.exists()) {
                    return;
                }
            } else {
                finalAvailableDir =
                        new File(context.getFilesDir(), "efix_download/available_sub_p_" + AppBuildConfig.buildTimestamp);
                if (!finalAvailableDir.exists()) {
                    // 如果子进程没有subfinal目录，尝试查找specify_xxxav目录
                    String processName = EfixUtils.getProcessName(context);
                    String specifyAvailableDirName = String.format("efix_download/available_specify_%s_%s",
                            processName, Long.valueOf(AppBuildConfig.buildTimestamp));
                    finalAvailableDir = new File(context.getFilesDir(), specifyAvailableDirName);
                    if (!finalAvailableDir.exists()) {
                        // Only this path passes true as isSubProcess, when neither sub-process
                        // directory exists.
                        new Handler(Looper.getMainLooper()).post(() -> applyPatchAsync(context, true));
                        return;
                    }
                }
            }

            // In debug mode PatchConfig is never prepared. Sub-processes still post the preload
            // task.
            if (EfixAdapterHolder.getAdapter().isDebugMode()) {
                EfixLogger.info("EfixWrapper", "tinker is running");
                if (!isMainProcess) {
                    new Handler(Looper.getMainLooper()).post(() -> applyPatchAsync(context, false));
                }
                return;
            }
            PatchConfig patchConfig = PatchConfig.getInstance();
            // preloadPatch runs only when prepare returns false.
            if (!patchConfig.prepare(context, finalAvailableDir)) {
                // 预先做好patch准备
                PatchPreloader.preloadPatch(context);
            }
            if (!isMainProcess) {
                new Handler(Looper.getMainLooper()).post(() -> applyPatchAsync(context, false));
            }
        } catch (Throwable e) {
            // The main process swallows any error here. Sub-processes still get the preload task.
            if (isMainProcess) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> applyPatchAsync(context, false));
        } finally {
            // Because this is in finally, the cost is recorded on every path, including the early
            // returns above.
            LoadStats.PerfStatsFields.startupLoadCost = SystemClock.elapsedRealtime() - start;
        }
    }

    /**
     * Queues work only when EfixUtils.isPatchLoaded is true and the hotfix is not yet applied. Any
     * Throwable is swallowed.
     */
    public static void schedulePatchLoad(String patchVersion) {
        try {
            if (!EfixUtils.isPatchLoaded()) {
                return;
            }
            if (EfixLoaderManager.getInstance(NewBaseApplication.getContext()).isHotfixApplied()) {
                return;
            }
            BackgroundHandler.getHandler()
                    .post(
                            () -> {
                                applyPatchTask(patchVersion);
                            });
        } catch (Throwable th) {
        }
    }

    private static void applyPatchTask(String patchVersion) {
        PatchPreloader.onAppEvent(patchVersion);
    }

    /**
     * Failures while posting are swallowed, so a startup caller never sees them.
     */
    private static void applyPatchAsync(Context context, boolean isSubProcess) {
        try {
            BackgroundHandler.post2(new PatchPreloader.PreloadTask(context, isSubProcess));
        } catch (Throwable th) {
        }
    }
}
