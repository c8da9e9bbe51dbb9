/*
 * Connects the generic PatchHandler flow to kenit through a shared PatchInfo record. applyPatch
 * reads the downloaded patch info file, records the sequence number, version and MD5 with
 * ShareKenitInternals, and marks the install start. It then saves the file's text via
 * PatchManager, and patchComplete, on an IO thread, either promotes patching_version to
 * patch_version or counts an install failure. onInit reads kenit's load result, counts load
 * failures per version in a JSON record and reports LoadOk or LoadFail once per patch file MD5.
 * setPatchEnabled wipes the version state when the app itself was upgraded.
 */
package com.valdanor.pinduoduo.volantis.patch;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.upgrade.PatchStatInfo;
import com.valdanor.pinduoduo.upgrade.PatchType;
import com.valdanor.pinduoduo.volantis2.PatchAction;
import com.valdanor.pinduoduo.patch.data.PatchCommitProvider;
import com.valdanor.pinduoduo.patch.data.model.PatchUpgradeInfo;
import com.valdanor.pinduoduo.patch.PatchHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.volantis.kenithelper.KenitHelper;
import com.valdanor.pinduoduo.volantis.kenithelper.util.PatchStatus;
import com.valdanor.pinduoduo.volantis.report2.LoadEventReporter;
import com.valdanor.pinduoduo.volantis.report2.PatchFlowKibanaReporter;
import com.valdanor.pinduoduo.volantis.patch2.PatchManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import xmg.mobilebase.kenit.loader.shareutil.ShareKenitInternals;
import xmg.mobilebase.kenit.loader.shareutil.ShareLoadReport;

public class VolantisKenitPatchHandler extends PatchHandler {

    private static volatile VolantisKenitPatchHandler instance;
    /**
     * Set only by a successful patchComplete. Once true, handleTinkerLoadFailed does nothing and
     * createPatchCallback reports InstallOk.
     */
    private boolean installSucceeded = false;

    /**
     * Holds whatever setPatchEnabled last stored and is false until then. While true, onInit skips
     * load-failure counting and the load-failed-changed report.
     */
    private boolean isUpgrade;

    /**
     * Every version, mark and retry value this handler uses is read and written through this
     * object.
     */
    public final PatchInfo patchInfo = new PatchInfo();

    private VolantisKenitPatchHandler(Context context) {
        super(context);
    }

    @Override
    protected void onPatchConfigRead(PatchUpgradeInfo upgradeInfo) {
        PatchFlowKibanaReporter.reportReadConfigPatch(upgradeInfo);
    }

    /**
     * The downloaded file is the patch's patch.info; kenit's loader applies it on the next start,
     * so the install is done once it is saved.
     */
    @Override
    protected void applyPatch(PatchUpgradeInfo upgradeInfo, String patchFilePath) {
        // patchComplete is told the install succeeded exactly when this read produced a non-null
        // string.
        String patchInfoJson = IoUtils.readFileToString(new File(patchFilePath));
        onApplyPatch(upgradeInfo);
        // Must run before patchComplete, because it stores the patching_version that
        // patchComplete's task reads back.
        onInstallPatch(upgradeInfo, patchInfoJson);
        patchComplete(patchInfoJson != null, null, null);
    }

    /**
     * Records kenit's side of the download before the install begins. The version is cast to int,
     * so only versions within int range survive, and setPatchEnabled later reads it back as an
     * int.
     */
    private void onApplyPatch(PatchUpgradeInfo upgradeInfo) {
        // 记录补丁序号
        ShareKenitInternals.setPatchSeqWithSharedPreferences(context, upgradeInfo.patchSeq);
        // 记录下载的补丁version
        ShareKenitInternals.setDownloadPatchVersion(context, (int) upgradeInfo.patchVersion);
        // 记录补丁md5及是否应用到全部进程
        ShareKenitInternals.setApplyAllProcessWithSharedPreferences(context,
                upgradeInfo.md5,
                upgradeInfo.applyProcess == 0);
        // 记录补丁触发点
        PatchManager.getInstance().setExpectedStep(upgradeInfo.trigger);
    }

    @Override
    protected void onDownloadStart(PatchUpgradeInfo upgradeInfo) {
        PatchStatus.markDownloadStart();
    }

    @Override
    protected void onDownloadFailure(PatchUpgradeInfo upgradeInfo, String failedReason) {
        PatchStatus.setDownloadErrorMessage(failedReason);
    }

    @Override
    protected long getPatchLoadStartTime() {
        return KenitHelper.getLoadStartTime();
    }

    @Override
    protected long getPatchLoadEndTime() {
        return KenitHelper.getLoadEndTime();
    }

    /**
     * Keeps a per-version count of load failures in tinker_load_retry_info. While the count stays
     * below the configured limit, patch_version is reset to 0 so getCurrentVersion reports no
     * patch. Example with the default limit of 5: the stored record is {patchVersion:7,
     * failedCount:2} and version 7 fails again. The count becomes 3, and since 3 < 5 patch_version
     * becomes 0. On the fifth failure 5 < 5 is false, so patch_version stays 7.
     */
    private void handleTinkerLoadFailed(long kenitPatchVersion) {
        Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] patch load failed!");
        if (installSucceeded) {
            Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] kenit install success, just return");
            return;
        }

        try {
            String tinkerLoadRetryInfo = patchInfo.getTinkerLoadRetryInfo();
            // The literal string "null" is treated like an absent record. A first failure starts
            // the count at 1 and resets the version.
            if (TextUtils.isEmpty(tinkerLoadRetryInfo) || "null".equals(tinkerLoadRetryInfo)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("patchVersion", kenitPatchVersion);
                jsonObject.put("failedCount", 1);
                patchInfo.setTinkerLoadRetryInfo(jsonObject.toString());
                Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] patch load failed first time, "
                        + "reset patch version");
                patchInfo.setPatchVersion(0L);
                return;
            }
            JSONObject jsonObject = new JSONObject(tinkerLoadRetryInfo);
            long lastPatchVersion = jsonObject.optLong("patchVersion", 0L);
            // A failure of a different version starts that version's count over at 1 instead of
            // continuing the old one.
            if (kenitPatchVersion != lastPatchVersion) {
                jsonObject.put("patchVersion", kenitPatchVersion);
                jsonObject.put("failedCount", 1);
                patchInfo.setTinkerLoadRetryInfo(jsonObject.toString());
                patchInfo.setPatchVersion(0L);
                Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] patch load failed but version changed, "
                        + "reset patch version");
                return;
            }
            // patchVersion不变，失败次数+1
            int failedCount = jsonObject.optInt("failedCount", 0) + 1;
            jsonObject.put("failedCount", failedCount);
            Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] patch load failed number of times: %s", failedCount);
            patchInfo.setTinkerLoadRetryInfo(jsonObject.toString());

            // The limit is read from "upgrade.tinkerLoadRetryCount" with 5 as both the default and
            // the parse fallback.
            if (failedCount < NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("upgrade.tinkerLoadRetryCount", "5"), 5)) {
                Logger.i("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] reset patch version");
                patchInfo.setPatchVersion(0L);
            }
        } catch (Exception e) {
            // An unparsable stored record lands here. The stored state is left as it was before
            // the failing step.
            Logger.e("Upgrade.VolantisKenitPatch", "[handleTinkerLoadFailed] error", e);
        }
    }

    /**
     * Counts consecutive install failures per version in tinker_retry_info. After the count passes
     * the configured limit, that version is written as patch_version, so getCurrentVersion reports
     * it. Example with the default limit of 5: the sixth failure of version 9 gives 6 > 5, so
     * patch_version becomes 9. A failure of another version restarts the count at 1.
     */
    private void handleInstallTinkerFailed(long kenitPatchVersion) {
        try {
            String tinkerRetryInfo = patchInfo.getTinkerRetryInfo();
            if (TextUtils.isEmpty(tinkerRetryInfo) || "null".equals(tinkerRetryInfo)) {
                Logger.i("Upgrade.VolantisKenitPatch", "[handleInstallTinkerFailed] patch load failed first time!");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("patchVersion", kenitPatchVersion);
                jsonObject.put("failedCount", 1);
                patchInfo.setTinkerRetryInfo(jsonObject.toString());
                return;
            }
            JSONObject jsonObject = new JSONObject(tinkerRetryInfo);
            long lastTPatchVersion = jsonObject.optLong("patchVersion", 0L);
            if (kenitPatchVersion != lastTPatchVersion) {
                Logger.i("Upgrade.VolantisKenitPatch", "[handleInstallTinkerFailed] patch version changed, reset failed count");
                jsonObject.put("patchVersion", kenitPatchVersion);
                jsonObject.put("failedCount", 1);
                patchInfo.setTinkerRetryInfo(jsonObject.toString());
                return;
            }
            // patchVersion不变，失败次数+1
            int failedCount = jsonObject.optInt("failedCount", 0) + 1;
            jsonObject.put("failedCount", failedCount);
            Logger.i("Upgrade.VolantisKenitPatch", "[handleInstallTinkerFailed] patch failed count: %s", failedCount);
            patchInfo.setTinkerRetryInfo(jsonObject.toString());

            if (failedCount > NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("upgrade.tinkerRetryCount", "5"), 5)) {
                Logger.i("Upgrade.VolantisKenitPatch", "[handleInstallTinkerFailed] patch apply count is out of limit!");
                patchInfo.setPatchVersion(kenitPatchVersion);
            }

        } catch (Exception e) {
            Logger.e("Upgrade.VolantisKenitPatch", "[handleInstallTinkerFailed] error", e);
        }
    }

    /**
     * The context from the first call builds the instance; contexts passed later are ignored.
     */
    public static VolantisKenitPatchHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (VolantisKenitPatchHandler.class) {
                if (instance == null) {
                    instance = new VolantisKenitPatchHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * Runs its work on an IO thread, so the caller returns before any state changes. The callback
     * and patchStats may be null, as they are when applyPatch calls it.
     */
    public void patchComplete(boolean applyResult, final QuickCall.Callback<Void> callback, final Map<String, String> patchStats) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "VolantisKenitPatch#patchComplete", new Runnable() {
            @Override
            public void run() {
                long kenitPatchingVersion = patchInfo.getPatchingVersion();
                Logger.i("Upgrade.VolantisKenitPatch", "patch apply result: %s || patchingVersion: %s", applyResult, kenitPatchingVersion);

                if (applyResult) {
                    // On success the version being installed becomes the current version, both
                    // here and in kenit's own record.
                    patchInfo.setPatchVersion(kenitPatchingVersion);
                    ShareKenitInternals.setPatchVersion(context, kenitPatchingVersion);
                    installSucceeded = true;
                } else {
                    handleInstallTinkerFailed(kenitPatchingVersion);
                }

                reportPatchAction(applyResult ? PatchAction.InstallOk : PatchAction.InstallFail, kenitPatchingVersion, callback, patchStats);
                // Clears the install mark that onInstallPatch set, so later InstallBegin reports
                // for this version are no longer flagged by onActionReported.
                patchInfo.setMarkPatchVersion(0L);
                onInstallFinish(applyResult);
            }
        });
    }

    @Override
    protected boolean shouldInterceptPatch() {
        return xmg.mobilebase.kenit.lib.util.KenitPatchUtil.shouldInterceptPatch(context);
    }

    @Override
    protected PatchType getPatchType() {
        return PatchType.TINKER;
    }

    @Override
    protected void setPatchEnabled(boolean isUpgrade) {
        this.isUpgrade = isUpgrade;
        // 当前是升级，清空补丁信息
        if (isUpgrade) {
            // 清空patchVersion
            patchInfo.clearPatchVersion();
            patchInfo.clearPatchLoadVersion();
            // 清空安装失败次数
            patchInfo.clearTinkerRetryInfo();
            patchInfo.clearPatchingVersion();
        }
        PatchFlowKibanaReporter.reportKillProcess();

        // If kenit records no loaded patch version (0) but a downloaded version above 0 exists,
        // one load report is sent under the downloaded version.
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "VolantisKenitPatch#init", new Runnable() {
            @Override
            public void run() {
                PatchFlowKibanaReporter.reportIfNewPatch(context);

                // 补丁版本为0时，用下载的补丁版本补报一次加载
                long patchVersion = ShareKenitInternals.getPatchVersion(context);
                if (patchVersion == 0) {
                    int refPatchVersion = ShareKenitInternals.getDownloadPatchVersion(context);
                    if (refPatchVersion > 0) {
                        ShareLoadReport.loadReport(context, "real_load_ref", refPatchVersion, null);
                        Logger.i("Upgrade.VolantisKenitPatch", "[initPatch] loadReport ref patchVersion: %d", refPatchVersion);
                    }
                }
            }
        });
        ShareKenitInternals.setPageReady(true);
        // 读取补丁加载采样率
        try {
            // The sample rate is applied only when the setting exists. A non-numeric value throws
            // NumberFormatException, which is caught below and logged, leaving kenit's rate
            // unchanged.
            String sampleRate = Configuration.getInstance().getConfiguration("upgrade.patchLoadSampleRate", null);
            if (sampleRate != null) {
                ShareKenitInternals.setPatchLoadSampleRate(context, Integer.parseInt(sampleRate));
            }
        } catch (Exception e) {
            Logger.e("Upgrade.VolantisKenitPatch", "[init] parse patch load sample rate error!", e);
        }
    }

    @Override
    protected void onActionReported(PatchAction patchAction, long patchVersion) {
        // markInstall is true only for an InstallBegin whose version equals a nonzero mark still
        // left by an earlier onInstallPatch, meaning patchComplete has not cleared it.
        long markPatchVersion = patchInfo.getMarkPatchVersion();
        boolean markInstall = PatchAction.InstallBegin == patchAction && markPatchVersion > 0L && markPatchVersion == patchVersion;
        LoadEventReporter.reportPatchLoad(context, patchAction, patchVersion, active, markInstall);
    }


    @Override
    public long getCurrentVersion() {
        return patchInfo.getPatchVersion();
    }

    @Override
    protected void clearPatchVersion(long tinkerPatchVersion) {
        // Writes 0 instead of removing the key. getPatchVersion returns 0 either way.
        patchInfo.setPatchVersion(0L);
        patchInfo.clearPatchingVersion();

        KenitHelper.resetKenit(context);
    }

    @Override
    protected PatchStatInfo createPatchCallback() {
        // Prefers InstallOk when an install finished in this process, falls back to LoadOk when
        // kenit applied a patch, and otherwise returns null.
        if (installSucceeded) {
            return new PatchStatInfo(patchInfo.getPatchVersion(), PatchAction.InstallOk);
        } else if (KenitHelper.isApplySuccess()) {
            return new PatchStatInfo(patchInfo.getPatchVersion(), PatchAction.LoadOk);
        }
        return null;
    }

    @Override
    public void onInit() {
        long kenitPatchVersion = patchInfo.getPatchVersion();

        boolean kenitApplySuccess = KenitHelper.isApplySuccess();
        // The code is read even when the apply succeeded. The four codes tested next end onInit
        // before any failure counting, reporting or MD5 bookkeeping.
        int code = KenitHelper.getApplyCode();
        // 以下加载码不做处理
        if (code == -11
                || code == -2
                || code == -3
                || code == -4) {
            return;
        }

        Logger.i("Upgrade.VolantisKenitPatch", "[checkPatch] kenitPatchVersion: %s || kenitApplySuccess: %s || code: %s || isUpgrade: %s",
                kenitPatchVersion, kenitApplySuccess, code, isUpgrade);

        // Load failures are counted only for a nonzero current version and only when this start is
        // not an app upgrade.
        if (!kenitApplySuccess && kenitPatchVersion > 0 && !isUpgrade) {
            handleTinkerLoadFailed(kenitPatchVersion);
        }

        String patchFileMD5 = KenitHelper.getPatchFileMd5();
        if (!isUpgrade) {
            PatchFlowKibanaReporter.reportLoadFailedChanged(patchInfo, kenitApplySuccess,
                    PatchCommitProvider.getInstance(context).getCommitId(), code);
        }

        // Without an MD5 from kenit there is no patch file to report, so no LoadOk or LoadFail is
        // sent.
        if (TextUtils.isEmpty(patchFileMD5)) {
            Logger.d("Upgrade.VolantisKenitPatch", "[checkPatch] patchFileMD5 is empty, return");
            return;
        }

        // 同一个补丁，只会上报一次
        if (TextUtils.equals(patchFileMD5, patchInfo.getPatchFileMd5())) {
            Logger.d("Upgrade.VolantisKenitPatch", "[checkPatch] patchFileMD5 already reported, return");
            return;
        }

        Map<String, String> patchStats = new HashMap<String, String>();
        NullSafeOps.safeMapPut(patchStats, "loadCode", String.valueOf(code));

        // The report uses patching_version, the version last handed to onInstallPatch, not
        // patch_version.
        reportPatchAction(kenitApplySuccess ? PatchAction.LoadOk : PatchAction.LoadFail, patchInfo.getPatchingVersion(), null, patchStats);

        // Stored only after reporting, so the next onInit with the same MD5 returns at the
        // equality check above.
        patchInfo.setPatchFileMd5(patchFileMD5);
    }

    private void onInstallPatch(PatchUpgradeInfo upgradeInfo, String patchInfoJson) {
        // patching_version is written only when it differs from the incoming version.
        if (patchInfo.getPatchingVersion() != upgradeInfo.patchVersion) {
            patchInfo.setPatchingVersion(upgradeInfo.patchVersion);
        }

        PatchStatus.markInstallStart();
        reportAction(PatchAction.InstallBegin, upgradeInfo.patchVersion);
        // Set after the InstallBegin report and cleared by patchComplete. A mark still present at
        // a later InstallBegin for the same version means the earlier install never completed.
        patchInfo.setMarkPatchVersion(upgradeInfo.patchVersion);

        // 保存补丁Info
        PatchManager.getInstance().savePatchInfo(patchInfoJson);
    }
}
