/*
 * Fetches a newer remote config payload from a CDN and applies it, either as a patch on the local
 * data or as a full replacement. enqueue screens an incoming cv and, when upgradable, drops any
 * pending work and queues processInComingCv on the executor. doExecute holds a file lock while it
 * runs download, sign check, decrypt, gunzip, then patch or save. A failed diff attempt is retried
 * once as a full fetch. One shared UpgradeEntity carries urls, header values, step timings and the
 * failure kind through every stage, and each stage reports its start, success or failure.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.CdnTransportClient;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.ConfigManager;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.exception.RetryStrategy;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDateManager;
import com.valdanor.pinduoduo.arch.config.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
import com.valdanor.pinduoduo.arch.config.util.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.config.util.UngzipInterceptor;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.cdn.exception.CdnException;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;

/**
 * Process-wide singleton reached through get(); every field is set once in the constructor or
 * initializer and shared by all update runs.
 */
class MFetcher {

    /**
     * Prefixed only to a host returned by the config provider, which comes without a scheme.
     */
    private static final String SCHEME = "https://";
    /**
     * Default live host; it uses the path-style templates unless the AB switch below selects the
     * backup host.
     */
    private static final String LIVE_CDN_HOST = "https://config-cdn.example";
    private static final String LIVE_CDN_HOST_BACKUP = "https://config-backup.example";
    /**
     * Host used for every request when RemoteConfig reports the dev environment, regardless of
     * other settings.
     */
    private static final String HTJ_CDN_HOST = "https://config-test.example";
    /**
     * Path form for a diff: old cv, new cv, then a version segment that buildParamsOnPath always
     * fills with "1".
     */
    private static final String DIFF_URL_TEMPLATE = "/mobile-config-api/app_config/%s/%s/%s";
    private static final String FULL_URL_TEMPLATE = "/mobile-config-api/app_config/%s/%s";

    /**
     * Query-string forms used for the provider host and the backup host; sec_version is always
     * "1".
     */
    private static final String DIFF_URL_BACKUP_TEMPLATE = "/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s";
    private static final String FULL_URL_BACKUP_TEMPLATE = "/api/one/mobile_config/fulldose?cv=%s&sec_version=%s";

    private static final String TAG = "Apollo.MFetcher";

    /**
     * Holds the cv blacklist checked in isNewCvUpgradable and receives failed cvs from
     * processInComingCv.
     */
    private UpgradeFrozen frozen = new UpgradeFrozen();
    /**
     * Volatile so the double-checked read in get() never sees a partly built instance.
     */
    private static volatile MFetcher INSTANCE = null;
    private SmartExecutor smartExecutor;

    private CdnTransportClient cdnTransportClient;

    /**
     * Lock taken at the start of doExecute and released on each of its exit paths.
     */
    private FileLockHelper fileLockHelper ;

    /**
     * AB key read by buildUrl; when true and no provider host is set, the backup host and
     * query-style URLs are used.
     */
    private static final String AB_LIVE_CDN_SWITCH_TO_BACKUP = "ab_switch_config_cdn_host_0520";

    /**
     * Builds the executor, the lock on "config_update_lock_file" and a CDN client scoped to the
     * "config" scene using the application context; Foundation must be set up before the first
     * get().
     */
    private MFetcher() {
        smartExecutor = ThreadPoolManager.instance().newSmartExecutor(ThreadBiz.MangoFetcher);
        fileLockHelper = new FileLockHelper("config_update_lock_file");
        cdnTransportClient = new CdnTransportClient.Builder()
                .fetcherFactory(new ConfigDataFetcherFactory())
                .scene("config").context(Foundation.getInstance()
                        .getApplication()).build();
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check stops two threads that both saw null from building two instances.
     */
    public static MFetcher get() {
        if (INSTANCE == null) {
            synchronized (MFetcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MFetcher();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Checks run in order and the first decisive one wins: null or invalid cv, blacklisted cv, and
     * a cv equal to the local one all give false. A local cv that fails the relaxed validity check
     * (second argument true) gives true, since nothing usable exists to compare against. Otherwise
     * the answer is pNew.compare(pLocal).
     */
    private boolean isNewCvUpgradable(String newCv) {
        if (newCv == null) {
            return false;
        }
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }

        if (frozen.inBlacklist(newCv)) {
            Logger.i(TAG, "newCv is in blacklist");
            return false;
        }

        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        if (Objects.equals(localCv, newCv)) {
            Logger.d(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }

        // Reached with a valid, non-blacklisted newCv that differs from the local one, so an empty
        // or broken local version always leads to an upgrade.
        if (!CvParser.isValidCv(localCv, true)) {
            return true;
        }

        CvParser pLocal = new CvParser(localCv);
        CvParser pNew = new CvParser(newCv);

        boolean ret = pNew.compare(pLocal);
        return ret;
    }

    // 为了串行化处理多个MFetcher的全量检查请求
    // 都投放到smartExecutor里去执行
    synchronized void enqueue(final Pair<String, String> newCvWithPerceiveType, boolean isPreStatistic) {

        // Calls from any other process are dropped with only an error log: no status update and no
        // stat event.
        if (!MUtils.isMainProcess() && !MUtils.isTitanProcess()) {
            Logger.e(TAG, "not support to enqueue in non-Main process or non-longLink process");
            return;
        }

        String newCv = newCvWithPerceiveType.first;
        Logger.d(TAG, "[MFetcher] Try to enqueue IncomingCv: " + newCv);
        // Read only for logging and for the cv change event; the upgrade decision is made again
        // inside the task.
        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        if (!isNewCvUpgradable(newCv)) {
            Logger.d(TAG, "IncomingCv isn't upgradeable. newCv %s, localCv: %s", newCv, localCv);
            // Not upgradable counts as up to date, so both status holders are set true here with
            // no fetch.
            UpdateToDateManager.get().updateConfigStatus(true);
            UpdateToDate.getInstance("config").updateStatus(true);
            // The "not_update" stat event is sent only when the caller asked for pre-statistics.
            if (isPreStatistic) {
                Dispatcher.get().onConfigUpdateStatEvent("not_update", null);
            }
        } else {
            Logger.d(TAG, "Perceive new upgradable IncomingCv: " + newCv);
            CvParser cvLatest = new CvParser(newCv);
            CvParser cvLocal = new CvParser(localCv);
            // Listeners hear of the new cv at enqueue time, before any download, and the status is
            // set false until saveNewConfig sets it true again.
            Dispatcher.get().onCvvChangeEvent(cvLatest, cvLocal);
            UpdateToDateManager.get().updateConfigStatus(false);
            // 先清之前的任务，再把当前任务加进去
            smartExecutor.removeAllTasks();

            smartExecutor.execute("RemoteConfig#MFetcher", new Runnable() {

                @Override
                public void run() {
                    // 再检查一下当前的本地数据是否合法, 异步了就得加检查
                    processInComingCv(newCvWithPerceiveType);
                }
            });
        }
    }

    /**
     * Runs on the executor thread. Only FrozenUpgradeException from doExecute reaches
     * frozen.handleFailureCv; any throwable from doExecute sends an "update_failure" stat event
     * and is then swallowed. The outer catch covers exceptions thrown before doExecute (parsing,
     * frozen checks) and reports them with the multi-process flag.
     */
    private void processInComingCv(Pair<String, String> newCvWithPerceiveType) {
        try {
            String newCv = newCvWithPerceiveType.first;
            Logger.i(TAG, "processInComingCv, cv is " + newCv);
            if (!isNewCvUpgradable(newCv)) {
                Logger.d(TAG, "IncomingCv isn't upgradeable.");
                return;
            }
            Logger.i(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
            // frozenIfNeed runs before the fetch starts, and handleFailureCv after a failure, so
            // the frozen state of this cv is updated on both sides of the attempt.
            frozen.frozenIfNeed(newCv);
            // Start of the whole update on the monotonic clock; later stage offsets and the total
            // time in saveNewConfig are measured from it.
            long updateStartTime = SystemClock.elapsedRealtime();
            UpgradeEntity upgradeEntity = new UpgradeEntity(newCv, newCvWithPerceiveType.second, updateStartTime);

            try {
                // The wall-clock millis become the trace id, and the diff attempt and its full
                // fallback share it.
                doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));
            } catch (Throwable e) {
                if (e instanceof FrozenUpgradeException) {
                    FrozenUpgradeException fe = (FrozenUpgradeException) e;
                    frozen.handleFailureCv(newCv, fe);
                }
                Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_failure");
            }
        } catch (Exception e) {
            Logger.e(TAG, "Process FetcherTask fails. " + SafeCalls.stackTraceOf(e));
            Map<String, String> map = new HashMap<>();
            SafeCalls.put(map, "is_mutil_process_update_support", "true");
            MReporter.report(ErrorCode.ProcessFetcherTaskException.code, "Process FetcherTask fails. "  + SafeCalls.stackTraceOf(e), map);
        }

        Logger.i(TAG, "processInComingCv is finished");
    }

    /**
     * Called once with isDegrade false, and at most once more with isDegrade true after a diff
     * failure. In the nested call usingDiff is always false, so recursion stops at depth two. The
     * same UpgradeEntity is reused, so downgradeType and downgradePreTime from the failed diff
     * still hold when the full fetch reports its success.
     */
    private void doExecute(UpgradeEntity upgradeEntity, boolean isDegrade, String traceID) throws FrozenUpgradeException {
        //文件锁设置
        fileLockHelper.createProcessLock();

        final String eraseTagOnLocalCv = LocalConfigFile.get().getLocalVersion().cv;
        // Diff is chosen only on the first attempt and only when the local cv passes the relaxed
        // validity check; otherwise the full payload is fetched.
        final boolean usingDiff = !isDegrade && CvParser.isValidCv(eraseTagOnLocalCv, true);
        final String newCv = upgradeEntity.newCv;
        // Checked again under the lock because another run may have already saved this or a newer
        // cv while this one waited.
        if (!isNewCvUpgradable(newCv)) {
            fileLockHelper.releaseLock();
            Logger.i(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            Map<String, String> map = new HashMap<>();
            SafeCalls.put(map, "remoteCV", newCv);
            SafeCalls.put(map, "localCV", eraseTagOnLocalCv);
            MReporter.report(ErrorCode.UpdateExceptionError.code, "doExecute local is new cv", map);

            return;
        }
        ConfigReportUpdate.reportPerceive(upgradeEntity.perceiveType);
        Logger.i(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", eraseTagOnLocalCv, newCv, isDegrade, usingDiff);
        // buildUrl can still pick the full URL, when no local base file exists, even though
        // usingDiff stays true on the entity.
        String url = buildUrl(eraseTagOnLocalCv, newCv, usingDiff);
        upgradeEntity.set(eraseTagOnLocalCv, newCv, usingDiff, traceID, isDegrade, url);
        Logger.i(TAG, "[MFetcher] doExecute fetch from url: %s", url);

        try {
            Pair<Response, byte[]> cdnResponse = download(upgradeEntity);
            byte[] decryptedData = decrypt(cdnResponse, upgradeEntity);
            // decompress also patches or saves, so once it returns the new data is already in
            // memory and on disk.
            decompress(decryptedData, upgradeEntity);
            if (!ConfigManager.get().hasInitBackup()) {
                Logger.i(TAG, "doExecute complete init backup");
                ConfigManager.get().finishInitBackup();
            }
            // 这里上报了，就代表真正走到了更新事件
            ReportUtils.reportTitanConfigUpdate(eraseTagOnLocalCv, newCv);
        } catch (Exception e) {
            // Every stage wraps its errors in FrozenUpgradeException, so most failures arrive here
            // as one; only those carry upgrade-fail reports.
            boolean shouldNoMoreRetry = e instanceof FrozenUpgradeException;
            if (shouldNoMoreRetry) {
                upgradeEntity.isMutilProcessSupport = true;
                MReporter.reportUpgradeFail((FrozenUpgradeException) e, upgradeEntity);
            }

            // 差量更新过程中只要任何失败，则立即降级为全量更新
            if (usingDiff) {
                Logger.e(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + SafeCalls.stackTraceOf(e));
                doExecute(upgradeEntity, true, traceID);
            } else {
                Logger.e(TAG, "doExecute Full-Upgrade fails." + SafeCalls.stackTraceOf(e));
                // A full-fetch failure that is a FrozenUpgradeException is rethrown after the lock
                // is released; any other exception is only logged and execution goes on to the
                // normal release below.
                if (shouldNoMoreRetry) {
                    fileLockHelper.releaseLock();

                    throw (FrozenUpgradeException)e;
                }
            }
        }
        boolean isSuccess = fileLockHelper.releaseLock();
        Logger.i(TAG, "doExecuteNew isSuccess: " + isSuccess);
    }

    // 从网络获取到数据
    private Pair<Response, byte[]> download(UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        try {
            long downloadStartTime = SystemClock.elapsedRealtime();
            // Stored as the delay between update start and download start, e.g. update started at
            // 1000 ms and download at 1500 ms gives 500.
            upgradeEntity.startTime = downloadStartTime - upgradeEntity.updateStartTime;
            ConfigReportUpdate.reportDownloadStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade,
                    upgradeEntity.perceiveType,
                    upgradeEntity.startTime,
                    upgradeEntity.localCv,
                    upgradeEntity.newCv,
                    upgradeEntity.downloadUrl);

            Response response = cdnTransportClient.newCall(upgradeEntity.downloadUrl, null).execute();

            byte[] responseBody = response.body().bytes();
            Pair<Response, byte[]> pair = Pair.create(response, responseBody);
            // An empty body becomes an IOException, which the IOException branch below reports as
            // a download failure.
            if (responseBody == null || responseBody.length == 0) {
                throw new IOException("receive empty data");
            }
            upgradeEntity.downloadTime = SystemClock.elapsedRealtime() - downloadStartTime;
            ConfigReportUpdate.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade,
                    upgradeEntity.downloadTime,
                    upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType,
                    upgradeEntity.downloadUrl,
                    responseBody.length);

            long verifySignStrartTime = SystemClock.elapsedRealtime();
            ConfigReportUpdate.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType);
            // Verification runs on the raw body and response before decryption; a failed check is
            // expected to surface as FrozenUpgradeException with SignVerifyFailure.
            SignVerifyInterceptor.verify(pair);
            upgradeEntity.verifySignTime = SystemClock.elapsedRealtime() - verifySignStrartTime;
            ConfigReportUpdate.reportVerifySucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.verifySignTime, upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType);
            // Header values are recorded only after the signature check passes, for use by later
            // stages through the entity.
            upgradeEntity.set(response.header("x-cos-meta-config-m"), response.header("x-cos-meta-config-cvv"));

            return pair;
        } catch (CdnException ve) {
            String message = ve.getMessage();
            Logger.e(TAG, "download error: " + message + " error code: " + ve.getErrorCode());
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message,
                    upgradeEntity.perceiveType,
                    upgradeEntity.downloadUrl
            );
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        } catch (FrozenUpgradeException e) {
            String message = e.getMessage();
            if (ErrorCode.SignVerifyFailure.equals(e.errorCode)) {
                ConfigReportUpdate.reportVerifyFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message,
                        upgradeEntity.perceiveType);
                upgradeEntity.downgradeType = "downgrade_type_verify_sign_fail";
                upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            }
            throw e;
        } catch (IOException e) {
            String message = e.getMessage();
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message,
                    upgradeEntity.perceiveType,
                    upgradeEntity.downloadUrl
            );
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        } catch (Throwable t) {
            String stackMessage = SafeCalls.stackTraceOf(t);
            Logger.e(TAG, "download error: " + stackMessage);
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), stackMessage);
        }
    }

    /**
     * Passes the body, the entity and the "x-cos-meta-config-s" header to DecryptInterceptor. A
     * null result is the only failure signal checked here, and it throws DecryptFailure with no
     * retry strategy given.
     */
    private byte[] decrypt(Pair<Response, byte[]> responsePair, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        long decryptStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecryptStart(upgradeEntity.usingDiff,
                upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        byte[] result = DecryptInterceptor.decrypt(responsePair.second,
                upgradeEntity, responsePair.first.header("x-cos-meta-config-s"));
        if (result != null) {
            upgradeEntity.decryptTime = SystemClock.elapsedRealtime() - decryptStartTime;
            ConfigReportUpdate.reportDecryptSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decryptTime, upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType);
            return result;
        } else {
            Logger.e(TAG, "decrypt error.");
            ConfigReportUpdate.reportDecryptFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade,
                    upgradeEntity.localCv, upgradeEntity.newCv,
                    "decrypt error: result is null",
                    upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_decrypt_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DecryptFailure);
        }
    }

    /**
     * Any exception from decompression becomes DeCompressFailure with RetryStrategy.noMore(),
     * carrying the stack trace as its message. The entity argument is not used.
     */
    private byte[] unGzip(byte[] bytes, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        try {
            byte[] ungzipdata = UngzipInterceptor.unGzip(bytes);
            return ungzipdata;
        } catch (Exception e) {
            Logger.e(TAG, "unGzip error. "+ SafeCalls.stackTraceOf(e));
            FrozenUpgradeException fe = FrozenUpgradeException.create(ErrorCode.DeCompressFailure, RetryStrategy.noMore(), SafeCalls.stackTraceOf(e));
            throw fe;
        }
    }

    // 从网络获取的数据，抚平成可以存盘的数据
    private void decompress(byte[] bytes, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        long decompressStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecompressStart(upgradeEntity.usingDiff,
                upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        try {
            byte[] newConfigData = unGzip(bytes, upgradeEntity);
            upgradeEntity.decompressTime = SystemClock.elapsedRealtime() - decompressStartTime;
            ConfigReportUpdate.reportDecompressSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decompressTime,
                    upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType);
            if (upgradeEntity.usingDiff) {
                processDiff(newConfigData, upgradeEntity);
            } else {
                saveNewConfig(newConfigData, upgradeEntity);
            }
        } catch (Exception e) {
            if (e instanceof FrozenUpgradeException) {
                if (ErrorCode.DeCompressFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDecompressFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_decompress_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.PatchFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDiffFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_diff_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.Md5VerifyFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportMd5CheckFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                            e.getMessage(),
                            upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_md5_check_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                }
            }

            throw e;
        }
    }

    /**
     * Applies the decompressed diff to the local data loaded by loadData(true). An empty diff,
     * empty local data or any throwable from the patcher all end in a PatchFailure exception; only
     * a successful patch reaches saveNewConfig and returns early.
     */
    private void processDiff(byte[] diffData, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        long diffStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDiffStart(upgradeEntity.usingDiff,
                upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        byte[] oldData = LocalConfigFile.get().loadData(true);
        Logger.i(TAG, "start to process Diff");

        String errorMsg = null;
        if (diffData.length > 0) {
            if (oldData == null || oldData.length <= 0) {
                errorMsg = "Patch fails." + "local data is empty";
            } else {
                try {
                    //调用patch，生成新的存储文件
                    byte[] newDate = xmg.mobilebase.patch.PatchApplier.applyPatch(oldData, diffData);
                    upgradeEntity.diffTime = SystemClock.elapsedRealtime() - diffStartTime;
                    ConfigReportUpdate.reportDiffSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.diffTime, upgradeEntity.localCv, upgradeEntity.newCv,
                            upgradeEntity.perceiveType);
                    saveNewConfig(newDate, upgradeEntity);
                    return;
                } catch (Throwable e) {
                    errorMsg = "Patch fails." + e.getMessage();
                }
            }
        } else {
            errorMsg = "Patch fails." + "diff is empty";
        }
        Logger.e(TAG, errorMsg);
        FrozenUpgradeException ex = FrozenUpgradeException.create(ErrorCode.PatchFailure, errorMsg);
        throw ex;
    }

    /**
     * 保存到文件流程
     *
     * @param buffer
     * @throws FrozenUpgradeException
     */
    private void saveNewConfig(byte[] buffer, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {

        Logger.i(TAG, "start to save newConfigData to local");
        // verify md5StartTime
        long md5StartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        if (!Util.md5(buffer, upgradeEntity.fullMd5)) {
            Logger.e(TAG, "newConfigData md5 verify Fail");
            throw FrozenUpgradeException.create(ErrorCode.Md5VerifyFailure, "newConfigData md5 verify Fail");
        }
        long md5CheckTime = SystemClock.elapsedRealtime() - md5StartTime;
        ConfigReportUpdate.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, md5CheckTime, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        long start = SystemClock.elapsedRealtime();
        Map<String, String> diff = null;
        ConfigReportUpdate.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv,
                upgradeEntity.perceiveType);
        ConfigInMemoryProvider.get().setCacheUpdateStatus(true);
        // replace returns the changed entries; their keys are handed to config change listeners
        // after the disk write succeeds.
        diff = ConfigInMemoryProvider.get().replace(buffer);
        Set<String> changes = diff.keySet();
        MUtils.printLargeLog(TAG, diff, upgradeEntity.newCv);
        try {
            // 存盘操作
            LocalConfigFile.get().saveData(buffer, false, upgradeEntity.newCv, upgradeEntity.newCvv);
            // The "config_has_full_update" flag is set once, on the first successful full
            // (non-diff) save, and never cleared here.
            if (!upgradeEntity.usingDiff && !AppStatusHelper.getUpdateInitStatus("config_has_full_update")) {
                AppStatusHelper.updateInitStatus("config_has_full_update", true);
                Logger.i(TAG, "saveNewConfig first full update config");
            }
            long saveEndTime = SystemClock.elapsedRealtime();
            long saveTime = saveEndTime - start;
            // Measured from processInComingCv's start, e.g. start at 1000 ms and save end at 4200
            // ms gives a total of 3200.
            long totalTime = saveEndTime - upgradeEntity.updateStartTime;
            ConfigReportUpdate.reportSaveSucc(upgradeEntity.downloadTime, upgradeEntity.verifySignTime, upgradeEntity.decryptTime,
                    upgradeEntity.decompressTime, upgradeEntity.diffTime,
                    md5CheckTime, saveTime, upgradeEntity.usingDiff, upgradeEntity.isDegrade, totalTime, upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.downgradeType, upgradeEntity.downgradePreTime,
                    upgradeEntity.perceiveType);

            ConfigInitializer.getInstance().put("updateConfigTime", String.valueOf(System.currentTimeMillis()));

            // Version and change events go out only after the file write, so listeners never see a
            // cv that failed to persist.
            if (changes != null) {
                Dispatcher.get().onConfigVerChange(upgradeEntity.newCv);
                Dispatcher.get().onConfigChange(changes);
            }
            // 内存已经全部更新完成，此处需要更新到最终的状态
            UpdateToDateManager.get().updateConfigStatus(true);
            // config update status
            UpdateToDate.getInstance("config").updateStatus(true);
            Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_success");
        } catch (Throwable e) {
            Logger.e(TAG, "Fail to save to localFile." + SafeCalls.stackTraceOf(e));
            ConfigReportUpdate.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, SafeCalls.stackTraceOf(e), upgradeEntity.localCv, upgradeEntity.newCv,
                    upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_save_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.SaveToLocalFailure, RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), SafeCalls.stackTraceOf(e));
        }
    }

    /**
     * Selection order: the dev environment uses its own host with path-style URLs and the caller's
     * diff flag unchanged. Otherwise diff is kept only when a local base file exists. A non-empty
     * provider host gets the https scheme and query-style URLs. Failing that, the AB switch picks
     * the backup host with query style or the live host with path style.
     */
    private String buildUrl(String localCv, String newCv, boolean usingDiff) {
        if (RemoteConfig.instance().isHtjDevEnv()) {
            return buildParamsOnPath(HTJ_CDN_HOST, localCv, newCv, usingDiff);
        }
        // 差量更新需要本地存在底包文件
        if (usingDiff) {
            usingDiff = LocalConfigFile.get().hasDataBottomFile();
        }

        String host = RemoteConfig.getRcProvider().getHost().configCdnHost();
        if (!TextUtils.isEmpty(host)) {
            return buildParamsOnQuery(SCHEME + host, localCv, newCv, usingDiff);
        }

        // 双保险，如果以上都不生效，将使用兜底路径
        if (RemoteConfig.getInstance().getBooleanOrDefault(AB_LIVE_CDN_SWITCH_TO_BACKUP, false)) {
            return buildParamsOnQuery(LIVE_CDN_HOST_BACKUP, localCv, newCv, usingDiff);
        } else {
            return buildParamsOnPath(LIVE_CDN_HOST, localCv, newCv, usingDiff);
        }
    }

    // diff网络请求路径: /mobile-config-api/app_config/oldcv/newcv/1
    // fulldose网络请求路径: /mobile-config-api/app_config/newcv/1
    private String buildParamsOnPath(final String host, String localCv, String newCv, boolean usingDiff) {
        // Example: localCv "a", newCv "b", diff on gives host +
        // "/mobile-config-api/app_config/a/b/1", and diff off gives host +
        // "/mobile-config-api/app_config/b/1".
        if (usingDiff) {
            return host + SafeCalls.formatSafely(DIFF_URL_TEMPLATE, localCv, newCv, "1");
        } else {
            return host + SafeCalls.formatSafely(FULL_URL_TEMPLATE, newCv, "1");
        }
    }

    /**
     * Same choice as buildParamsOnPath but with cvs in the query string; the full form drops
     * localCv, e.g. newCv "b" gives host + "/api/one/mobile_config/fulldose?cv=b&sec_version=1".
     */
    private String buildParamsOnQuery(final String host, String localCv, String newCv, boolean usingDiff){
        if (usingDiff) {
            return host + SafeCalls.formatSafely(DIFF_URL_BACKUP_TEMPLATE, localCv, newCv, "1");
        } else {
            return host + SafeCalls.formatSafely(FULL_URL_BACKUP_TEMPLATE, newCv, "1");
        }
    }
}
