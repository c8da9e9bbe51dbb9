/*
 * Provides the signed-in user's access token, uid and uin to any process, drawing on up to three
 * sources in a fixed order. First is a JSON file in the app's files directory, loaded into static
 * fields by syncCache(); then the CommonConfigPrefs or ConfigPrefs stores; then in-memory fallback
 * fields. Each getter calls ensureCacheSynced() first, which loads the file once per process and
 * turns null cached and memory strings into empty ones. The first sync outside the main process
 * also schedules registration of an AuthChangeObserver and starts TokenRefreshStrategy monitoring.
 * That observer forces a reload whenever the account URI is notified.
 */
package com.melvetor.android.common.auth;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.melvetor.android.common.build.ProcessInfo;
import com.melvetor.android.common.config.CommonConfigPrefs;
import com.melvetor.android.common.config.ConfigPrefs;
import com.melvetor.android.common.util.IoUtils;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.startup2.AbExpHelper;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PDDUser {
    /**
     * These experiment flags are read once at class initialization, so a change takes effect only
     * in a new process.
     */
    private static boolean useMmkvTokenRefresh = AbExpHelper.getExpFlag("ab_token_mmkv_refresh_70600", false);
    private static boolean useMmkvUidRefresh = AbExpHelper.getExpFlag("ab_uid_uin_mmkv_refresh_71700", false);
    private static boolean checkUidUin = AbExpHelper.getExpFlag("ab_check_uid_uin_71700", false);

    private static boolean observerRegistered = false; //是否注册了账户变化监听

    private static File userFile; //用户账户相关文件
    private static Boolean cacheLoaded = null; //用户账户文件是否存在
    private static String cachedAccessToken; //登录成功的动态token
    private static String cachedUid; //登录成功的uid
    private static String memoryUid; //内存里缓存的uid
    private static String memoryToken; //内存里缓存的动态token
    /**
     * cachedUin and cachedLoginTime come from the uin and login_time keys of the user file;
     * memoryUin is the last fallback of getUin(), and memoryTokenWarned limits the memory-token
     * report to once per process.
     */
    private static String cachedUin;
    private static String cachedLoginTime;
    private static String memoryUin;
    private static boolean memoryTokenWarned = false;

    /**
     * 获取动态token
     *
     * @return token
     */
    public static String getAccessToken() {

        // optimize: 如果不是主进程，直接使用MMKV的数据
        if (useMmkvTokenRefresh && !ProcessInfo.isMainProcess()) {
            String accessToken = CommonConfigPrefs.getInstance().getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                return accessToken;
            }
        }

        // After this call cacheLoaded is non-null, so unboxing it below cannot throw, and
        // cachedAccessToken and memoryToken are at least empty strings.
        ensureCacheSynced();
        if (cacheLoaded && !TextUtils.isEmpty(cachedAccessToken)) {
            return cachedAccessToken;
        } else {
            // Skipped when the fast path above already read the prefs without result, that is,
            // flag on in a non-main process.
            if (!useMmkvTokenRefresh || ProcessInfo.isMainProcess()) {
                String accessToken = CommonConfigPrefs.getInstance().getAccessToken();
                if (!TextUtils.isEmpty(accessToken)) return accessToken;
            }

            // Only the first use of a non-empty memory token is reported; later uses are silent.
            if (!memoryTokenWarned && !TextUtils.isEmpty(memoryToken)) {
                memoryTokenWarned = true;
                ITracker.error()
                        .module(100058)
                        .errorCode(61300)
                        .msg("use memory token instead")
                        .track();
            }

            return memoryToken;
        }
    }

    public static String getUid() {

        // optimize: 如果不是主进程，直接使用MMKV的数据
        if (useMmkvUidRefresh && !ProcessInfo.isMainProcess()) {
            String userUid = CommonConfigPrefs.getInstance().getUserUid();
            if (!TextUtils.isEmpty(userUid)) {
                return userUid;
            }
        }

        ensureCacheSynced();

        // With checkUidUin on, an empty cached uid falls through to prefs and memory; with it off,
        // a loaded file wins even when its uid is empty, for example a file without "uid" yields
        // "".
        if (checkUidUin) {
            if (cacheLoaded && !TextUtils.isEmpty(cachedUid))
                return cachedUid;
        } else if (cacheLoaded) {
            return cachedUid;
        }

        String userUid = CommonConfigPrefs.getInstance().getUserUid();
        if (!TextUtils.isEmpty(userUid)) {
            return userUid;
        }

        return memoryUid;
    }

    public static String getUin() {

        // optimize: 如果不是主进程，直接使用MMKV的数据
        if (useMmkvUidRefresh && !ProcessInfo.isMainProcess()) {
            String uin = ConfigPrefs.getInstance().getUin();
            if (!TextUtils.isEmpty(uin)) {
                return uin;
            }
        }

        ensureCacheSynced();

        // Same rule as getUid(): checkUidUin decides whether an empty cached uin is accepted.
        if (checkUidUin) {
            if (cacheLoaded && !TextUtils.isEmpty(cachedUin)) {
                return cachedUin;
            }
        } else if (cacheLoaded) {
            return cachedUin;
        }

        String uin = ConfigPrefs.getInstance().getUin();
        if (!TextUtils.isEmpty(uin)) {
            return uin;
        }

        return memoryUin;
    }


    //将文件中的动态token，uid解析到内存，如果已经解析过且不强制刷新，则不执行该过程
    static synchronized void syncCache(boolean forceRefresh) {
        // Reloads when never loaded or when forced; when the file is absent, cacheLoaded becomes
        // false and earlier cached values stay as they were, but every getter skips them while
        // cacheLoaded is false.
        if (cacheLoaded == null || forceRefresh) {
            final long consume = System.currentTimeMillis();
            // The file path is resolved once and reused on later forced reloads.
            if (userFile == null) {
                userFile = new File(PddActivityThread.currentApplication().getFilesDir(), "pinUserFile");
            }

            cacheLoaded = IoUtils.isFileExists(userFile);
            if (cacheLoaded) {
                String encoded = IoUtils.readFileToString(userFile);
                if (!TextUtils.isEmpty(encoded)) {
                    // A parse failure is only logged; the cached fields keep their previous values
                    // and cacheLoaded stays true.
                    try {
                        JSONObject jsonObject = new JSONObject(encoded);
                        cachedAccessToken = jsonObject.optString("access_token", "");
                        cachedUid = jsonObject.optString("uid", "");
                        cachedUin = jsonObject.optString("uin", "");
                        cachedLoginTime = jsonObject.optString("login_time", "");
                    } catch (Exception ex) {
                        Logger.e("Pdd.PDDUser", ex);
                    }
                }

                long time = System.currentTimeMillis() - consume;
                Logger.i("Pdd.PDDUser", "syncCache cacheUid " + cachedUid + " cacheUin " + cachedUin + " consume " + time);
            } else {
                Logger.i("Pdd.PDDUser", "syncCache memoryCache " + cacheLoaded + " force " + forceRefresh);
            }
        }

        // Runs on every call, whether or not a reload happened, so the getters never see null in
        // these six fields.
        if (cachedUid == null) {
            cachedUid = "";
        }
        if (cachedAccessToken == null) {
            cachedAccessToken = "";
        }
        if (cachedUin == null) {
            cachedUin = "";
        }
        if (memoryUid == null) {
            memoryUid = "";
        }
        if (memoryToken == null) {
            memoryToken = "";
        }

        if (memoryUin == null) {
            memoryUin = "";
        }

        // Set before the task is posted, so later syncs do not schedule another registration while
        // it is true; in the main process, where the process name equals the package name, nothing
        // is scheduled.
        if (!observerRegistered) {
            observerRegistered = true;
            if (!TextUtils.equals(PddActivityThread.currentProcessName(), PddActivityThread.currentPackageName())) {
                ThreadPool.getInstance().newWorkerHandler(ThreadBiz.Login).post("PDDUser#observerAcountChanged", () -> initAccountObserver());
            }
        }
    }

    //内部错误上报
    static void reportError(String msg, Throwable th, int errorCode) {
        // Sends the stack trace, exception class and instrumentation name as payload under the
        // caller's error code.
        Map<String, String> params = new HashMap<>();
        params.put("errorStack", Log.getStackTraceString(th));
        params.put("errorName", th.getClass().getName());
        params.put("instrumentation", PddActivityThread.getInstrumentationName());
        ITracker.error().module(100058).errorCode(errorCode).msg(msg).payload(params).track();
    }

    //注册AuthChangeObserver，账户变化时将缓存同步到本进程
    private static boolean registerAccountObserver(Context context) {
        // Returns false only when no context is available or this is the main process; on an
        // exception it logs, reports and still returns true, so observerRegistered stays set and
        // syncCache schedules no new attempt.
        try {
            if (context == null) {
                context = PddActivityThread.currentApplication();
            }
            if (context != null && !TextUtils.equals(PddActivityThread.currentProcessName(), PddActivityThread.currentPackageName())) {
                // With notifyForDescendants true, notifications on both /a and /b reach the
                // observer; with a null Handler, onChange runs on the thread that delivers the
                // notification.
                context.getContentResolver().registerContentObserver(AuthNotifyProvider.getBaseUri(), true, new AuthChangeObserver(null));
                return true;
            }
        } catch (Throwable th) {
            Logger.e("Pdd.PDDUser", th);
            reportObserverError(th);
            return true;
        }
        return false;
    }

    //注册监听失败时的上报
    private static void reportObserverError(Throwable th) {
        Map<String, String> params = new HashMap<>();
        params.put("errorStack", Log.getStackTraceString(th));
        params.put("errorName", th.getClass().getName());
        params.put("instrumentation", PddActivityThread.getInstrumentationName());
        params.put("uid", String.valueOf(android.os.Process.myUid()));
        params.put("channel", AppSession.getInstance().getChannel());
        params.put("is_lite", String.valueOf(AppBuildConfig.isProfiling));
        params.put("interval_version", AppBuildConfig.buildNumber);
        params.put("android_os", Build.VERSION.RELEASE);
        params.put("patch_version", String.valueOf(AppBuildConfig.buildFlag));
        params.put("manufacturer", Build.MANUFACTURER.toLowerCase());
        params.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        params.put("market_model", DeviceUtil.getMarketModel());
        params.put("commit_id", AppBuildConfig.gitCommitHash);
        params.put("board", Build.BOARD);
        params.put("hardware", Build.HARDWARE);
        params.put("rom_version", RomOsUtil.getRomVersion());
        params.put("ota_version", DeviceUtil.getOtaVersion());
        ITracker.error().module(100058).errorCode(47002).msg("observerChanged error").payload(params).track();
    }

    private static synchronized void ensureCacheSynced() {
        // With false, the file is read only on the first call per process unless a forced refresh
        // happens in between.
        syncCache(false);
    }

    private static void initAccountObserver() {
        // A false result clears observerRegistered, letting the next syncCache() schedule
        // registration again.
        observerRegistered = registerAccountObserver(NewBaseApplication.getApplication());
        //命中实验时强制刷新缓存
        if (AbTest.instance().isFlowControl("ab_token_force_refresh_65900", false)) {
            // Under this experiment the file is read again right after registration.
            syncCache(true);
        }

        // Passes the file-backed token as the starting value for refresh monitoring.
        TokenRefreshStrategy.startMonitor(cachedAccessToken);
    }


}
