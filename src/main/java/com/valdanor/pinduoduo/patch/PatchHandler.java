/*
 * Drives one kind of app patch from its metadata to download, install and reporting, with
 * subclasses supplying the patch type, the installed version and the apply and clear steps.
 * Metadata reaches handlePatch from callers, or through readPatchConfig, which runs after a failed
 * request result or, after a random delay, on any configuration change. startHandlePatch then
 * either rolls back, skips, or starts a download through the Iris download manager and falls back
 * to a direct QuickCall download. Both download paths end in handleDownloadSuccess or
 * handleDownloadFailure. Each reported action goes through reportPatchAction, which adds timing
 * and type fields and notifies the listener and the loader. The handled flag stops a second
 * download in the same instance, and toastEnabled is reset from each config's debug flag.
 */
package com.valdanor.pinduoduo.patch;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.bridge.BridgeConfig;
import com.valdanor.pinduoduo.upgrade.PatchConfig;
import com.valdanor.pinduoduo.upgrade.PatchListener;
import com.valdanor.pinduoduo.upgrade.PatchStatInfo;
import com.valdanor.pinduoduo.upgrade.PatchType;
import com.valdanor.pinduoduo.upgrade.config.TinkerConfigReader;
import com.valdanor.pinduoduo.patch.data.model.PatchExp;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.upgrade.download.DownloadHandler;
import com.valdanor.pinduoduo.upgrade.download.IrisDownloadManager;
import com.valdanor.pinduoduo.upgrade.listener.UpgradeListener;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.volantis2.PatchReporter;
import com.valdanor.pinduoduo.volantis2.PatchResult;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class PatchHandler {
    private static final String TAG = "Patch.CommonPatchHandler";
    protected final Context context;
    /**
     * Read once at construction. It gates both the local config read and the registration of the
     * configuration-change listener.
     */
    private final boolean readConfigEnabled;
    /**
     * Only decides whether initialize sends onStart to the loader.
     */
    private final boolean tinkerCommandEnabled;
    private final PatchReporter reporter;
    private final DownloadHandler downloadManager;
    /**
     * Holds the installed patch version checked by the experiment-rollback branch, and the Iris
     * download id used for cache cleanup and task removal.
     */
    private final PatchConfig patchStorage;

    private PatchListener patchListener;
    private UpgradeListener patchLoader;

    protected boolean active = true;
    /**
     * Set just before a download starts. Nothing in this class resets it, so later non-rollback
     * configs for this instance return early.
     */
    private boolean handled = false;
    /**
     * Overwritten by every handlePatch from config.debug, so toasts follow the most recent config.
     */
    private boolean toastEnabled = false;

    public PatchHandler(Context context) {
        this.context = context;
        readConfigEnabled = AbTest.instance().isFlowControl("ab_upgrade_read_config_521", true);
        tinkerCommandEnabled = AbTest.instance().isFlowControl("ab_tinker_patch_command_5500", false);
        reporter = new PatchReporter(context);
        downloadManager = new IrisDownloadManager(context);
        patchStorage = PatchConfig.getInstance();
    }

    protected abstract PatchType getPatchType();

    protected abstract void setPatchEnabled(boolean enabled);

    protected abstract PatchStatInfo createPatchCallback();

    /**
     * Accepts the local config only when its internalNo equals the app's internal number and its
     * version is strictly newer. For example, with installed version 5, a config for 5 is dropped
     * and one for 6 goes on.
     */
    private void readPatchConfig() {
        Logger.i(TAG, "[readPatchConfig] start");
        if (!readConfigEnabled) {
            Logger.i(TAG, "[readPatchConfig] enable is false!");
            return;
        }
        PatchUpgradeInfo config = TinkerConfigReader.readTinkerConfig();
        if (config == null) {
            Logger.i(TAG, "[readPatchConfig] config is null!");
            return;
        }
        String subVer = String.valueOf(Foundation.getInstance().getAppTools().getInternalNo());
        if (!NullSafeOps.safeStringEquals(subVer, config.internalNo)) {
            Logger.i(TAG, "[readPatchConfig] internalNo match failed!");
            return;
        }
        if (config.patchVersion <= getCurrentVersion()) {
            Logger.i(TAG, "[readPatchConfig] invalid patch version!");
            return;
        }
        // The onPatchConfigRead hook depends on this flag and on interception, but handlePatch
        // runs either way and does its own interception check.
        boolean stabilityExpEnabled = AbTest.instance().isFlowControl("ab_read_config_reporter_524", true);
        if (stabilityExpEnabled) {
            if (!shouldInterceptPatch()) {
                onPatchConfigRead(config);
            }
        }
        handlePatch(config);
    }

    private boolean shouldShowToast() {
        // Toasts need both a debug config and a configured bridge.
        return toastEnabled && BridgeConfig.isConfigured();
    }

    private void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // Posted to the UI task queue so callers on background threads, such as download callbacks
        // and the scheduled config read, can show a toast.
        ThreadPool.getInstance().uiTask(ThreadBiz.Upgrade, "Patch#showToast", () -> {
            makeToast(msg);
        });
    }

    // 1: apply the patch, 2: experiment not hit, 3: roll back the installed patch
    private static int resolveExperimentHit(PatchExp patchExp) {
        // With no experiment, or an empty AB key, the patch is not gated and is applied.
        if (patchExp == null) {
            return 1;
        }
        if (TextUtils.isEmpty(patchExp.abKey)) {
            return 1;
        }
        String tagVid = AbTest.instance().getTag(patchExp.abKey);
        long vid;
        // A missing or unparseable tag falls back to abHitVid. For example, if the tag is empty,
        // abHitVid is 42 and abExpVids holds 42, the result is 1.
        if (TextUtils.isEmpty(tagVid)) {
            Logger.i(TAG, "parseExp, empty vid for %s", patchExp.abKey);
            vid = patchExp.abHitVid;
        } else {
            try {
                vid = Long.parseLong(tagVid);
            } catch (NumberFormatException e) {
                Logger.w(TAG, "parseExp, parse vid failed, tag: %s", tagVid);
                vid = patchExp.abHitVid;
            }
        }
        if (vid != patchExp.abHitVid) {
            Logger.w(TAG, "parseExp, vid not match, vid: %s, hitVid: %s",
                    vid, patchExp.abHitVid);
        }
        // The experiment group is checked first, so a vid listed in both groups applies the patch.
        if (patchExp.abExpVids != null && patchExp.abExpVids.contains(vid)) {
            return 1;
        }
        // A reference-group vid only rolls back when abClear is set. Otherwise it counts as not
        // hit and returns 2.
        if (patchExp.abRefVids != null && patchExp.abRefVids.contains(vid)
                && patchExp.abClear) {
            return 3;
        }

        return 2;
    }

    private void bindPatchLoader() {
        UpgradeListener loader = this.patchLoader;
        if (loader == null) {
            return;
        }
        // Passes createPatchCallback as a supplier, so the loader gets fresh state each time it
        // asks, not a snapshot.
        loader.onUpdate(getPatchType(), this::createPatchCallback);
    }

    private void registerConfigChangeListener() {
        if (!readConfigEnabled) {
            Logger.i(TAG, "[registerPatchConfigChange] enable is false!");
            return;
        }
        Logger.i(TAG, "[registerPatchConfigChange] start");
        // The listener ignores which key changed. Every change schedules another local config
        // read.
        Configuration.getInstance().registerConfigStatListener((key, newValue) -> onConfigChanged(key, newValue));
    }

    private void onConfigChanged(String key, String newValue) {
        try {
            String maxDelayTime = Configuration.getInstance().getConfiguration("upgrade.delay_read_config_time", String.valueOf(30 * 60 * 1000));
            // The delay is uniform over 0..max milliseconds inclusive. The default max is
            // 30*60*1000 = 1,800,000 ms, so a setting of "600000" gives a delay from 0 to 600000
            // ms. A value that does not parse falls back to the default.
            int delayMillis = (int) (Math.random() * (NumberUtils2.parseInt(maxDelayTime, 30 * 60 * 1000) + 1));
            Logger.i(TAG, "[handleConfigChanged] patch config changed, delay time: %s ms", delayMillis);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.Upgrade, "Patch#handleConfigChanged",
                    this::readPatchConfig, delayMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(TAG, "[handleConfigChanged] error", e);
        }
    }

    private void makeToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void startHandlePatch(PatchUpgradeInfo config) {
        Logger.i(TAG, "[startHandlePatch] start handle patch meta info: %s", config);
        if (config.rollback) {
            // A rollback config always reports CLEAR_PATCH with version 0, whether or not anything
            // is cleared.
            onRequestResult(PatchResult.CLEAR_PATCH, 0);
            // only clear when the installed patch is the one being rolled back
            if (getCurrentVersion() != config.patchVersion) {
                return;
            }
            if (patchListener != null) {
                patchListener.onStart();
            }
            reportAction(PatchAction.PatchClear, getCurrentVersion());
            clearPatchVersion(config.patchVersion);
            return;
        }
        // A non-positive version is reported as DATA_NULL, which makes onRequestResult fall back
        // to reading the local config.
        if (config.patchVersion <= 0) {
            Logger.i(TAG, "[startHandlePatch] invalid patch version!");
            onRequestResult(PatchResult.DATA_NULL, 0);
            return;
        }
        // Placed after the rollback branch, so a rollback still works after a download has begun
        // in this instance.
        if (handled) {
            Logger.i(TAG, "[startHandlePatch] patch had handled, just return");
            return;
        }
        int hitResult = resolveExperimentHit(config.abResult);
        if (hitResult == 2) {
            Logger.i(TAG, "[startHandlePatch] not hit ab exp for patch:%d", config.patchVersion);
            return;
        } else if (hitResult == 3) {
            // Uses the stored version, not getCurrentVersion(), to decide whether there is
            // anything to roll back, and clears the config's version.
            if (patchStorage.getPatchVersion() > 0) {
                Logger.i(TAG, "[startHandlePatch] invoke callback onRollBackPatch()");
                onRequestResult(PatchResult.CLEAR_PATCH, 0);
                if (patchListener != null) {
                    patchListener.onStart();
                }
                reportAction(PatchAction.PatchClear, patchStorage.getPatchVersion());
                clearPatchVersion(config.patchVersion);
            }
            return;
        }
        // Set before the download starts, so a failed download still blocks later configs in this
        // instance.
        handled = true;
        onRequestResult(PatchResult.SUCCESS, config.patchVersion);

        Logger.i(TAG, "[startHandlePatch] start download patch.info by iris");
        // The subclass hook runs before the task is submitted. If handleTask returns false, the
        // same config is downloaded directly with QuickCall.
        prepareIrisDownload(config);
        if (!downloadManager.handleTask(new PatchIrisDownloadTask(this, config))) {
            Logger.i(TAG, "[startHandlePatch] iris download failed, start download patch.info by quickCall");
            downloadPatchDirect(config);
        }
    }

    /**
     * Hook called only from readPatchConfig, and only when the experiment flag is on and the patch
     * is not intercepted.
     */
    protected void onPatchConfigRead(PatchUpgradeInfo config) {

    }

    /**
     * iris download setting before start
     */
    protected void prepareIrisDownload(PatchUpgradeInfo config) {

    }

    /**
     * Used as the fallback by startHandlePatch and by PatchIrisCallback when the Iris download
     * fails or its result cannot be read. If the temp file cannot be created, the failure is
     * reported and no download is tried.
     */
    void downloadPatchDirect(PatchUpgradeInfo config) {
        Logger.i(TAG, "[downloadPatchDirect] start download by quickCall");
        notifyDownloadStart(config);
        reportAction(PatchAction.DownloadBegin, config.patchVersion);
        File tmpFile;
        try {
            tmpFile = File.createTempFile("volantis_patch", ".apk");
        } catch (IOException e) {
            handleDownloadFailure(config, e.getClass().getSimpleName());
            Map<String, String> params = new HashMap<>();
            NullSafeOps.safeMapPut(params, "downloadType", "QuickCallPatch");
            reportPatchAction(PatchAction.DownloadFail, config.patchVersion, null, params);
            Logger.e(TAG, "[downloadPatchDirect] create tmp file error: %s", e);
            return;
        }
        QuickCall.newBuilder(config.url).build()
                .download(tmpFile, new QuickCall.ProgressCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.e(TAG, "[downloadPatchDirect] download failed: %s", e);
                        // Removes the partial temp file before failure handling and reporting.
                        tmpFile.delete();
                        handleDownloadFailure(config, e.getClass().getSimpleName());
                        Map<String, String> params = new HashMap<>();
                        NullSafeOps.safeMapPut(params, "downloadType", "QuickCallPatch");
                        NullSafeOps.safeMapPut(params, "errorMsg", e.getMessage());
                        reportPatchAction(PatchAction.DownloadFail, config.patchVersion, null, params);
                    }

                    @Override
                    public void onProgress(long currentBytes, long totalBytes) {

                    }

                    @Override
                    public void onDownloaded(File downloadedFile) {
                        Logger.i(TAG, "[downloadPatchDirect] download success!");
                        Map<String, String> params = new HashMap<>();
                        NullSafeOps.safeMapPut(params, "downloadType", "QuickCallPatch");
                        reportPatchAction(PatchAction.DownloadOk, config.patchVersion, null, params);
                        // The success report goes out before the patch is applied.
                        handleDownloadSuccess(config, downloadedFile.getAbsolutePath());
                    }
                });
    }

    /**
     * Shared by the direct download and by PatchIrisDownloadTask.setDownloadId: an optional toast
     * first, then the subclass hook.
     */
    final void notifyDownloadStart(PatchUpgradeInfo config) {
        if (shouldShowToast()) {
            showToast("补丁开始下载");
        }
        onDownloadStart(config);
    }

    protected void onDownloadStart(PatchUpgradeInfo config) {

    }

    final void handleDownloadSuccess(PatchUpgradeInfo config, String path) {
        // A null or empty path is dropped silently: nothing is applied and the listener gets no
        // event.
        if (path == null || TextUtils.isEmpty(path)) {
            return;
        }
        if (shouldShowToast()) {
            String toastMessage;
            // add tip for tinker in android-p-lower device, restart the app in background, install the patch
            if (PatchType.TINKER.equals(getPatchType()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                toastMessage = "补丁下载成功，设备版本较低，请将应用退回后台等待补丁安装";
            } else {
                toastMessage = "补丁下载成功，开始安装";
            }
            showToast(toastMessage);
        }
        // The subclass applies the patch before the listener is told the file path and version.
        applyPatch(config, path);
        if (patchListener != null) {
            patchListener.onEvent(path, config.patchVersion);
        }
    }

    /**
     * Only shows a toast and calls the hook. Callers report DownloadFail themselves.
     */
    final void handleDownloadFailure(PatchUpgradeInfo patchUpgradeInfo, String description) {
        if (shouldShowToast()) {
            showToast("补丁下载失败");
        }
        onDownloadFailure(patchUpgradeInfo, description);
    }

    protected void onDownloadFailure(PatchUpgradeInfo patchUpgradeInfo, String description) {

    }

    public final void reportAction(PatchAction action, long patchVersion) {
        reportPatchAction(action, patchVersion, null, null);
    }

    public final void reportPatchAction(final PatchAction action,
                                        final long patchVersion,
                                        final QuickCall.Callback<Void> listener,
                                        Map<String, String> params) {
        Logger.i(TAG, "[reportPatchAction] action: %s, patch version: %s", action.code, patchVersion);
        // A non-null params map from the caller gets the extra keys added to it directly.
        Map<String, String> report = params;
        if (report == null) {
            report = new HashMap<>();
        }
        NullSafeOps.safeMapPut(report, "patch_load_start_time", String.valueOf(getPatchLoadStartTime()));
        NullSafeOps.safeMapPut(report, "patch_load_end_time", String.valueOf(getPatchLoadEndTime()));
        // The patch type is reported by its priority value, not by name.
        NullSafeOps.safeMapPut(report, "patch_type", String.valueOf(getPatchType().priority));
        reporter.report(action, patchVersion, listener, report);
        // notify impl with action
        onActionReported(action, patchVersion);
        if (patchListener != null) {
            patchListener.onPatchAction(action);
        }
        if (this.patchLoader != null) {
            // Only LoadOk and InstallOk are forwarded to the loader. Other actions reach only the
            // reporter, the hook and the listener.
            switch (action) {
                case LoadOk:
                    patchLoader.onAction(PatchAction.LoadOk, getPatchType(), patchVersion);
                    break;
                case InstallOk:
                    patchLoader.onAction(PatchAction.InstallOk, getPatchType(), patchVersion);
                    break;
            }
        }
    }

    /**
     * Subclasses that do not override these report 0 for both load times.
     */
    protected long getPatchLoadStartTime() {
        return 0;
    }

    protected long getPatchLoadEndTime() {
        return 0;
    }

    protected void onInstallFinish(final boolean success) {
        try {
            // Removes the stored Iris task. Errors are only logged, so the result toast still
            // shows.
            downloadManager.removeTasks(patchStorage.getPatchDownloadId());
        } catch (Exception e) {
            Logger.e(TAG, "[onInstallFinish] remove download task error", e);
        }
        if (shouldShowToast()) {
            String toastMessage;
            if (success) {
                toastMessage = "补丁安装成功，重启应用生效";
            } else {
                toastMessage = "补丁安装失败";
            }
            showToast(toastMessage);
        }
    }

    void setDownloadPath(String path) {
        // The value is stored as the patch download id, which PatchIrisDownloadTask reads back
        // through getDownloadPath.
        patchStorage.setPatchDownloadId(path);
    }

    String getDownloadPath() {
        return patchStorage.getPatchDownloadId();
    }

    public abstract long getCurrentVersion();

    protected abstract void clearPatchVersion(long version);

    protected abstract void applyPatch(PatchUpgradeInfo config, String patchFilePath);

    protected boolean shouldInterceptPatch() {
        // By default nothing is intercepted. A subclass that returns true makes handlePatch stop
        // after notifying the listener.
        return false;
    }

    public void handlePatch(PatchUpgradeInfo config) {
        Logger.i(TAG, "[handlePatch] patch meta info received: %s", config);
        if (config == null) {
            return;
        }
        // The listener sees every non-null config, even one that is intercepted or skipped later.
        if (patchListener != null) {
            patchListener.onResult(config);
        }
        // Set before the interception check, so the "in progress" toast also follows the debug
        // flag.
        toastEnabled = config.debug;
        if (shouldInterceptPatch()) {
            Logger.i(TAG, "[handlePatch] has intercept patch handle, just return.");
            if (shouldShowToast()) {
                showToast("补丁正在执行中，请稍候");
            }
            return;
        }
        startHandlePatch(config);
    }

    /**
     * Hook for subclasses, called after each reported patch action.
     */
    protected void onActionReported(PatchAction action, long patchVersion) {

    }

    public void onInit() {

    }

    /**
     * Logs where this handler's patch stands (installed or loaded) before the next patch check.
     */
    public void checkApplyStatus() {
        Logger.i(TAG, "[checkApplyStatus] %s: %s", getPatchType(), createPatchCallback());
    }

    public final void setPatchListener(PatchListener patchListener) {
        this.patchListener = patchListener;
    }

    public final void setPatchLoader(UpgradeListener patchLoader) {
        this.patchLoader = patchLoader;
    }

    public final void initialize(boolean patchEnabled) {
        // setPatchLoader must be called before initialize, or bindPatchLoader and the start
        // command find no loader. Cache cleanup uses the stored download id and the enabled state.
        setPatchEnabled(patchEnabled);
        downloadManager.cleanCache(patchEnabled, patchStorage.getPatchDownloadId());
        bindPatchLoader();
        if (tinkerCommandEnabled && this.patchLoader != null) {
            this.patchLoader.onStart(getPatchType());
        }
        registerConfigChangeListener();
    }

    public final void onRequestResult(PatchResult result, long patchVersion) {
        // The reporter gets the version on every result. Only DATA_NULL and FAILED fall back to
        // the local config read.
        reporter.onVersionChange(patchVersion);
        if (result == PatchResult.DATA_NULL || result == PatchResult.FAILED) {
            Logger.i(TAG, "[patchRequestResult] fetch patch data failed, try to read config");
            readPatchConfig();
        }
    }
}
