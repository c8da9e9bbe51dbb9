/*
 * Checks whether an incoming config version is newer than the stored one, then downloads,
 * verifies, decrypts, ungzips, applies and saves it on a background task. enqueue is the entry
 * point: it filters by process and version, emits status events and hands the pair (version,
 * second value) to smartExecutor, which runs processInComingCv, then doExecute, and then the
 * download, decrypt and decompress stages in that order. Each stage records timings and the
 * downgrade reason on one shared UpgradeEntity and reports start, success or fail. A diff failure
 * retries once as a full download. fileLockHelper guards the update across processes, and frozen
 * tracks versions that failed.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.a_2;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.Initializer;
import com.valdanor.pinduoduo.arch.config.internal.Util;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigReportUpdate;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.FileLockHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDateManager;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.MangoManager;
import com.valdanor.pinduoduo.arch.config.mango.bean.UpgradeEntity;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.exception.RetryStrategy;
import com.valdanor.pinduoduo.arch.config.mango.provider.ConfigInMemoryProvider;
import com.valdanor.pinduoduo.arch.config.mango.storage.LocalConfigFile;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.config.mango.util.DecryptInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.config.mango.util.UngzipInterceptor;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.f.b.b;
import com.valdanor.pinduoduo.threadpool.q;
import com.valdanor.pinduoduo.threadpool.r;
import com.valdanor.pinduoduo.threadpool.s;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.ai;

/**
 * mango相关
 * 1. 监听新cvv
 * 2. 下载并应用cvv
 */
class MFetcher {
    /**
     * Lazily created singleton; volatile so the double-checked locking in get() publishes a fully
     * constructed instance.
     */
    private static volatile MFetcher INSTANCE = null;
    private static final String TAG = "RemoteConfig.MFetcher";
    /**
     * The lock is keyed by a fixed file name, so every process creating a FileLockHelper with this
     * name contends for the same update lock in doExecute.
     */
    private FileLockHelper fileLockHelper;
    /**
     * Holds the blacklist consulted by isNewCvUpgradable and receives failed versions through
     * frozenIfNeed and handleFailureCv.
     */
    private UpgradeFrozen frozen = new UpgradeFrozen();
    /**
     * Created once per instance and reused by download() for every fetch.
     */
    private a_2 cdnTransportClient = new a_2.a_3().a(new ConfigDataFetcherFactory()).a("config").a(Foundation.instance().app()).a();
    private q smartExecutor = s.c().d(r.MangoFetcher);

    /**
     * Double-checked locking: the synchronized block is entered only while INSTANCE is still null,
     * and the second check stops two racing threads from each creating an instance.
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
     * Private so that get() is the only way to obtain an instance.
     */
    private MFetcher() {
        this.fileLockHelper = new FileLockHelper("config_update_lock_file");
    }

    /**
     * Decides upgradability in order: null, malformed, blacklisted or equal to the local version
     * all return false. An invalid local version returns true. Otherwise CvParser.compare decides.
     * Example: newCv equal to localCv character for character returns false before any parsing
     * comparison.
     */
    private boolean isNewCvUpgradable(String newCv) {
        if (newCv == null) {
            return false;
        }
        if (!CvParser.isValidCv(newCv)) {
            return false;
        }
        if (this.frozen.inBlacklist(newCv)) {
            b_2.c(TAG, "newCv is in blacklist");
            return false;
        }
        // Read fresh on every call because the stored version changes once a save succeeds, and
        // this method is called again at each later stage.
        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        if (Objects.equals(localCv, newCv)) {
            b_2.b(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }
        // The lenient check (second argument true) is applied to the local version. When it fails
        // there is no usable baseline, so any valid newCv is accepted.
        if (!CvParser.isValidCv(localCv, true)) {
            return true;
        }
        return new CvParser(newCv).compare(new CvParser(localCv));
    }

    /**
     * Synchronized so concurrent pushes pass the upgradability check and reach the executor one at
     * a time. reportNotUpdate only controls whether a rejected version emits the "not_update" stat
     * event.
     */
    synchronized void enqueue(final Pair<String, String> pair, boolean reportNotUpdate) {
        // Only the main process and the Titan process may start an update; any other process
        // returns without touching status.
        if (!MUtils.isMainProcess() && !MUtils.isTitanProcess()) {
            b_2.e(TAG, "not support to enqueue in non-Main process or non-longLink process");
            return;
        }
        String newCv = (String) pair.first;
        b_2.b(TAG, "[MFetcher] Try to enqueue IncomingCv: " + newCv);
        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        // A rejected version still marks config status as up to date in both trackers, so waiters
        // on "config" are released even though nothing is fetched.
        if (!isNewCvUpgradable(newCv)) {
            b_2.b(TAG, "IncomingCv isn't upgradeable. newCv %s, localCv: %s", newCv, localCv);
            UpdateToDateManager.get().updateConfigStatus(true);
            UpdateToDate.get("config").updateStatus(true);
            if (reportNotUpdate) {
                Dispatcher.get().onConfigUpdateStatEvent("not_update", null);
            }
            return;
        }
        b_2.b(TAG, "Perceive new upgradable IncomingCv: " + newCv);
        // Listeners are told about the version change and status is set to not up to date before
        // the download is even queued. Status returns to true only in saveNewConfig.
        Dispatcher.get().onCvvChangeEvent(new CvParser(newCv), new CvParser(localCv));
        UpdateToDateManager.get().updateConfigStatus(false);
        this.smartExecutor.a();
        // The actual work runs off the caller's thread; pair is captured final so the task sees
        // the same version and second value.
        this.smartExecutor.a("RemoteConfig#MangoFetcher", new Runnable() {
            @Override
            public void run() {
                MFetcher.this.processInComingCv(pair);
            }
        });
    }

    /**
     * Background body for one enqueued version. It re-checks upgradability because another task or
     * process may have applied a version between enqueue and now.
     */
    private void processInComingCv(Pair<String, String> pair) {
        try {
            String newCv = (String) pair.first;
            b_2.c(TAG, "processInComingCv, cv is " + newCv);
            if (isNewCvUpgradable(newCv)) {
                b_2.c(TAG, "[MFetcher Executor] Retrieve a newCv." + newCv);
                // The version is registered with frozen before doExecute, so the later
                // handleFailureCv call refers to a version frozen already knows.
                this.frozen.frozenIfNeed(newCv);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // elapsedRealtime is used rather than wall time so stage durations measured
                // against this entity are unaffected by clock changes.
                UpgradeEntity upgradeEntity = new UpgradeEntity(newCv, (String) pair.second, elapsedRealtime);
                try {
                    doExecute(upgradeEntity, false, String.valueOf(System.currentTimeMillis()));
                } catch (Throwable throwable) {
                    if (throwable instanceof FrozenUpgradeException) {
                        this.frozen.handleFailureCv(newCv, (FrozenUpgradeException) throwable);
                    }
                    Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_failure");
                }
            } else {
                b_2.b(TAG, "IncomingCv isn't upgradeable.");
            }
        } catch (Exception ex) {
            b_2.e(TAG, "Process FetcherTask fails. " + SafeCalls.getStackTraceString(ex));
            HashMap hashMap = new HashMap();
            SafeCalls.put((Map) hashMap, "is_mutil_process_update_support", (Object) "true");
            MReporter.report(ErrorCode.ProcessFetcherTaskException.code, "Process FetcherTask fails. " + SafeCalls.getStackTraceString(ex), hashMap);
        }
        b_2.c(TAG, "processInComingCv is finished");
    }

    /**
     * Runs at most twice for one entity: a failed diff attempt calls itself with downgradeToFull
     * true, which forces useDiff false, so the nested call cannot recurse again. updateTime is
     * passed through unchanged so both attempts report the same start stamp.
     */
    private void doExecute(UpgradeEntity upgradeEntity, boolean downgradeToFull, String updateTime) throws FrozenUpgradeException {
        boolean useDiff;
        // The lock is taken before re-reading the local version, so the check below sees any
        // version another process saved while holding the lock.
        this.fileLockHelper.createProcessLock();
        String localCv = LocalConfigFile.get().getLocalVersion().cv;
        // Example: a first attempt with a valid local version chooses diff; the retry after a diff
        // failure, or any attempt with an invalid local version, chooses full.
        if (!downgradeToFull && CvParser.isValidCv(localCv, true)) {
            useDiff = true;
        } else {
            useDiff = false;
        }
        String newCv = upgradeEntity.newCv;
        // Checked again under the lock. Another process may have saved this or a newer version,
        // and the lock is released before returning because no download follows.
        if (!isNewCvUpgradable(newCv)) {
            this.fileLockHelper.releaseLock();
            b_2.c(TAG, "[MFetcher Executor] doExecute won't upgrade due to newCv %s isn't upgradeable.", newCv);
            HashMap hashMap = new HashMap();
            SafeCalls.put((Map) hashMap, "remoteCV", (Object) newCv);
            SafeCalls.put((Map) hashMap, "localCV", (Object) localCv);
            MReporter.report(ErrorCode.UpdateExceptionError.code, "doExecute local is new cv", hashMap);
            return;
        }
        ConfigReportUpdate.reportPerceive(upgradeEntity.perceiveType);
        b_2.c(TAG, "[MFetcher Executor] doExecute. localCv: %s, newCv: %s, downgradeToFull: %s, useDiff: %s", localCv, newCv, Boolean.valueOf(downgradeToFull), Boolean.valueOf(useDiff));
        // Outside the dev environment, diff is allowed only if the local base data file exists.
        // Without it the patch would have nothing to apply to, so the attempt goes straight to
        // full.
        if (useDiff && !RemoteConfig.instance().isHtjDevEnv()) {
            useDiff = LocalConfigFile.get().hasDataBottomFile();
        }
        // The URL and all stage parameters are stored on the entity, so every later report and
        // stage reads the same diff flag and version pair.
        String buildUrl = buildUrl(localCv, newCv, useDiff);
        upgradeEntity.set(localCv, newCv, useDiff, updateTime, downgradeToFull, buildUrl);
        b_2.c(TAG, "[MFetcher] doExecute fetch from url: %s", buildUrl);
        // The stage order matters: download verifies the signature, decrypt needs the raw bytes
        // and their metadata, and decompress then patches or saves. A failure in any stage skips
        // the rest.
        try {
            Pair<ai, byte[]> download = download(upgradeEntity);
            decompress(decrypt(download, upgradeEntity), upgradeEntity);
            if (!MangoManager.get().hasInitPreset()) {
                b_2.c(TAG, "doExecute complete init preset");
                MangoManager.get().finishInitPreset();
            }
            ReportUtils.reportTitanConfigUpdate(localCv, newCv);
        } catch (Exception ex) {
            boolean isFrozenException = ex instanceof FrozenUpgradeException;
            if (isFrozenException) {
                upgradeEntity.isMutilProcessSupport = true;
                MReporter.reportUpgradeFail((FrozenUpgradeException) ex, upgradeEntity);
            }
            // A failed diff attempt of any kind falls back to a full download. If the nested call
            // throws FrozenUpgradeException, it propagates out of this catch and this call does
            // not reach the final release.
            if (useDiff) {
                b_2.e(TAG, "doExecute Diff-Upgrade fails, downgrade to Full-Upgrade." + SafeCalls.getStackTraceString(ex));
                doExecute(upgradeEntity, true, updateTime);
            } else {
                b_2.e(TAG, "doExecute Full-Upgrade fails." + SafeCalls.getStackTraceString(ex));
                // On the full path only FrozenUpgradeException is rethrown, after releasing the
                // lock, so processInComingCv can pass it to frozen. Other exceptions are logged
                // and execution continues to the normal release.
                if (isFrozenException) {
                    this.fileLockHelper.releaseLock();
                    throw ((FrozenUpgradeException) ex);
                }
            }
        }
        // Reached after success and after handled failures; the release result is written into the
        // log line.
        b_2.c(TAG, "doExecuteNew isSuccess: " + this.fileLockHelper.releaseLock());
    }

    private static final String HTJ_CDN_HOST = "https://test-cdn.example";
    private static final String LIVE_CDN_HOST = "https://live-cdn.example";
    private static final String LIVE_CDN_HOST_BACKUP = "https://backup-cdn.example";
    private static final String SCHEME = "https://";
    private static final String AB_LIVE_CDN_SWITCH_TO_BACKUP = "ab_switch_config_cdn_host_0520";
    private static final String DIFF_URL_BACKUP_TEMPLATE = "/api/one/mobile_config/diff?old_cv=%s&new_cv=%s&sec_version=%s";
    private static final String FULL_URL_BACKUP_TEMPLATE = "/api/one/mobile_config/fulldose?cv=%s&sec_version=%s";
    private static final String DIFF_URL_TEMPLATE = "/mobile-config-api/app_config/%s/%s/%s";
    private static final String FULL_URL_TEMPLATE = "/mobile-config-api/app_config/%s/%s";

    /**
     * Host selection order: the dev environment host, then a non-empty configured CDN host, then
     * the backup host when the switch is on, and otherwise the live host. The configured and
     * backup hosts use query-style parameters; the dev and live hosts use path-style parameters.
     */
    private String buildUrl(String localCv, String newCv, boolean useDiff) {
        if (RemoteConfig.instance().isHtjDevEnv()) {
            return buildParamsOnPath(HTJ_CDN_HOST, localCv, newCv, useDiff);
        }
        // Repeats the base-file check for non-dev builds, so the URL never asks for a diff when no
        // base data exists locally. The dev branch above returns before this check.
        if (useDiff) {
            useDiff = LocalConfigFile.get().hasDataBottomFile();
        }
        // The configured host has no scheme, so SCHEME is prefixed before building the query form.
        String configCdnHost = RemoteConfig.getRcProvider().getHost().configCdnHost();
        if (!TextUtils.isEmpty(configCdnHost)) {
            return buildParamsOnQuery(SCHEME + configCdnHost, localCv, newCv, useDiff);
        }
        // The default value false means the backup host is used only when the switch explicitly
        // reports true.
        if (RemoteConfig.instance().isFlowControl(AB_LIVE_CDN_SWITCH_TO_BACKUP, false)) {
            return buildParamsOnQuery(LIVE_CDN_HOST_BACKUP, localCv, newCv, useDiff);
        }
        // Fallback when no configured host exists and the backup switch is off.
        return buildParamsOnPath(LIVE_CDN_HOST, localCv, newCv, useDiff);
    }

    /**
     * Path form, with "1" as the last segment. Example: localCv L and newCv N give host +
     * "/mobile-config-api/app_config/L/N/1" for diff, and host +
     * "/mobile-config-api/app_config/N/1" for full, where the old version is dropped.
     */
    private String buildParamsOnPath(String host, String localCv, String newCv, boolean useDiff) {
        if (useDiff) {
            return host + SafeCalls.formatSafely(DIFF_URL_TEMPLATE, localCv, newCv, "1");
        }
        return host + SafeCalls.formatSafely(FULL_URL_TEMPLATE, newCv, "1");
    }

    /**
     * Query form with sec_version fixed at 1. Example: L and N give host +
     * "/api/one/mobile_config/diff?old_cv=L&new_cv=N&sec_version=1", or for full
     * "/api/one/mobile_config/fulldose?cv=N&sec_version=1".
     */
    private String buildParamsOnQuery(String host, String localCv, String newCv, boolean useDiff) {
        if (useDiff) {
            return host + SafeCalls.formatSafely(DIFF_URL_BACKUP_TEMPLATE, localCv, newCv, "1");
        }
        return host + SafeCalls.formatSafely(FULL_URL_BACKUP_TEMPLATE, newCv, "1");
    }

    /**
     * Fetches the bytes and verifies their signature before anything else reads them. Every
     * failure leaves as FrozenUpgradeException: transport and I/O errors become DownloadFailure
     * with a SLEEP retry strategy, and exceptions already of that type pass through.
     */
    private Pair<ai, byte[]> download(UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // startTime is the delay from the entity's updateStartTime to the start of the
            // download, not a clock timestamp.
            upgradeEntity.startTime = elapsedRealtime - upgradeEntity.updateStartTime;
            ConfigReportUpdate.reportDownloadStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.perceiveType, upgradeEntity.startTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downloadUrl);
            ai response = this.cdnTransportClient.a(upgradeEntity.downloadUrl, null).a();
            byte[] bytes = response.g().bytes();
            Pair<ai, byte[]> create = Pair.create(response, bytes);
            // The pair is built before this check, but an empty or null body throws IOException.
            // That lands in the IOException catch below and is reported as a download failure.
            if (bytes == null || bytes.length == 0) {
                throw new IOException("receive empty data");
            }
            upgradeEntity.downloadTime = SystemClock.elapsedRealtime() - elapsedRealtime;
            ConfigReportUpdate.reportDownloadSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.downloadTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType, upgradeEntity.downloadUrl, bytes.length);
            long elapsedRealtime2 = SystemClock.elapsedRealtime();
            ConfigReportUpdate.reportVerifyStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            // Verification sees both the response and the body. A signature failure throws
            // FrozenUpgradeException, which the dedicated catch below tags with the verify-fail
            // downgrade type.
            SignVerifyInterceptor.verify(create);
            upgradeEntity.verifySignTime = SystemClock.elapsedRealtime() - elapsedRealtime2;
            ConfigReportUpdate.reportVerifySucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.verifySignTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            // These two values are taken from the response only after the signature passes, so
            // unverified content never updates the entity.
            upgradeEntity.set(response.a("x-cos-meta-config-m"), response.a("x-cos-meta-config-cvv"));
            return create;
        } catch (b e) {
            String message = e.getMessage();
            b_2.e(TAG, "download error: " + message + " error code: " + e.a());
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message, upgradeEntity.perceiveType, upgradeEntity.downloadUrl);
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message);
        } catch (FrozenUpgradeException e2) {
            String message2 = e2.getMessage();
            if (ErrorCode.SignVerifyFailure.equals(e2.errorCode)) {
                ConfigReportUpdate.reportVerifyFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message2, upgradeEntity.perceiveType);
                upgradeEntity.downgradeType = "downgrade_type_verify_sign_fail";
                upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            }
            throw e2;
        } catch (IOException e3) {
            String message3 = e3.getMessage();
            ConfigReportUpdate.reportDownloadFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, message3, upgradeEntity.perceiveType, upgradeEntity.downloadUrl);
            upgradeEntity.downgradeType = "downgrade_type_download_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), message3);
        } catch (Throwable throwable) {
            String stackTrace = SafeCalls.getStackTraceString(throwable);
            b_2.e(TAG, "download error: " + stackTrace);
            throw FrozenUpgradeException.create(ErrorCode.DownloadFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), stackTrace);
        }
    }

    /**
     * Decrypts the body using the value looked up under "x-cos-meta-config-s" on the first element
     * of the pair. A null result, not an exception, signals failure here.
     */
    private byte[] decrypt(Pair<ai, byte[]> pair, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecryptStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        byte[] decrypt = DecryptInterceptor.decrypt((byte[]) pair.second, upgradeEntity, ((ai) pair.first).a("x-cos-meta-config-s"));
        // A null result becomes DecryptFailure with the decrypt-fail downgrade type, which in
        // doExecute triggers the full retry when the attempt was a diff.
        if (decrypt == null) {
            b_2.e(TAG, "decrypt error.");
            ConfigReportUpdate.reportDecryptFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, "decrypt error: result is null", upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_decrypt_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.DecryptFailure);
        }
        upgradeEntity.decryptTime = SystemClock.elapsedRealtime() - elapsedRealtime;
        ConfigReportUpdate.reportDecryptSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decryptTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        return decrypt;
    }

    /**
     * Any exception from ungzipping becomes DeCompressFailure with RetryStrategy.noMore(), which
     * is the code decompress checks to set the decompress-fail downgrade type.
     */
    private byte[] unGzip(byte[] data, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        try {
            return UngzipInterceptor.unGzip(data);
        } catch (Exception ex) {
            b_2.e(TAG, "unGzip error. " + SafeCalls.getStackTraceString(ex));
            throw FrozenUpgradeException.create(ErrorCode.DeCompressFailure, RetryStrategy.noMore(), SafeCalls.getStackTraceString(ex));
        }
    }

    /**
     * Ungzips and then routes the data to patching or to direct saving. The catch maps the three
     * FrozenUpgradeException codes that can arise below to their downgrade types, and every
     * exception is rethrown, so doExecute still sees the failure.
     */
    private void decompress(byte[] data, UpgradeEntity upgradeEntity) throws Exception {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDecompressStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        try {
            byte[] unGzip = unGzip(data, upgradeEntity);
            upgradeEntity.decompressTime = SystemClock.elapsedRealtime() - elapsedRealtime;
            ConfigReportUpdate.reportDecompressSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.decompressTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            // Diff data must be patched onto the local base first; full data is already the
            // complete config and goes straight to saving.
            if (upgradeEntity.usingDiff) {
                processDiff(unGzip, upgradeEntity);
            } else {
                saveNewConfig(unGzip, upgradeEntity);
            }
        } catch (Exception e) {
            if (e instanceof FrozenUpgradeException) {
                if (ErrorCode.DeCompressFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDecompressFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_decompress_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.PatchFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportDiffFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_diff_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                } else if (ErrorCode.Md5VerifyFailure.equals(((FrozenUpgradeException) e).errorCode)) {
                    ConfigReportUpdate.reportMd5CheckFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, e.getMessage(), upgradeEntity.perceiveType);
                    upgradeEntity.downgradeType = "downgrade_type_md5_check_fail";
                    upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
                }
            }
            throw e;
        }
    }

    /**
     * Produces the full config from the local base plus the diff. Each failure path sets
     * errorMessage, and all end in one PatchFailure throw, which makes doExecute retry with a full
     * download.
     */
    private void processDiff(byte[] diffData, UpgradeEntity upgradeEntity) throws Exception {
        String errorMessage;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportDiffStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        // Loads the stored base data; null or empty base data is treated as a patch failure, not
        // as an empty config.
        byte[] loadData = LocalConfigFile.get().loadData(true);
        b_2.c(TAG, "start to process Diff");
        // Example: a zero-length diff fails with "diff is empty" before the base data is examined.
        if (diffData.length > 0) {
            if (loadData != null && loadData.length > 0) {
                try {
                    // Any Throwable from this call is caught, so its message becomes part of the
                    // PatchFailure text. Its result is passed to saveNewConfig as the full config.
                    byte[] patched = com.valdanor.b.a.a_2.a(loadData, diffData);
                    upgradeEntity.diffTime = SystemClock.elapsedRealtime() - elapsedRealtime;
                    ConfigReportUpdate.reportDiffSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.diffTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
                    saveNewConfig(patched, upgradeEntity);
                    return;
                } catch (Throwable throwable) {
                    errorMessage = "Patch fails." + throwable.getMessage();
                }
            } else {
                errorMessage = "Patch fails.local data is empty";
            }
        } else {
            errorMessage = "Patch fails.diff is empty";
        }
        b_2.e(TAG, errorMessage);
        throw FrozenUpgradeException.create(ErrorCode.PatchFailure, errorMessage);
    }

    /**
     * Both the full and the patched paths end here, so the md5 check against fullMd5 guards every
     * save. Memory is replaced first and the file second; listeners and status trackers are
     * notified only after the file save succeeds.
     */
    private void saveNewConfig(byte[] configData, UpgradeEntity upgradeEntity) throws FrozenUpgradeException {
        b_2.c(TAG, "start to save newConfigData to local");
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportMd5CheckStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        // A mismatch throws Md5VerifyFailure before memory or disk is touched, and decompress maps
        // it to the md5-fail downgrade type.
        if (!Util.md5(configData, upgradeEntity.fullMd5)) {
            b_2.e(TAG, "newConfigData md5 verify Fail");
            throw FrozenUpgradeException.create(ErrorCode.Md5VerifyFailure, "newConfigData md5 verify Fail");
        }
        long md5CheckTime = SystemClock.elapsedRealtime() - elapsedRealtime;
        ConfigReportUpdate.reportMd5CheckSucc(upgradeEntity.usingDiff, upgradeEntity.isDegrade, md5CheckTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        long saveStartTime = SystemClock.elapsedRealtime();
        ConfigReportUpdate.reportSaveStart(upgradeEntity.usingDiff, upgradeEntity.isDegrade, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
        // The cache update flag and the in-memory replace run before the try block, so they happen
        // even if the file save below fails.
        ConfigInMemoryProvider.get().setCacheUpdateStatus(true);
        Map<String, String> replace = ConfigInMemoryProvider.get().replace(configData);
        Set<String> keySet = replace.keySet();
        MUtils.printLargeLog(TAG, replace, upgradeEntity.newCv);
        try {
            // Saves the data with the new version and newCvv, so the next isNewCvUpgradable call
            // compares against this version.
            LocalConfigFile.get().saveData(configData, false, upgradeEntity.newCv, upgradeEntity.newCvv);
            // The "config_has_full_update" status is set only on the first successful full
            // (non-diff) save; later saves leave it unchanged.
            if (!upgradeEntity.usingDiff && !AppStatusHelper.getUpdateInitStatus("config_has_full_update")) {
                AppStatusHelper.updateInitStatus("config_has_full_update", true);
                b_2.c(TAG, "saveNewConfig first full update config");
            }
            long saveEndTime = SystemClock.elapsedRealtime();
            // The total duration passed here is measured from the entity's updateStartTime. The
            // downgradeType and downgradePreTime from a failed diff attempt are also included when
            // this save came from the full retry.
            ConfigReportUpdate.reportSaveSucc(upgradeEntity.downloadTime, upgradeEntity.verifySignTime, upgradeEntity.decryptTime, upgradeEntity.decompressTime, upgradeEntity.diffTime, md5CheckTime, saveEndTime - saveStartTime, upgradeEntity.usingDiff, upgradeEntity.isDegrade, saveEndTime - upgradeEntity.updateStartTime, upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.downgradeType, upgradeEntity.downgradePreTime, upgradeEntity.perceiveType);
            Initializer.getMangoKv().put("updateConfigTime", String.valueOf(System.currentTimeMillis()));
            // Change events are sent only when replace returned a key set; the version-change
            // event goes first, followed by the changed keys.
            if (keySet != null) {
                Dispatcher.get().onConfigVerChange(upgradeEntity.newCv);
                Dispatcher.get().onConfigChange(keySet);
            }
            // Clears the "not up to date" state set in enqueue and reports success.
            UpdateToDateManager.get().updateConfigStatus(true);
            UpdateToDate.get("config").updateStatus(true);
            Dispatcher.get().onConfigUpdateStatEvent("require_update", "update_success");
        } catch (Throwable throwable) {
            b_2.e(TAG, "Fail to save to localFile." + SafeCalls.getStackTraceString(throwable));
            ConfigReportUpdate.reportSaveFail(upgradeEntity.usingDiff, upgradeEntity.isDegrade, SafeCalls.getStackTraceString(throwable), upgradeEntity.localCv, upgradeEntity.newCv, upgradeEntity.perceiveType);
            upgradeEntity.downgradeType = "downgrade_type_save_fail";
            upgradeEntity.downgradePreTime = SystemClock.elapsedRealtime();
            throw FrozenUpgradeException.create(ErrorCode.SaveToLocalFailure, RetryStrategy.create(RetryStrategy.StrategyCode.SLEEP), SafeCalls.getStackTraceString(throwable));
        }
    }
}
