/*
 * Keeps track of iris download callers. Live DownloadCaller objects sit in a static map keyed by
 * iris id. New callers are built from requests or from stored IrisInfo records, and removal also
 * drops the record and, when nothing else uses it, the cache file. The constructor installs a
 * global OkDownload instance with iris's dispatcher and connection factory, schedules a cache
 * cleanup and loads the ETag-check host blacklist from configuration. Environment queries
 * (context, network, user agent, DNS, HTTP client, config) go to a lazily created
 * DownloadEnvironment, each with a fixed fallback when none exists. Removal and caller-info
 * lookups run on the shared iris handler while the calling thread waits up to five seconds on a
 * latch.
 */
package com.valdanor.basiccomponent.iris;

import com.valdanor.basiccomponent.iris.dispatcher.DownloadDispatcher;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.basiccomponent.iris.download.DownloadCaller;
import com.valdanor.basiccomponent.iris.connection.ConnectionFactory;
import com.valdanor.basiccomponent.iris.env.DnsResolver2;
import com.valdanor.basiccomponent.iris.listener.ListenerBinder;
import com.valdanor.basiccomponent.iris.env.DownloadEnvironment;
import com.valdanor.basiccomponent.iris.storage.IrisInfo;
import com.valdanor.basiccomponent.iris.storage.IrisInfoStore;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.CallerManager;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.HttpUrl;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import com.liulishuo.okdownload.core.Util;

public class DownloadManager implements CallerManager<DownloadRequest, DownloadResponse> {
    private static final String TAG = "Iris.DownloadManager";
    /**
     * Live callers keyed by iris id, shared by all static and instance methods. It is scanned in
     * full to find callers that share an OkDownload task or a cache filename, so those checks grow
     * with its size.
     */
    private static final ConcurrentHashMap<String, DownloadCaller> callers = new ConcurrentHashMap<>();

    /**
     * Volatile so the double-checked creation in getStrategy publishes a fully built instance.
     * setStrategy can also overwrite it directly at any time.
     */
    private static volatile DownloadEnvironment strategy;

    /**
     * getStrategy creates this class with newInstance, so it needs an accessible no-argument
     * constructor. While it is null and strategy is unset, getStrategy only logs a warning and
     * returns null.
     */
    private static Class<? extends DownloadEnvironment> strategyClass;

    /**
     * A single shared Runnable, so the delayed post in the constructor and the posts from
     * removeFromCache always hand the handler the same object.
     */
    private static final Runnable cleanCacheTask = DownloadManager::cleanCacheDir;

    /**
     * Hosts for which needCheckETag answers false. updateETagBlackList replaces the whole list
     * instead of editing it, so a reader iterates either the old list or the new one.
     */
    private static CopyOnWriteArrayList<String> eTagBlackList = new CopyOnWriteArrayList<>();

    private final Runnable cleanTaskRunnable = new Runnable() {
        @Override
        public void run() {
            OkDownload.with().downloadDispatcher().cancelAll();
        }
    };

    private final Runnable cleanFileRunnable = new Runnable() {
        @Override
        public void run() {
            cleanCacheDir();
        }
    };

    public DownloadManager() {
        // The OkDownload builder receives whatever getContext() returns, which is null when no
        // DownloadEnvironment is set or creatable yet, so the environment has to be available
        // before this constructor runs.
        Util.setLogger(new JsApiContext());
        // OkDownload runs the tasks on iris's priority dispatcher and its connections.
        OkDownload.setSingletonInstance(new OkDownload.Builder(getContext())
                .downloadDispatcher(new DownloadDispatcher())
                .connectionFactory(new ConnectionFactory())
                .build());
        // With ab_iris_clean_cache_6460 off, cleanup runs once, five seconds after construction.
        // With it on, this post is skipped and removeFromCache posts the cleanup each time the
        // caller map becomes empty.
        if (!AbTest.instance().isFlowControl("ab_iris_clean_cache_6460", false)) {
            IrisSharedHandler.getInstance().postDelayed(cleanCacheTask, 5 * 1000L);
        }

        // The blacklist is read once now and again on every change. An empty value keeps the
        // current list, so clearing the setting does not clear the list.
        updateETagBlackList(Configuration.getInstance().getConfiguration("Iris.etag_check_black_list", ""));
        Configuration.getInstance().registerListener("Iris.etag_check_black_list", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if (TextUtils.equals(key, "Iris.etag_check_black_list")) {
                    updateETagBlackList(newValue);
                }
            }
        });
    }

    /**
     * Parses value with Gson as a JSON array of host strings. For example, ["h1","h2"] replaces
     * the list with those two hosts. Empty input, a null parse result or a parse exception all
     * keep the previous list.
     */
    private void updateETagBlackList(String value) {
        if (TextUtils.isEmpty(value)) {
            Logger.i(TAG, "updateETagBlackList is empty return");
            return;
        }
        Logger.i(TAG, "updateETagBlackList:" + value);
        try {
            CopyOnWriteArrayList<String> tmpList = IrisUtils.getGson().fromJson(value, new TypeToken<CopyOnWriteArrayList<String>>(){}.getType());
            if (tmpList != null) {
                eTagBlackList = tmpList;
            }
        } catch (Exception e) {
            Logger.i(TAG, "updateETagBlackList error:" + e);
        }
    }

    /**
     * Fully removes one iris id. It detaches the caller's listener from its OkDownload task and
     * cancels that task only when no other cached caller shares it. It then drops the caller from
     * the map, deletes the stored record, and deletes the file and its breakpoint entry when no
     * other record or caller uses the same cache filename. A record is still looked up when the id
     * has no live caller. Any exception ends the removal at that point with only a log line.
     */
    private static void removeCallerInfo(String irisId) {
        try {
            if (TextUtils.isEmpty(irisId)) {
                Util.e(TAG, "remove error: irisId is empty.", null);
                return;
            }
            if (callers.containsKey(irisId)) {
                DownloadCaller caller = NullSafeOps.safeConcurrentMapGet(callers, irisId);
                if (caller != null) {
                    DownloadTask task = caller.getOkDownloadTask();
                    if (task != null) {
                        ((ListenerBinder) task.getListener()).removeListener(caller.getListener());
                        // A task shared with another cached caller keeps running, so removing this
                        // id does not cancel the other caller's download.
                        if (isInnerTaskSingle(caller)) {
                            // The cancel reason is recorded on the task's flags before cancel() is
                            // called.
                            IrisTaskFlags.of(task).cancelReason = 0;
                            task.cancel();
                        } else {
                            Util.e(TAG, "The task of this caller irisId:" + irisId + " not single.", null);
                        }
                    }
                }
                // Runs even when the cached caller or its task is null, so the map entry is always
                // dropped. This must happen before isFilenameUnshared, otherwise this caller's own
                // filename would count as shared.
                removeFromCache(irisId);
            } else {
                Util.e(TAG, "The caller irisId:" + irisId + " on cache is null.", null);
            }
            IrisInfo info = IrisInfoStore.getInstance().getIrisInfo(irisId);
            if (info != null) {
                // Computed while the record is still stored, so a filename count of 1 means this
                // record is the only one using it.
                boolean filenameUnshared = isFilenameUnshared(info);
                boolean result = IrisInfoStore.getInstance().removeIrisInfo(irisId, "IrisDownloadManager#realRemove");
                // The file is deleted only if removing the record succeeded and nothing else
                // shares the filename. The breakpoint entry, keyed by the inner id, is removed
                // only after the file delete succeeds.
                if (result && filenameUnshared) {
                    File file = info.getFile();
                    if (file != null && file.exists() && SensitiveApiGuard.deleteFile(file)) {
                        OkDownload.with().breakpointStore().remove(info.getInnerId());
                        Util.e(TAG, "irisId:" + irisId + " delete file.", null);
                    } else {
                        Util.e(TAG, "irisId:" + irisId + " file not exist or file delete failed.", null);
                    }
                }
                Util.e(TAG, "Remove IrisCallerInfo. Irisid:" + irisId, null);

            } else {
                Util.e(TAG, "Don't find IrisCallerInfo. Irisid:" + irisId, null);
            }
        } catch (Exception e) {
            Util.e(TAG, "RemoveCallerInfo error. e:" + NullSafeOps.safeExceptionMessage(e), null);
        }
    }

    // true when only this info uses its cache file and no cached caller refers to it
    private static boolean isFilenameUnshared(IrisInfo info) {

        // The store count includes info itself, so exactly 1 means no other record names this
        // file. A count of 2 keeps the file.
        boolean chk1 = IrisInfoStore.getInstance().countByField("cache_filename", info.getCacheFilename()) == 1;
        boolean chk2 = true;
        // Each caller is compared through its task's cache filename, and the first match marks the
        // file as shared.
        Iterator<Map.Entry<String, DownloadCaller>> it = callers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DownloadCaller> entry = it.next();
            DownloadCaller value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (TextUtils.equals(value.getIrisTask().getCacheFilename(), info.getCacheFilename())) {
                chk2 = false;
                break;
            }
        }
        return chk1 && chk2;
    }

    /**
     * Runs two passes. The first removes expired stored records whose id has no live caller. The
     * second, under ab_iris_clean_file_6390, deletes files in the default save directory that no
     * record names. Static synchronized, so it shares the class lock with putCaller,
     * removeFromCache and isInnerTaskSingle, and overlapping posts run one at a time.
     */
    private static synchronized void cleanCacheDir() {
        Util.e(TAG, "start cleanCacheDir", null);
        long start = System.currentTimeMillis();
        // 删除过期任务
        long current = start - IrisConfigManager.getTaskExpiredTime();
        // The cutoff is the run start minus the configured expiry. For example, with a start of
        // 1,000,000 ms and an expiry of 600,000 ms, getExpiredInfos receives 400,000.
        List<IrisInfo> removeInfoList = IrisInfoStore.getInstance().getExpiredInfos(current);
        Iterator<IrisInfo> irisInfoIt = NullSafeOps.safeListIterator(removeInfoList);
        while (irisInfoIt.hasNext()) {
            IrisInfo irisInfo = irisInfoIt.next();
            // Ids that still have a live caller are skipped, so an active download's record and
            // file survive the cleanup.
            if (irisInfo != null && !callers.containsKey(irisInfo.getIrisId())) {
                removeCallerInfo(irisInfo.getIrisId());
            }
        }

        // 删除无用缓存
        int count = 0;
        if (AbTest.instance().isFlowControl("ab_iris_clean_file_6390", true)) {
            File defaultPath = new File(IrisUtils.getDefaultSavePath());
            // listFiles returns null when the path is not a readable directory, and that skips the
            // file pass.
            File[] files = defaultPath.listFiles();
            if (files != null && files.length > 0) {
                long totalSize = 0;
                StringBuilder sb = new StringBuilder();
                int len = files.length;
                for (int i = 0; i < len; i++) {
                    File file = files[i];
                    String absolutePath = file.getAbsolutePath();
                    if (!file.isDirectory()) {
                        // A file is deleted only when no stored record lists its name as
                        // cache_filename. Kept files, including those whose delete failed, are
                        // added to totalSize and the name|length summary.
                        if (IrisInfoStore.getInstance().countByField("cache_filename", file.getName()) == 0 && SensitiveApiGuard.deleteFile(file)) {
                            Util.e(TAG, "clean file:" + absolutePath, null);
                            count++;
                            IrisLogger.d(13, "found a useless file:" + file.getAbsolutePath());
                        } else {
                            totalSize = totalSize + file.length();
                            sb.append(file.getName()).append("|").append(file.length());
                        }
                    }
                }

                // An oversized cache is only logged. Nothing is deleted because of size.
                if (totalSize > IrisConfigManager.getMaxCachedSize()) {
                    Util.e(TAG, "current cache files size:" + totalSize + " files:" + sb.toString(), null);
                    IrisLogger.d(15, "cache size is too large;" + totalSize);
                }
            }
        }
        long end = System.currentTimeMillis();
        // The remove count is the number of expired records found, including those skipped because
        // they had a live caller.
        Util.e(TAG, "clean cache end, cost:" + (end - start) + " remove count:" + NullSafeOps.safeListSize(removeInfoList) + " deleted files size:" + count, null);
    }

    /**
     * Lazy double-checked creation from strategyClass. The lock is DownloadCaller.class, not
     * this class, so other code locking on that class takes part in this lock. If creation fails,
     * strategy stays null and creation is tried again on every later call.
     */
    private static DownloadEnvironment getStrategy() {
        if (strategy == null) {
            if (strategyClass != null) {
                synchronized (DownloadCaller.class) {
                    if (strategy == null) {
                        try {
                            strategy = strategyClass.newInstance();
                        } catch (Exception e) {
                            Util.e(TAG, "reflect strategy error:" + NullSafeOps.safeExceptionMessage(e), null);
                        }
                    }
                }
            } else {
                Util.w(TAG, "strategyClass is null!");

            }
        }
        return strategy;
    }

    /**
     * Class-synchronized like removeFromCache and isInnerTaskSingle, so additions are ordered
     * against their checks and scans.
     */
    public static synchronized void putCaller(String irisId, DownloadCaller caller) {
        NullSafeOps.safeConcurrentMapPut(callers, irisId, caller);
    }

    public static synchronized void removeFromCache(String irisId) {
        callers.remove(irisId);
        // With the flag on, emptying the map triggers a cleanup post every time the last caller
        // leaves, including removals made from inside cleanCacheDir.
        if (AbTest.instance().isFlowControl("ab_iris_clean_cache_6460", false) && callers.isEmpty()) {
            IrisSharedHandler.getInstance().post(cleanCacheTask);
        }
    }

    /**
     * Returns true when no cached caller with a different task id holds an equal OkDownload task.
     * Entries with the same task id as the given caller are ignored. A null caller or an exception
     * during the scan gives false, which makes removeCallerInfo skip the cancel.
     */
    public static synchronized boolean isInnerTaskSingle(DownloadCaller caller) {
        if (caller == null) {
            Util.e(TAG, " isInnerTaskSingle: caller is null.", null);
            return false;
        }
        try {
            for (Map.Entry<String, DownloadCaller> entry : callers.entrySet()) {
                DownloadCaller value = entry.getValue();
                if (value != null && !TextUtils.equals(value.getTaskId(), caller.getTaskId())) {
                    DownloadTask task = value.getOkDownloadTask();
                    if (task != null && task.equals(caller.getOkDownloadTask())) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Util.e(TAG, "check inner Task single error. e:" + NullSafeOps.safeExceptionMessage(e), null);
            IrisLogger.d(3, "check inner Task single error. e:" + NullSafeOps.safeExceptionMessage(e));
            return false;
        }
    }


    /**
     * Replaces the environment directly, bypassing the reflective creation in getStrategy. Later
     * lookups return this value.
     */
    public static void setStrategy(DownloadEnvironment strategy) {
        DownloadManager.strategy = strategy;
    }

    public static Context getContext() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.getContext();
        }
        return null;
    }

    /**
     * Without an environment this and isAllowedDownloadAfterPauseAll both answer false, so neither
     * permission is granted by default.
     */
    public static boolean isAllowedUseTopPriority(String irisId) {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.isAllowedUseTopPriority(irisId);
        } else {
            Util.e(TAG, "isAllowedUseTopPriority: Strategy is null.", null);
            return false;
        }
    }

    public static boolean isAllowedDownloadAfterPauseAll(String irisId) {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.isAllowedDownloadAfterPauseAll(irisId);
        } else {
            Util.e(TAG, "isAllowedDownloadAfterPauseAll: Strategy is null.", null);
            return false;
        }
    }

    // true 表示 ok
    public static boolean isNetworkAvailable() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.isNetworkAvailable();
        } else {
            Util.e(TAG, "isNetworkAvailable: Strategy is null.", null);
            // Without an environment the network is assumed available, so
            // IrisErrorCodes.getErrorCode leaves its codes unflipped.
            return true;
        }
    }

    public static String getUserAgent() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.getUserAgent();
        } else {
            Util.e(TAG, "isNetworkAvailable: Strategy is null.", null);
            // Fallback user agent when no environment exists.
            return "OkDownload/1.0";
        }
    }

    // check 是否支持 CDN
    public static boolean isHostSupportCDN(String url) {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.isHostSupportCDN(url);
        } else {
            Util.e(TAG, "isHostSupportCDN: Strategy is null.", null);
            return false;
        }
    }

    /**
     * Returns null without an environment, so callers must handle a missing client.
     */
    public static OkHttpClient getCertificatePinClient() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.getHttpClient();
        } else {
            Util.w(TAG, "getCertificatePinClient is null.");
            return null;
        }
    }

    /**
     * An empty url or a missing environment both answer false without consulting anything.
     */
    public static boolean isWhiteListed(String url) {
        if (!TextUtils.isEmpty(url)) {
            DownloadEnvironment env = getStrategy();
            if (env != null) {
                return env.isWhiteListed(url);
            }
        }
        return false;
    }

    public static boolean isCertificateCheckEnabled() {
        DownloadEnvironment env = getStrategy();
        // The answer comes from the environment's isNetworkReady. Without an environment it
        // defaults to true.
        if (env != null) {
            return env.isNetworkReady();
        } else {
            Util.w(TAG, "getCertificatePinClient is null.");
            return true;
        }
    }

    /**
     * This and getIrisConfig return null without an environment, so callers must handle null.
     */
    public static DnsResolver2 getDns() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.getDns();
        } else {
            Util.e(TAG, "getDNS: Strategy is null.", null);
            return null;
        }
    }

    public static IrisConfigManager.IrisConfig getIrisConfig() {
        DownloadEnvironment env = getStrategy();
        if (env != null) {
            return env.getConfig();
        } else {
            Util.e(TAG, "getDNS: Strategy is null.", null);
            return null;
        }
    }

    //return true 表示需要对该该请求的etag进行check
    //return false 表示不再对该请求进行etag校验
    public static boolean needCheckETag(String url) {
        boolean res = true;
        try {
            // HttpUrl.parse returns null for a url it cannot parse. The failure on host() is
            // caught below and leaves res at true, so an unparseable url is always ETag-checked.
            HttpUrl httpUrl = HttpUrl.parse(url);
            String host = httpUrl.host();
            if (TextUtils.isEmpty(host)) {
                return true;
            }
            // An exact host match from the list's contains. A subdomain of a listed host is still
            // checked.
            res = !eTagBlackList.contains(host);
            Logger.i(TAG, "needCheckETag: host:%s needCheck:%s", host, res);
            return res;
        } catch (Exception e) {
            Logger.i(TAG, "needCheckETag url:%s, error:%s", url, e);
        }
        return res;
    }



    /**
     * The new caller is built from the request alone. This method does not add it to callers.
     */
    public com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> newCaller(DownloadRequest request) {
        return new DownloadCaller(request);
    }

    /**
     * Looks in the live map first and otherwise rebuilds a caller from the stored record. This
     * method does not add a rebuilt caller to callers. Both an empty id and an id with no record
     * give null.
     */
    public com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> getCaller(String id) {
        if (TextUtils.isEmpty(id)) {
            Util.e(TAG, "id is:" + id + " return null.", null);
            return null;
        }
        com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> caller = NullSafeOps.safeConcurrentMapGet(callers, id);
        if (caller != null) {
            Util.e(TAG, "task:[" + id + "] found in memory.", null);
        } else {
            try {
                IrisInfo info = IrisInfoStore.getInstance().getIrisInfo(id);
                if (info != null) {
                    caller = new DownloadCaller(info);
                } else {
                    Util.e(TAG, "id:" + id + " info is null", null);
                }
            } catch (Throwable e) {
                Util.e(TAG, "getCaller failed. e:" + NullSafeOps.safeThrowableMessage(e), null);
            }
        }
        return caller;
    }

    /**
     * Answers from the live caller if one exists and otherwise from the stored record. The record
     * lookup always runs on the shared handler while this thread waits up to five seconds. The
     * ab_iris_get_caller_in_handler_5810 flag only decides whether the live-map check happens here
     * or on the handler. An empty id, an exception or an empty result after the wait all give
     * null.
     */
    @Override
    public CallerInfo getCallerInfo(String id) {
        try {
            if (TextUtils.isEmpty(id)) {
                Util.e(TAG, "getIrisCallerInfo error: id is empty.", null);
                return null;
            }
            final boolean inHandler = AbTest.instance().isFlowControl("ab_iris_get_caller_in_handler_5810", true);
            if (!inHandler) {
                com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> caller = NullSafeOps.safeConcurrentMapGet(callers, id);
                if (caller != null) {
                    return caller.getTask();
                }
            }
            // A one-slot result holder plus a latch. countDown sits in finally so the waiting
            // thread is released even when the lookup throws.
            final CountDownLatch latch = new CountDownLatch(1);
            final List<CallerInfo> result = new ArrayList<>();
            IrisSharedHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (inHandler) {
                            com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> caller = NullSafeOps.safeConcurrentMapGet(callers, id);
                            if (caller != null) {
                                result.add(caller.getTask());
                                return;
                            }
                        }

                        CallerInfo callerInfo = null;
                        IrisInfo irisInfo = IrisInfoStore.getInstance().getIrisInfo(id);
                        if (irisInfo != null) {
                            // Statuses 1 and 2 are rewritten to 4 on the loaded record before
                            // conversion (the log calls this Pause), so the returned info reports
                            // 4.
                            if (irisInfo.getStatus() == 2 || irisInfo.getStatus() == 1) {
                                Util.e(TAG, "find id:" + id + " status is :" + irisInfo.getStatus() + " adjust to Pause.", null);
                                irisInfo.setStatus(4);
                            }
                            if (AbTest.instance().isFlowControl("ab_iris_remove_if_file_not_exists_5810", true)) {
                                File file = irisInfo.getFile();
                                // With the flag on, a record whose file is missing or empty is
                                // removed and reported as null. With the flag off, the record
                                // is reported without checking its file.
                                if (file != null && file.exists() && file.length() > 0) {
                                    callerInfo = irisInfo.toCallerInfo();
                                } else {
                                    Util.e(TAG, "File not exists or length is null", null);
                                    // Removes the record and any cached caller for the id on the
                                    // handler thread, and the lookup then reports null.
                                    removeCallerInfo(irisInfo.getIrisId());
                                }
                            } else {
                                callerInfo = irisInfo.toCallerInfo();
                            }
                        }
                        // Adds null when no record exists, so the waiting thread is released with
                        // null instead of sitting out the timeout.
                        result.add(callerInfo);
                    } catch (Exception e) {
                        Util.e(TAG, "id:" + id + " getIrisCallerInfo error. e:" + NullSafeOps.safeExceptionMessage(e), null);
                    } finally {
                        latch.countDown();
                    }
                }
            });
            if (!latch.await(5, TimeUnit.SECONDS)) {
                Util.w(TAG, "getIrisCallerInfo timeout");
            }
            if (!result.isEmpty()) {
                return result.get(0);
            }
        } catch (Exception e) {
            Util.e(TAG, "id:" + id + " getIrisCallerInfo error. e:" + NullSafeOps.safeExceptionMessage(e), null);
        }
        return null;
    }

    @Override
    public boolean updatePriority(String id, int newIrisPriority) {
        // Always passes false for sendImmediately.
        return updateIrisPriority(id, newIrisPriority, false);
    }

    public boolean updateIrisPriority(String irisId, int newIrisPriority, boolean sendImmediately) {
        // Priority updates run only when this flag's experiment is hit.
        if (!AbTest.instance().isFlowControl("ab_iris_update_priority_enabled", false)) {
            Util.e(TAG, "update iris Priority not hit ab. return", null);
            return false;
        }

        if (TextUtils.isEmpty(irisId)) {
            Util.e(TAG, "updateIrisPriority: id is empty, return.", null);
            return false;
        }

        // Only 0, 2, 4 and 8 are accepted. For example, 3 is rejected before any caller lookup.
        if (newIrisPriority != 0
                && newIrisPriority != 2
                && newIrisPriority != 4
                && newIrisPriority != 8) {
            Util.e(TAG, "updateIrisPriority: newIrisPriority is illegal. newIrisPriority:" + newIrisPriority + ", return", null);
            return false;
        }
        boolean result = false;
        // Only a live caller can change priority. An id that has only a stored record returns
        // false.
        DownloadCaller caller = NullSafeOps.safeConcurrentMapGet(callers, irisId);
        if (caller != null) {
            result = caller.updatePriority(newIrisPriority, sendImmediately);
            Util.e(TAG, "updateIrisPriority: the caller with id:" + irisId + " update new IrisPriority:" + newIrisPriority + " result:" + result, null);
        }
        return result;
    }

    @Override
    public boolean resume(String id, DownloadCallback<DownloadResponse> callback) {
        boolean result = false;
        try {
            // Uses getCaller, so an id whose caller left memory can still be resumed from its
            // stored record. True only means startWithCallback returned without throwing.
            com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller<DownloadResponse> caller = getCaller(id);
            if (caller != null) {
                caller.startWithCallback(callback);
                result = true;
            }
        } catch (Exception e) {
            Util.e(TAG, "resume id:" + id + " error. e:" + NullSafeOps.safeExceptionMessage(e), null);
        }
        return result;
    }

    @Override
    public void remove(final String id) {
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            // Posted to the same handler that runs getCallerInfo's lookup. removeCallerInfo
            // catches its own exceptions, so countDown is reached.
            IrisSharedHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.removeCallerInfo(id);
                    latch.countDown();
                }
            });
            // After a timeout this method returns, but the posted removal still runs later on the
            // handler.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                Util.w(TAG, "remove cost too much time, check this." + id);
            }
        } catch (Exception e) {
            Util.e(TAG, "remove task:" + id + " error:" + NullSafeOps.safeExceptionMessage(e), null);
        }
    }
}
