/*
 * Runs a configuration update for an incoming cv pair, from admission checks through download to
 * local save. enqueue drops the request when neither process flag is set, when safe mode is
 * active, or when newCv is not upgradeable. Otherwise it discards waiting executor tasks and
 * schedules processIncomingCv. doExecute takes updateLock and builds a diff or full URL.
 * fetchConfig, decryptData and decompressAndApply then feed each other's output, ending in
 * applyDiff or saveNewConfig, and every stage writes its timings and downgrade marks onto one
 * shared UpgradeEntity. A failed diff attempt is retried once as a full attempt, and a
 * ConfigException from the full attempt reaches processIncomingCv, which records it in cvTracker.
 */
package com.valdanor.pinduoduo.arch.config.fetch;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.event.ConfigDispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ConfigException;
import com.valdanor.pinduoduo.arch.config.exception.ErrorReason;
import com.valdanor.pinduoduo.arch.config.exception.ErrorReason.ReasonType;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.facade.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupCostUtil;
import com.valdanor.pinduoduo.arch.config.internal.f.ConfigReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.local.LocalConfigStore;
import com.valdanor.pinduoduo.arch.config.model.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.call.CallManager;
import com.valdanor.pinduoduo.arch.config.call.FetchResponse;
import com.valdanor.pinduoduo.arch.config.security.ConfigDecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.CvParser;
import com.valdanor.pinduoduo.arch.config.security.GunzipInterceptor;
import com.valdanor.pinduoduo.arch.config.security.SafeModeUtil;
import com.valdanor.pinduoduo.arch.config.security.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;
import com.valdanor.pinduoduo.http.error.UnexpectedCodeException;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.patch.PatchApplier;

/**
 * One lazily created instance per process; its three fields are set once in the constructor, and
 * the pipeline methods run on executor threads while enqueue is synchronized on the instance.
 */
class MFetcher {
    private static final String TAG = "PinRC.MFetcher";

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile MFetcher instance = null;

    /* CvTracker record cv and cv info when update failed. */
    private CvTracker cvTracker;

    /**
     * enqueue cancels this executor's waiting tasks before each submit, so an older cv still
     * queued is dropped in favor of the newest one.
     */
    private SmartExecutor executor;

    /**
     * Taken at the start of each doExecute attempt and released before that attempt returns,
     * throws or recurses into the full retry.
     */
    private FileLockHelper updateLock;

    /**
     * The unlocked first check skips synchronization once the instance exists; the second check
     * inside the lock stops two racing threads from both constructing one.
     */
    public static MFetcher getInstance() {
        if (instance == null) {
            synchronized (MFetcher.class) {
                if (instance == null) {
                    instance = new MFetcher();
                }
            }
        }
        return instance;
    }

    private MFetcher() {
        cvTracker = new CvTracker();
        executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.MangoFetcher);
        updateLock = new FileLockHelper("config_update_lock_file");
    }

    /**
     * newCv是否大于本地cv
     */
    private boolean isUpgradeable(String newCv) {
        // 空值或非法cv，不继续更新
        if (newCv == null || !CvParser.isValidCv(newCv)) {
            return false;
        }
        // 要更新的版本是否在黑名单中
        if (cvTracker.isBlacklisted(newCv)) {
            Logger.i(TAG, "newCv is in blacklist");
            return false;
        }
        // Read fresh on every call, so a save made by an earlier update is seen by the next check.
        String localCv = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        // 与本地版本相同，不继续更新
        if (ObjectUtils.equals(localCv, newCv)) {
            Logger.d(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }
        // An invalid local cv cannot be compared, so any valid, non-blacklisted newCv that differs
        // from it is treated as upgradeable.
        if (!CvParser.isValidCvForApp(localCv, true)) {
            return true;
        }
        // 低于本地版本，不继续更新
        CvParser localCvParser = new CvParser(localCv);
        CvParser newCvParser = new CvParser(newCv);
        // Only a strictly newer cv passes; an older one returns false, as does an equal one
        // through the check above.
        return newCvParser.isNewerThan(localCvParser);
    }

    /**
     * 是否是最新的cv
     */
    private boolean isLocalUpToDate(String newCv) {
        // Unlike isUpgradeable, newCv is not validated or blacklist-checked here; only the local
        // side is checked for validity.
        String localCv = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        // With an invalid local cv this returns false while isUpgradeable may return true, so the
        // two methods are not exact opposites.
        if (!CvParser.isValidCvForApp(localCv, true)) {
            return false;
        }
        //版本号相等
        if (ObjectUtils.equals(localCv, newCv)) {
            return true;
        }
        //高于本地版本，不需要更新
        CvParser localCvParser = new CvParser(localCv);
        CvParser newCvParser = new CvParser(newCv);
        // True when local is newer; together with the equality check this means local is at least
        // as new as newCv.
        return localCvParser.isNewerThan(newCvParser);
    }

    /**
     * perceive newCv, try to upgrade if needed
     */
    private void processIncomingCv(Pair<String, String> cvInfo) {
        // The outer try catches exceptions thrown outside doExecute, for example a
        // NullPointerException when cvInfo is null and cvInfo.first is read.
        try {
            // 解析下发的cv；
            String newCv = cvInfo.first;
            Logger.i(TAG, "processInComingCv, cv is " + newCv);

            // Checked again on the executor thread because local data may have changed between
            // enqueue and the time this task runs.
            if (!isUpgradeable(newCv)) {
                Logger.d(TAG, "IncomingCv isn't upgradeable.");
                return;
            }

            Logger.i(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
            // Recorded before the attempt; fetchConfig later reports cvTracker.getCount() with the
            // download start.
            cvTracker.recordNewCv(newCv);

            // Three start clocks (elapsed wall time, thread CPU time, process CPU time);
            // saveNewConfig subtracts its finish readings from these to get totals.
            long startRealtime = SystemClock.elapsedRealtime();
            long startThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            long startCpuTime = Process.getElapsedCpuTime();
            UpgradeEntity upgradeEntity = new UpgradeEntity(newCv, cvInfo.second, startRealtime, startThreadTimeMillis, startCpuTime);
            try {
                // isDegrade is false, so doExecute tries a diff update first whenever the local cv
                // allows it.
                doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));
            } catch (Throwable throwable) {
                // Only a ConfigException is recorded against the cv; any other throwable just
                // leads to the failure dispatch below.
                if (throwable instanceof ConfigException) {
                    ConfigException configException = (ConfigException) throwable;
                    cvTracker.recordFailure(newCv, configException);

                }
                // Dispatched for every throwable from doExecute, after any recording above.
                ConfigDispatcher.getInstance().dispatchUpdateResult("require_update", "update_failure");
            }
        } catch (Exception e) {
            // Reported with a fixed multi-process flag in the extra map; no update result is
            // dispatched on this path.
            Logger.e(TAG, "Process FetcherTask fails. " + NullSafeOps.safeExceptionMessage(e));
            Map<String, String> extraInfoMap = new HashMap<>();
            NullSafeOps.safeMapPut(extraInfoMap, "is_mutil_process_update_support", "true");
            ErrorReporter.reportCodeWithMap(FailureType.ProcessFetcherTaskException.code, "Process FetcherTask fails. " + NullSafeOps.safeExceptionMessage(e), extraInfoMap);
        }
        Logger.i(TAG, "processInComingCv is finished");
    }

    private void doExecute(UpgradeEntity upgradeEntity, boolean isDegrade, String updateConfigTime) throws ConfigException {
        // The lock is taken before the local cv is read, so the checks below see state that no
        // other holder of this lock is changing at the same time.
        updateLock.createProcessLock();
        String localCv = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        //判断当前是否可以做增量更新
        boolean usingDiff = !isDegrade && CvParser.isValidCvForApp(localCv, false);
        String newCv = upgradeEntity.newCv;
        //判断本地cv是否是最新的
        if (!isUpgradeable(newCv)) {
            updateLock.releaseLock();
            Logger.i(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            Map<String, String> extraInfoMap = new HashMap<>();
            NullSafeOps.safeMapPut(extraInfoMap, "remoteCV", newCv);
            NullSafeOps.safeMapPut(extraInfoMap, "localCV", localCv);
            // Reported under UpdateExceptionError with both cvs, then the method returns without
            // fetching anything.
            ErrorReporter.reportCodeWithMap(FailureType.UpdateExceptionError.code, "doExecute local is new cv", extraInfoMap);
            return;
        }

        // 感知update
        ConfigReportUpdate.reportPerceive(upgradeEntity.diffInfo);

        Logger.i(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", localCv, newCv, isDegrade, usingDiff);

        // 构造更新 url
        String url = buildUrl(localCv, newCv, usingDiff);
        // Stores this attempt's cvs, diff flag, time, degrade flag and url on the entity; every
        // later stage reads them back from there.
        upgradeEntity.setUpgradeInfo(localCv, newCv, usingDiff, updateConfigTime, isDegrade, url);
        Logger.i(TAG, "[MFetcher] doExecute fetch from url: %s", url);

        try {
            // fetchConfig：包含了 download() 和 verifySign()
            FetchResponse fetchResult = fetchConfig(upgradeEntity);

            // decrypt
            byte[] cryptoData = decryptData(fetchResult, upgradeEntity);

            // decompress and apply : decompress() 和 applyDiff() 和 saveNewConfig()
            decompressAndApply(cryptoData, upgradeEntity);

            //report success
            ReportUtils.reportConfigTitanUpdate(localCv, newCv);
        } catch (Exception e) {
            // The multi-process flag is set before the report so the report's context carries it.
            boolean isTypeEntity = e instanceof ConfigException;
            if (isTypeEntity) {
                upgradeEntity.mutilProcessSupport = true;
                ErrorReporter.reportWithContext((ConfigException) e, upgradeEntity);
            }
            // Any exception type fails a diff attempt into the full retry; the same entity is
            // reused, so the downgradeType and downgradeTime set by the failing stage reach the
            // full attempt's success report.
            if (usingDiff) {
                Logger.e(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + NullSafeOps.safeExceptionMessage(e));
                updateLock.releaseLock();
                // Recursion is at most one level deep because isDegrade true forces usingDiff
                // false; any exception from the retry propagates to the caller.
                doExecute(upgradeEntity, true, updateConfigTime);
            } else {
                Logger.e(TAG, "doExecute Full-Upgrade fails." + NullSafeOps.safeExceptionMessage(e));
                // A full-attempt failure that is not a ConfigException is logged only, then falls
                // through to the lock release and a normal return.
                if (isTypeEntity) {
                    updateLock.releaseLock();
                    throw (ConfigException) e;
                }
            }
        }

        // The release result is only logged.
        boolean isSuccess = updateLock.releaseLock();
        Logger.i(TAG, "doExecuteNew isSuccess: " + isSuccess);
    }

    private FetchResponse fetchConfig(UpgradeEntity upgradeEntity) throws ConfigException {
        FetchResponse fetchConfigResult = null;
        // The same flag selects the CallManager fetch path and is included in the download
        // reports.
        boolean fetchByMango = CallManager.isSystemCallEnabled();
        try {
            // Time spent before the download begins; with startRealtime 10000 and now 10250 this
            // gives 250 ms.
            upgradeEntity.prepareCostMs = SystemClock.elapsedRealtime() - upgradeEntity.startRealtime;
            ConfigReportUpdate.reportDownloadStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.diffInfo, upgradeEntity.prepareCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downloadUrl, String.valueOf(cvTracker.getCount()), fetchByMango);
            long downloadStartTime = SystemClock.elapsedRealtime();
            fetchConfigResult = CallManager.fetchConfig(upgradeEntity.downloadUrl, fetchByMango);
            // Null and empty responses are turned into IOException so the IOException branch below
            // reports them and marks a download downgrade.
            if (fetchConfigResult == null) {
                throw new IOException("fetchConfigResult is null");
            }

            byte[] fetchData = fetchConfigResult.getData();
            if (fetchData == null || fetchData.length == 0) {
                throw new IOException("receive empty data");
            }

            // Measured only after the data is known to be non-empty, so a failed download records
            // no downloadCostMs.
            upgradeEntity.downloadCostMs = SystemClock.elapsedRealtime() - downloadStartTime;
            ConfigReportUpdate.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.downloadCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo, upgradeEntity.downloadUrl, fetchData.length, fetchByMango, fetchConfigResult.getCvv());

            long verifyStartTime = SystemClock.elapsedRealtime();
            ConfigReportUpdate.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

            // Throws on failure; the ConfigException branch below marks a verify-sign downgrade
            // only when the type is SignVerifyFailure.
            SignVerifyInterceptor.verifyConfigSign(fetchConfigResult);
            upgradeEntity.verifyCostMs = SystemClock.elapsedRealtime() - verifyStartTime;
            ConfigReportUpdate.reportVerifySucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.verifyCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

            // The full package's md5 and cvv come from the response headers; saveNewConfig later
            // checks the md5 and stores the cvv.
            upgradeEntity.setFullInfo(fetchConfigResult.getMd5(), fetchConfigResult.getCvv(), upgradeEntity.downloadUrl);
        } catch (UnexpectedCodeException e) {
            // HTTP code errors get the same report, downgrade type and DownloadFailure mapping as
            // IO errors, and their response code is also logged.
            String message = e.getMessage();
            Logger.e(TAG, "download error: " + message + " error code: " + e.getResponseCode());
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, message, upgradeEntity.diffInfo, upgradeEntity.downloadUrl, fetchByMango, upgradeEntity.extraInfo);
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            // Every download-side failure leaves this method as DownloadFailure with a SLEEP
            // reason.
            throw ConfigException.create(FailureType.DownloadFailure, ErrorReason.of(ReasonType.SLEEP), message);
        } catch (ConfigException e) {
            String message = e.getMessage();
            if (FailureType.SignVerifyFailure.equals(e.type)) {
                ConfigReportUpdate.reportVerifyFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, message, upgradeEntity.diffInfo);
                upgradeEntity.downgradeType = "downgrade_type_verify_sign_fail";
                upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            }
            // Rethrown unchanged whatever its type; types other than SignVerifyFailure get no
            // report or downgrade mark here.
            throw e;
        } catch (IOException e) {
            String message = e.getMessage();
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, message, upgradeEntity.diffInfo, upgradeEntity.downloadUrl, fetchByMango, upgradeEntity.extraInfo);
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            throw ConfigException.create(FailureType.DownloadFailure, ErrorReason.of(ReasonType.SLEEP), message);
        } catch (Throwable e) {
            // Any other throwable, such as a runtime exception from the reporting calls, becomes
            // DownloadFailure without a report or downgrade mark.
            String message = NullSafeOps.safeThrowableMessage(e);
            Logger.e(TAG, "download error: " + message);
            throw ConfigException.create(FailureType.DownloadFailure, ErrorReason.of(ReasonType.SLEEP), message);
        }
        // On this path the response is non-null, its data is non-empty, and its signature check
        // has passed.
        return fetchConfigResult;
    }

    private byte[] decryptData(FetchResponse fetchResult, UpgradeEntity upgradeEntity) throws ConfigException {
        byte[] cryptoData;
        long decryptStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecryptStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

        // Uses the key carried by the same response; a null result is the only failure this method
        // checks, and exceptions from decryptConfig propagate as they are.
        cryptoData = ConfigDecryptInterceptor.decryptConfig(fetchResult.getData(), fetchResult.getKey());
        if (cryptoData != null) {
            upgradeEntity.decryptCostMs = SystemClock.elapsedRealtime() - decryptStartTime;
            ConfigReportUpdate.reportDecryptSucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.decryptCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
        } else {
            Logger.e(TAG, "decrypt error.");
            ConfigReportUpdate.reportDecryptFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, "decrypt error: result is null", upgradeEntity.diffInfo);
            upgradeEntity.downgradeType = "downgrade_type_decrypt_fail";
            upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            // Decrypt failure carries a SLEEP reason, like download failures.
            throw ConfigException.createWithReason(FailureType.DecryptFailure, ErrorReason.of(ReasonType.SLEEP));
        }
        return cryptoData;
    }

    /**
     * Any exception becomes DeCompressFailure with a noMore reason; decompressAndApply matches on
     * that type to report the failure.
     */
    private byte[] unGzip(byte[] cryptoData) throws ConfigException {
        try {
            return GunzipInterceptor.gunzip(cryptoData);
        } catch (Exception e) {
            Logger.e(TAG, "unGzip error. " + NullSafeOps.safeExceptionMessage(e));
            throw ConfigException.create(FailureType.DeCompressFailure, ErrorReason.noMore(), NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * The parameter receives the decrypted bytes and is reassigned to the unzipped result before
     * the diff or full branch uses it.
     */
    private void decompressAndApply(byte[] decompressedData, UpgradeEntity upgradeEntity) throws ConfigException {
        long decompressStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecompressStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
        try {
            // special Gzip
            decompressedData = unGzip(decompressedData);
            upgradeEntity.decompressCostMs = SystemClock.elapsedRealtime() - decompressStartTime;
            ConfigReportUpdate.reportDecompressSucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.decompressCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

            // apply diff or save full
            if (upgradeEntity.usingDiff) {
                applyDiff(decompressedData, upgradeEntity);
            } else {
                saveNewConfig(decompressedData, upgradeEntity);
            }
        } catch (Exception e) {
            // Maps the failure type to its own report and downgrade mark; SaveToLocalFailure and
            // other types pass through unmarked, since saveNewConfig reports its own save
            // failures.
            if (e instanceof ConfigException
                    && FailureType.DeCompressFailure.equals(((ConfigException) e).type)) {
                ConfigReportUpdate.reportDecompressFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.diffInfo);
                upgradeEntity.downgradeType = "downgrade_type_decompress_fail";
                upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            } else if (e instanceof ConfigException
                    && FailureType.PatchFailure.equals(((ConfigException) e).type)) {
                ConfigReportUpdate.reportDiffFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.diffInfo);
                upgradeEntity.downgradeType = "downgrade_type_diff_fail";
                upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            } else if (e instanceof ConfigException
                    && FailureType.Md5VerifyFailure.equals(((ConfigException) e).type)) {
                ConfigReportUpdate.reportMd5CheckFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.diffInfo);
                upgradeEntity.downgradeType = "downgrade_type_md5_check_fail";
                upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            }
            // Rethrown unchanged so doExecute can choose between the full retry and propagating
            // the failure.
            throw e;
        }
    }

    private void applyDiff(byte[] decompressedData, UpgradeEntity upgradeEntity) throws ConfigException {
        long diffStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDiffStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
        // Loads the current local config as the base that the diff is applied to.
        byte[] localConfig = LocalConfigStore.getInstance().loadData(true);
        byte[] patchData = null;

        Logger.i(TAG, "start to process Diff");
        String message = null;
        // Three cases fail: empty diff, empty or missing local data, or a throw from patching or
        // saving; all three end in one PatchFailure.
        if (decompressedData.length > 0) {
            if (localConfig != null && localConfig.length > 0) {
                try {
                    // The patched result is the full new config, so saveNewConfig checks it
                    // against the full-package md5 taken from the response.
                    patchData = PatchApplier.applyPatch(localConfig, decompressedData);
                    upgradeEntity.patchCostMs = SystemClock.elapsedRealtime() - diffStartTime;
                    ConfigReportUpdate.reportDiffSucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.patchCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
                    // failures while saving are reported as patch failures too
                    saveNewConfig(patchData, upgradeEntity);
                    return;
                } catch (Throwable e) {
                    // getMessage() may be null, in which case the message reads "Patch
                    // fails.null".
                    message = "Patch fails." + e.getMessage();
                }
            } else {
                message = "Patch fails." + "local data is empty";
            }
        } else {
            message = "Patch fails." + "diff is empty";
        }

        Logger.e(TAG, message);
        // Created with a message only, unlike the reason-bearing failures from the download and
        // decrypt stages.
        throw ConfigException.createWithMessage(FailureType.PatchFailure, message);
    }

    private void saveNewConfig(byte[] newConfigData, UpgradeEntity upgradeEntity) throws ConfigException {
        Logger.i(TAG, "start to save newConfigData to local");
        long md5CheckStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
        // The md5 check runs before the try block, so a mismatch is thrown as Md5VerifyFailure and
        // not turned into SaveToLocalFailure.
        if (!StartupCostUtil.verifyMd5(newConfigData, upgradeEntity.fullMd5)) {
            Logger.e(TAG, "newConfigData md5 verify Fail");
            throw ConfigException.createWithMessage(FailureType.Md5VerifyFailure, "newConfigData md5 verify Fail");
        }
        long md5CheckCostMs = SystemClock.elapsedRealtime() - md5CheckStartTime;
        ConfigReportUpdate.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.fullOnly, md5CheckCostMs, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

        try {
            long saveStartTime = SystemClock.elapsedRealtime();
            ConfigReportUpdate.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.fullOnly, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);

            ConfigFacade.getInstance().setForceUpdate(true);
            // Parsing happens before saveData, so a parse failure lands in the catch below with
            // nothing written.
            Map<String, String> newConfigMap = ConfigFacade.getInstance().parseConfigMap(newConfigData);
            // The key set covers every key in the new config, not only the keys that changed.
            Set<String> keySet = newConfigMap.keySet();

            //印刷数据变化信息
            ConfigUtils.printUpdatedKeys(TAG, newConfigMap, upgradeEntity.newCv);

            //保存数据
            LocalConfigStore.getInstance().saveData(newConfigData, false, upgradeEntity.newCv, upgradeEntity.newCvv);
            //状态回调
            long saveFinishRealtime = SystemClock.elapsedRealtime();
            long saveFinishThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            long saveFinishCpuTime = Process.getElapsedCpuTime();
            // Stage and total costs; with startRealtime 1000 and saveFinishRealtime 4500,
            // totalCostMs is 3500, and the CPU totals are derived the same way.
            long saveCostMs = saveFinishRealtime - saveStartTime;
            long totalCostMs = saveFinishRealtime - upgradeEntity.startRealtime;
            long totalCpuTime = saveFinishCpuTime - upgradeEntity.startCpuTime;
            long totalThreadTimeMillis = saveFinishThreadTimeMillis - upgradeEntity.startThreadTimeMillis;
            ConfigReportUpdate.reportSaveSuccess(upgradeEntity.downloadCostMs,
                    upgradeEntity.verifyCostMs,
                    upgradeEntity.decryptCostMs,
                    upgradeEntity.decompressCostMs,
                    upgradeEntity.patchCostMs,
                    md5CheckCostMs,
                    saveCostMs,
                    upgradeEntity.usingDiff,
                    upgradeEntity.fullOnly,
                    totalCostMs,
                    totalThreadTimeMillis,
                    totalCpuTime,
                    upgradeEntity.localCv,
                    upgradeEntity.newCv,
                    upgradeEntity.downgradeType,
                    upgradeEntity.downgradeTime,
                    upgradeEntity.diffInfo);
            // Records the wall-clock time of this successful save.
            ConfigInitializer.getInstance().putString("updateConfigTime", String.valueOf(System.currentTimeMillis()));

            // When ConfigManager is not enabled it is cleared after the new data is stored.
            if (!ConfigManager.getInstance().isEnabled()) {
                Logger.i(TAG, "[saveNewConfig] doExecute complete init backup");
                ConfigManager.getInstance().clear();
            }

            if (keySet != null) {
                // Listeners get the new cv first, then the full key set.
                ConfigDispatcher.getInstance().notifyKeyUpdate(upgradeEntity.newCv);
                ConfigDispatcher.getInstance().dispatchChangeEvent(keySet);
            }
            Logger.i(TAG, "[saveNewConfig] UpdateToDate updateStatus to true");
            // The enqueue task reads this flag to decide whether a later update may run at raised
            // priority.
            UpdateToDate.getInstance("config").setUpdated(true);
            ConfigDispatcher.getInstance().dispatchUpdateResult("require_update", "update_success");
        } catch (Throwable t) {
            Logger.e(TAG, "[saveNewConfig] Fail to save to localFile." + NullSafeOps.safeThrowableMessage(t));
            ConfigReportUpdate.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.fullOnly, NullSafeOps.safeThrowableMessage(t), upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.diffInfo);
            upgradeEntity.downgradeType = "downgrade_type_save_fail";
            upgradeEntity.downgradeTime = SystemClock.elapsedRealtime();
            throw ConfigException.create(FailureType.SaveToLocalFailure, ErrorReason.of(ReasonType.NO_MORE), NullSafeOps.safeThrowableMessage(t));
        }
    }

    private String buildUrl(String localCv, String newCv, boolean isDiff) {
        // When RemoteConfig is ready, the app_config path is built on a fixed host, and the isDiff
        // value passed in is used unchanged.
        if (RemoteConfig.getInstance().isReady()) {
            return buildAppConfigUrl("https://dl-test.example", localCv, newCv, isDiff);
        }

        //首次无配置文件下发时强制全量更新
        if (isDiff) {
            // Only on this path is diff turned off when no data file exists, so a first update is
            // always full.
            isDiff = LocalConfigStore.getInstance().hasDataFile();
        }
        // A non-empty fallback value is used as the host; otherwise the fixed host below is used.
        String signed = RemoteConfig.getProvider().getValueProvider().getFallbackValue();
        if (!TextUtils.isEmpty(signed)) {
            return buildMobileConfigUrl("https://" + signed, localCv, newCv, isDiff);
        }

        return buildMobileConfigUrl("https://cfg.example", localCv, newCv, isDiff);
    }

    /**
     * With localCv "a" and newCv "b", a diff gives host + "/mobile-config-api/app_config/a/b/1"
     * and a full update gives host + "/mobile-config-api/app_config/b/1".
     */
    private String buildAppConfigUrl(String host, String localCv, String newCv, boolean isDiff) {
        String path;
        if (isDiff) {
            path = host + SafeCalls.formatSafely("/mobile-config-api/app_config/%s/%s/%s", localCv, newCv, "1");
        } else {
            path = host + SafeCalls.formatSafely("/mobile-config-api/app_config/%s/%s", newCv, "1");
        }
        return path;
    }

    /**
     * With localCv "a" and newCv "b", a diff gives "diff?old_cv=a&new_cv=b&sec_version=1" and a
     * full update gives "fulldose?cv=b&sec_version=1" under the same path.
     */
    private String buildMobileConfigUrl(String host, String localCv, String newCv, boolean isDiff) {
        String path;
        if (isDiff) {
            path = host + SafeCalls.formatSafely("/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s", localCv, newCv, "1");
        } else {
            path = host + SafeCalls.formatSafely("/api/one/mobile_config/fulldose?cv=%s&sec_version=%s", newCv, "1");
        }
        return path;
    }

    /**
     * Synchronized, so the checks and the cancel-then-execute pair from concurrent callers do not
     * interleave.
     */
    synchronized void enqueue(Pair<String, String> cvInfo, boolean notifyFailedToUI) {
        // Passes when either flag is set; only when both are false is the request dropped.
        if (!ConfigUtils.isDebugEnabled()) {
            if (!ConfigUtils.isTestEnabled()) {
                Logger.e(TAG, "not support to enqueue in non-Main process or non-longLink process");
                return;
            }
        }
        // Safe mode blocks all updates, and the report is sent through reportOnce.
        if (SafeModeUtil.isSafeModeActive()) {
            Logger.e(TAG, "frozen by safe mode, will not update config");
            ErrorReporter.reportOnce(FailureType.FrozenBySafeMode.code, "during safe mode time", "config");
            return;
        }

        String newCv = cvInfo.first;
        Logger.d(TAG, "[MFetcher] Try to enqueue IncomingCv: " + newCv);

        // The up-to-date flag is set whenever local is at least as new, before the upgrade check,
        // so the flag can be set even when this call does not update anything.
        if (isLocalUpToDate(newCv)) {
            UpdateToDate.getInstance("config").setUpdated(true);
        }

        String localCv = LocalConfigStore.getInstance().getLocalVersion().localVersion;
        if (!isUpgradeable(newCv)) {
            Logger.d(TAG, "IncomingCv isn't upgradeable. newCv %s, localCv: %s", newCv, localCv);
            // UI callers get an explicit not_update result; other callers return silently.
            if (notifyFailedToUI) {
                ConfigDispatcher.getInstance().dispatchUpdateResult("not_update", null);
            }
            return;
        }
        Logger.d(TAG, "Perceive new upgradable IncomingCv: " + newCv);
        // Version change is announced before any download, and it fires even if the update later
        // fails.
        ConfigDispatcher.getInstance().dispatchVersionChange(new CvParser(newCv), new CvParser(localCv));

        // Clear waiting task(s) to discard any older ones.
        executor.cancelWaitingTasks();
        executor.execute("RemoteConfig#MFetcher", new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, so the first update (flag not yet set) can run at
                // urgent display priority if the AB switch is on.
                boolean configHasUpdate = UpdateToDate.getInstance("config").isUpdated();
                Logger.i(TAG, "configHasUpdate: %s", configHasUpdate);
                if (!configHasUpdate && AbTest.isTrue("config_enable_priority_when_update_7560", false)) {
                    long beginTime = System.currentTimeMillis();
                    int originThreadP = Process.getThreadPriority(Process.myTid());
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    processIncomingCv(cvInfo);
                    long cost = System.currentTimeMillis() - beginTime;
                    Logger.i(TAG, "high priority processInComingCv cost time: %s", cost);
                    // Restores the priority this pool thread had before the raise, so later tasks
                    // on it run at their usual priority.
                    Process.setThreadPriority(originThreadP);
                } else {
                    long beginTime = System.currentTimeMillis();
                    processIncomingCv(cvInfo);
                    long cost = System.currentTimeMillis() - beginTime;
                    Logger.i(TAG, "normal priority processInComingCv cost time: %s", cost);
                }
            }
        });

    }
}
