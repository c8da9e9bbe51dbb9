/*
 * Static bridge between Java callers and the native library reached through Java2C. Most methods
 * first check TitanSoManager.isSoLoaded, then forward their arguments. On any Throwable they log
 * the stack trace and pass a method/exception map to reportException, returning a fallback such as
 * -1, 0, "", null, false or a result object whose gslbcache is negative. Lookup methods get JSON
 * strings back and turn them into DataStructure objects with org.json. Shared static state covers
 * the init flag checked by start, PULL_LIVE, the last default shard, and the once-only flags for
 * native log registration and AB/config loading. loadAbAndConfigKeys pulls key lists from native
 * code, pushes current AB, experiment and config values in batches, then registers listeners that
 * push later changes one key at a time.
 */
package com.valdanor.basiccomponent.titan.jni;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.AllRedirectInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostResolveResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeCallback;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.OptNetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TitanLogic {

    /**
     * Last shard forwarded by onDefaultShardInfoChange. It starts null and is compared with each
     * new value, so a repeat of the same shard is not sent to native code again.
     */
    private static StShardInfo defaultShardInfo;
    /**
     * Host string passed with each reportAppEvent and confirmPush call. It starts empty and is
     * public and mutable, so native code receives whatever value is stored here at the moment of
     * the call.
     */
    public static String MAIN_LONG_LINK_HOST = "";
    public static String MULTICAST_LONG_LINK_HOST = "";

    public static final int IDC_LONG_LINK_TYPE = 3;
    public static final int MAIN_LONG_LINK_TYPE = 1;
    public static final int MULTICAST_LONG_LINK_TYPE = 2;
    private static final String TAG = "TitanLogic";

    public static final class TitanExtensionHandlerType {

        public static final int KTitanEhDefalult = 0;
        public static final int KTitanEhClientIpInfo = 1;
        public static final int KTitanEhCustomHeader = 2;
    }

    public static final class TLonglinkTaskSendState {

        public static final int kTaskNotSure = 0;
        public static final int kTaskNotGlb = 1;
        public static final int kTaskReachGlb = 2;
    }

    /**
     * IP stack codes. checkLocalIpStack falls back to 0, the same value as UNKNOW, when the native
     * call cannot run.
     */
    public static final class IPStackType {
        // 未知
        public static final int UNKNOW = 0;

        public static final int IPV4 = 1;
        public static final int IPV6 = 2;
        /**
         * 3 is numerically IPV4 | IPV6, the combination of the two single-stack codes.
         */
        public static final int IPV6AndIPV4 = 3;
    }

    /**
     * Set only after registerNativeXlog's native call returns. It is checked both outside and
     * inside nativeXlogLock, so the registration call runs at most once while it succeeds.
     */
    private static boolean nativeXlogRegistered = false;
    /**
     * Passed to native Start by start(). onForeground clears it when the app enters the
     * foreground, so a later start passes false. It starts false, and no code in this class sets
     * it to true.
     */
    public static boolean PULL_LIVE;
    /**
     * Set by init after PlatformComm.init returns; start throws IllegalStateException while it is
     * false. Volatile, so a start on another thread sees the write made by init.
     */
    private static volatile boolean initialized = false;
    /**
     * Tracker id under which onNetWorkChanged reports its key-value map.
     */
    private static final int TITAN_TRACKER_ID = 10747;


    /**
     * Monitor guarding the second check and the native call in registerNativeXlog.
     */
    private static final Object nativeXlogLock = new Object();
    /**
     * Monitor guarding the once-only body of loadAbAndConfigKeys.
     */
    private static final Object initLock = new Object();
    /**
     * Set at the end of loadAbAndConfigKeys, whether or not any key list was found. It is checked
     * before and after taking initLock.
     */
    private static boolean abConfigLoaded = false;

    private static TitanAppInfo appInfo;

    /**
     * Forwards screen on/off state to native code. If the library is not loaded, it only logs a
     * warning. A Throwable from the JNI call, such as UnsatisfiedLinkError, is logged and handed
     * to reportException instead of reaching the caller.
     */
    public static void OnScreenEvent(boolean onScreen) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.OnScreenEvent but so not load succ");
                return;
            }

            Java2C.OnScreenEvent(onScreen);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.OnScreenEvent e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnScreenEvent");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Synchronized on the class, so two config pushes cannot interleave their session and per-task
     * native calls. The session flag is applied first, then the per-task map becomes two parallel
     * arrays for setDowngradeConfigArrays. A null config only gets logged; a null or empty task
     * map changes only the session flag. Only Exception is caught here, but the inner calls catch
     * Throwable themselves.
     */
    public static synchronized void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }

            Logger.i("TitanLogic", "SetDowngradeConfig downgradeConfig:%s", downgradeConfig);
            if (null != downgradeConfig) {
                SetSessionDowngrade(downgradeConfig.isSessionDowngrade);
                // Example: {a=true, b=null, c=false} gives keys [a, c] and values [true, false].
                // An entry with a null key or value is dropped from both lists, so index i still
                // pairs key i with value i.
                if (null != downgradeConfig.taskDowngradeConfig && !downgradeConfig.taskDowngradeConfig.isEmpty()) {
                    List<String> cgis = new ArrayList<>();
                    List<Boolean> isDegrade = new ArrayList<>();
                    // Pairs follow the map's own key iteration order. The only order native code
                    // can rely on is this index alignment between the two arrays.
                    Iterator<String> iter = downgradeConfig.taskDowngradeConfig.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Boolean val = downgradeConfig.taskDowngradeConfig.get(key);
                        if (null != key && null != val) {
                            cgis.add(key);
                            isDegrade.add(val);
                        }
                    }
                    String[] cgisArr = cgis.toArray(new String[0]);
                    Boolean[] isDegradeArr = isDegrade.toArray(new Boolean[0]);
                    if (null != cgisArr && null != isDegradeArr && cgisArr.length == isDegradeArr.length) {
                        // Unboxes each Boolean into a primitive array because
                        // setDowngradeConfigArrays takes boolean[]. Null values were filtered out
                        // above, so unboxing cannot throw here.
                        boolean[] isDegradeBolArr = new boolean[isDegradeArr.length];
                        for (int i = 0; i < isDegradeArr.length; i++) {
                            isDegradeBolArr[i] = isDegradeArr[i];
                        }
                        setDowngradeConfigArrays(cgisArr, isDegradeBolArr);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("TitanLogic", "SetDowngradeConfig e:%s", e);
        }
    }

    /**
     * Called on its own or by SetDowngradeConfig before any per-task data is sent; it changes only
     * the session-level downgrade flag in native code.
     */
    public static void SetSessionDowngrade(boolean isDownGrade) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.SetSessionDowngrade but so not load succ");
                return;
            }

            Java2C.SetSessionDowngrade(isDownGrade);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.SetSessionDowngrade e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetSessionDowngrade");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Returns the native task id, or -1 when the library is not loaded or the call throws. A null
     * request skips the timestamp and is passed through as null. Callers can hand the returned id
     * to cancelTitanTask.
     */
    public static long startTitanTask(TitanUriRequest titanUriRequest, String key) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.StartTitanTask but so not load succ");
                return -1L;
            }
            if (titanUriRequest != null) {
                // Stamped with wall-clock millis just before hand-off, so startTs marks submission
                // to native code rather than creation of the request object.
                titanUriRequest.startTs = System.currentTimeMillis();
            }
            return Java2C.StartTitanTask(titanUriRequest, key);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.StartTitanTask e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.StartTitanTask");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
            return -1L;
        }

    }

    /**
     * Resolves a host through the native Nova path and parses the JSON reply with
     * parseHostByNameFromNovaResult. The result object is never null. gslbcache -1 marks an
     * unloaded library and -2 marks Nova not initialised. If the native call throws, the fresh
     * default object from the first line is returned.
     */
    public static StHostByNameFromNovaResult getHostByNameFromNova(String hostname, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int netType, boolean ipv6, boolean force_cache, int ttl, int ip_high_weight_min, boolean check_ospf_ia, int priority,
            int ip_lock_type, boolean new_redirect, boolean useNovaSync, boolean sync, int dnsStrategy, int ipProtocal) {
        StHostByNameFromNovaResult retHostInfo = new StHostByNameFromNovaResult();
        try {
            if (!TitanSoManager.isSoLoaded()) {
                retHostInfo.gslbcache = -1;
                return retHostInfo;
            }

            // Nova readiness is checked before querying here; getGslbRedirectInfo instead queries
            // first and marks -2 afterwards.
            if (!NovaWrapper.isInited()) {
                retHostInfo.gslbcache = -2;
                return retHostInfo;
            }

            String result = Java2C.GetHostByNameFromNova(hostname, shardKey, shardValue, shardBizUnit, preloadBizList, netType, ipv6, force_cache, ttl, ip_high_weight_min, check_ospf_ia, priority, ip_lock_type, new_redirect, useNovaSync, sync, dnsStrategy, ipProtocal);
            // The parser catches its own errors and always returns a new object, so retHostInfo
            // stays non-null past this point.
            retHostInfo = parseHostByNameFromNovaResult(result);

        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.GetHostByNameFromNova e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetHostByNameFromNova");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }

        return retHostInfo;

    }

    /**
     * Queries redirect info even when Nova is not initialised. In that case the parsed fields are
     * kept, but gslbcache is overwritten with -2 so callers can tell. -1 still means the library
     * was not loaded. A throwing native call returns the default object built on the first line.
     */
    public static StHostRedirectInfo getGslbRedirectInfo(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int netType, boolean new_redirect) {
        StHostRedirectInfo stGslbRedirectInfo = new StHostRedirectInfo();
        try {
            if (!TitanSoManager.isSoLoaded()) {
                stGslbRedirectInfo.gslbcache = -1;
                return stGslbRedirectInfo;
            }
            String result = Java2C.GetGslbRedirectInfo(hostName, shardKey,
                    shardValue, shardBizUnit, preloadBizList, netType, new_redirect);
            stGslbRedirectInfo = parseHostRedirectInfo(result);
            if (!NovaWrapper.isInited()) {
                if (null == stGslbRedirectInfo) {
                    stGslbRedirectInfo = new StHostRedirectInfo();
                }
                // Overwrites whatever gslbcache the native reply carried; the other fields, such
                // as redirect and extMap, keep their parsed values.
                stGslbRedirectInfo.gslbcache = -2;
            }
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.GetGslbRedirectInfo e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetGslbRedirectInfo");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
        return stGslbRedirectInfo;
    }


    /**
     * Uses the same sentinel scheme as getHostByNameFromNova: -1 for not loaded and -2 for Nova
     * not initialised, both set before any native call. The reply is parsed by
     * parseHostResolveResult into separate ipv4 and ipv6 lists, and a throwing call returns the
     * default object.
     */
    public static StHostResolveResult resolveHostByGslb(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int netType, boolean new_redirect, int ip_high_weight_min, boolean ipv6) {
        StHostResolveResult StHostResolveResult = new StHostResolveResult();
        try {
            if (!TitanSoManager.isSoLoaded()) {
                StHostResolveResult.gslbcache = -1;
                return StHostResolveResult;
            }
            if (!NovaWrapper.isInited()) {
                StHostResolveResult.gslbcache = -2;
                return StHostResolveResult;
            }
            // ip_high_weight_min and ipv6 are passed through unchanged; all filtering by weight or
            // family is left to native code.
            String result = Java2C.ResolveHostByGslb(hostName, shardKey, shardValue, shardBizUnit, preloadBizList, netType, new_redirect, ip_high_weight_min, ipv6);
            StHostResolveResult = parseHostResolveResult(result);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.ResolveHostByGslb e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.ResolveHostByGslb");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
        return StHostResolveResult;
    }

    /**
     * Returns the native answer as a raw string. An unloaded library, a thrown call and an empty
     * native reply all give the same empty string to the caller.
     */
    public static String getHostByName(String hostName, int netType, long gslbTimeoutMillisec) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.GetHostByName but so not load succ");
                return "";
            }

            Logger.i("TitanLogic", "hostName:%s,ipStackType:%d,timeoutMillsec:%d", hostName, netType, gslbTimeoutMillisec);
            return Java2C.GetHostByName(hostName, netType, gslbTimeoutMillisec);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.GetHostByName e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetHostByName");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
            return "";
        }
    }

    /**
     * Stops the native side. Unlike start, it needs no prior init and returns quietly when the
     * library is missing.
     */
    public static void stop() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.Stop but so not load succ");
                return;
            }

            Java2C.Stop();
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.Stop e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.Stop");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * The initialized check sits outside the try, so calling start before init throws
     * IllegalStateException to the caller instead of being logged. An unloaded library only
     * produces a warning.
     */
    public static void start(int appId) {
        if (!initialized) {
            throw new IllegalStateException("you should call TitanLogic.init before Start");
        }
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.Start but so not load succ");
                return;
            }

            Logger.i("TitanLogic", "Start  appId:%d", appId);
            // Native Start receives the current wall-clock time, the delegate's system-alarm
            // choice, appId, the current PULL_LIVE and the wakelock max-time map. A Throwable
            // while reading Titan.getAppDelegate() or its biz delegate is caught below, and Start
            // is then not invoked.
            Java2C.Start(System.currentTimeMillis(), Titan.getAppDelegate().getBizFuncDelegate().needUseSysAlarm(), appId, PULL_LIVE, TitanExperimentManager.getWakelockMaxtimeMap());

        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.Start e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.Start");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Sends an app event by cmdid and taskid with its request string, adding a fixed false flag
     * and the current MAIN_LONG_LINK_HOST as the host.
     */
    public static void reportAppEvent(int cmdid, int taskid, String req) {

        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.reportAppEvent but so not load succ");
                return;
            }

            Java2C.ReportAppEvent(cmdid, taskid, req, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.reportAppEvent e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.reportAppEvent");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Counterpart of multicastEnterGroup; tid and host are passed through unchanged.
     */
    public static void multicastLeaveGroup(int tid, String host) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.MulticastLeaveGroup but so not load succ");
                return;
            }

            Java2C.MulticastLeaveGroup(tid, host);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.MulticastLeaveGroup e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.MulticastLeaveGroup");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Acknowledges a push by its id with the check string and ack uri. Like reportAppEvent, it
     * adds a fixed false flag and the current MAIN_LONG_LINK_HOST.
     */
    public static void confirmPush(int pushid, String checkString, String ackUri) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.confirmPush but so not load succ");
                return;
            }

            Java2C.ConfirmPush(pushid, checkString, ackUri, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.confirmPush e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.confirmPush");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Enters a multicast group by tid and host; the send flag is forwarded as given.
     */
    public static void multicastEnterGroup(int tid, String host, boolean send) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.MulticastEnterGroup but so not load succ");
                return;
            }

            Java2C.MulticastEnterGroup(tid, host, send);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.MulticastEnterGroup e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.MulticastEnterGroup");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Forwards the timeout in milliseconds unchanged. No range check is made on the Java side, so
     * 0 or negative values reach native code as they are.
     */
    public static void setBackgroundReconnectTimeout(long backgroundTimeoutMilsec) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.SetBackgroundReconnectTimeout but so not load succ");
                return;
            }

            Java2C.SetBackgroundReconnectTimeout(backgroundTimeoutMilsec);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.SetBackgroundReconnectTimeout e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetBackgroundReconnectTimeout");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }

    }


    /**
     * Package-private. Delivers the outcome of an HTTP request back to native code by task id,
     * with its code, description and body bytes. The log line records only the id and code, not
     * the body.
     */
    static void onHttpResponse(long taskid, int errCode, String desc, byte[] body) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.OnHttpResponse but so not load succ");
                return;
            }

            Logger.i("TitanLogic", "OnHttpResponse reqId:%d, statusCode:%d", taskid, errCode);
            Java2C.OnHttpResponse(taskid, errCode, desc, body);
        } catch (Throwable ex) {
            Logger.e("TitanLogic", "TitanLogic.OnHttpResponse e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnHttpResponse");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Calls native code without the isSoLoaded check. An UnsatisfiedLinkError, thrown when the
     * native method is not bound, gets exactly one immediate second attempt. A failed retry or any
     * other Throwable is only logged, with no reportException call.
     */
    public static void setNetworkConfig(NetworkConfig networkConfig) {
        try {
            Java2C.SetNetworkConfig(networkConfig);
        } catch (UnsatisfiedLinkError ule) {
            Logger.w(TAG, "SetNetworkConfig retry once, ule:%s", Log.getStackTraceString(ule));
            try {
                Java2C.SetNetworkConfig(networkConfig);
            } catch (Throwable e) {
                Logger.e(TAG, "SetNetworkConfig retry once but failed, e:%s", Log.getStackTraceString(e));
            }
        } catch (Throwable e) {
            Logger.e(TAG, "SetNetworkConfig failed, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Pushes the three banner configs in one call. There is no isSoLoaded check, so a missing
     * library surfaces as a Throwable in the catch. The log uses string concatenation, so each
     * config's toString runs before the native call.
     */
    public static void updateBannerConfig(StBannerConfig ipBanner, StBannerConfig portBanner, StBannerConfig httpIpBanner) {
        try {
            Logger.i(TAG, "TitanLogic.UpdateBannerConfig:ip:" + ipBanner + " port:" + portBanner + " host:" + httpIpBanner);
            Java2C.UpdateBannerConfig(ipBanner, portBanner, httpIpBanner);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.UpdateBannerConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdateBannerConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the config object whole; its fields are read on the native side.
     */
    public static void setGslbConfig(StGslbConfig gslbConfig) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.SetGslbConfig but so not load succ");
                return;
            }
            Logger.i(TAG, "SetGslbConfig:%s", gslbConfig);
            Java2C.SetGslbConfig(gslbConfig);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetGslbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetGslbConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the whole HTTP DNS config object after logging it; an unloaded library returns
     * early with a warning.
     */
    public static void setHttpDnsConfig(StHttpDnsConfig httpDnsConfig) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w("TitanLogic", "TitanLogic.SetHttpDnsConfig but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHttpDnsConfig:%s", httpDnsConfig);
            Java2C.SetHttpDnsConfig(httpDnsConfig);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHttpDnsConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHttpDnsConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the default shard key and value once per distinct StShardInfo. A null argument
     * makes the equals call throw, and the catch below logs it.
     */
    public static void onDefaultShardInfoChange(StShardInfo shardInfo) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnDefaultShardInfoChange but so not load succ");
                return;
            }

            // Equality as defined by StShardInfo. The first call compares against null, so any
            // non-null first shard passes this test.
            if (shardInfo.equals(defaultShardInfo)) {
                Logger.w(TAG, "ignore this OnDefaultShardInfoChange:%s", defaultShardInfo);
                return;
            }

            // Example: a key of "" or null returns here silently. Key "uid" with value "" passes,
            // because only a null value is rejected. Rejected shards are never stored in
            // defaultShardInfo.
            if (TextUtils.isEmpty(shardInfo.shardKey) || null == shardInfo.shardValue) {
                return;
            }

            Logger.i(TAG, "OnDefaultShardInfoChange:shardInfo%s", shardInfo);
            // Remembered before the native call, so the next call with an equal shard is ignored
            // whether or not this native call succeeds.
            defaultShardInfo = shardInfo;
            Java2C.OnDefaultShardInfoChange(shardInfo.shardKey, shardInfo.shardValue);
        } catch (Throwable ex) {
            PLog.e(TAG, "TitanLogic.OnDefaultShardInfoChange e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnDefaultShardInfoChange");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Hands the sync request object to native DoTitanSync; any Throwable is logged and reported.
     */
    public static void doTitanSync(TitanSyncRequest stTitanSyncRequest) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.DoTitanSync but so not load succ");
            }
            Java2C.DoTitanSync(stTitanSyncRequest);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.DoTitanSync e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.DoTitanSync");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Passes the biz name string to native MakeSureLonglinkConnected; any Throwable is logged and
     * reported.
     */
    public static void makeSureLonglinkConnected(String biznameStr) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.MakeSureLonglinkConnected but so not load succ");
            }
            Java2C.MakeSureLonglinkConnected(biznameStr);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.MakeSureLonglinkConnected e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.MakeSureLonglinkConnected");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }


    /**
     * Registers native logging with a path and console flag once. If the library is not loaded, it
     * returns before touching the flag, so a later call can still register.
     */
    public static void registerNativeXlog(String logPath, int consoleLog) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.RegisterNativeXlog but so not load succ");
                return;
            }

            // Unlocked fast path: once the flag is true, later calls return without taking the
            // lock.
            if (!nativeXlogRegistered) {
                synchronized (nativeXlogLock) {
                    // Re-checked under the lock so that two threads passing the outer check do not
                    // both register.
                    if (!nativeXlogRegistered) {
                        Java2C.RegisterNativeXlog(logPath, consoleLog);
                        nativeXlogRegistered = true;
                    }
                }

            }
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.RegisterNativeXlog e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.RegisterNativeXlog");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Logs every request, including one with a null host. reconnAfterMills and
     * disableAutoReconnect pass through unchanged.
     */
    public static void manualDisconnect(String host, int reconnAfterMills, boolean disableAutoReconnect) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                PLog.w(TAG, "TitanLogic.ManualDisconnect but so not load succ");
                return;
            }
            Logger.i(TAG, "ManualDisconnect:" + host
                    + "  delayMills:" + reconnAfterMills
                    + "  disableReconn:" + disableAutoReconnect);

            // A null host is logged above but not sent to native code.
            if (host != null) {
                Java2C.ManualDisconnect(host, reconnAfterMills, disableAutoReconnect);
            }
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.ManualDisconnect e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.ManualDisconnect");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Single-key form used by the config listeners that loadAbAndConfigKeys registers after its
     * initial batchUpdateKVConfig.
     */
    public static void updateKVConfig(String key, String value) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.UpdateKVConfig but so not load succ");
                return;
            }
            Java2C.UpdateKVConfig(key, value);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.UpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdateKVConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Single-host form of onHostCnameMapChange. The needGslb flag is forwarded unchanged and
     * appears in the log under the label needRecon.
     */
    public static void onHostCnameChange(String host, String cname, boolean needGslb) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnHostCnameChange but so not load succ");
                return;
            }

            Logger.i(TAG, "OnHostCnameChange:origin:%s cname:%s ,needRecon:%s", host, cname, needGslb);
            Java2C.OnHostCnameChange(host, cname, needGslb);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnHostCnameChange e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnHostCnameChange");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * ports and ips go to native code as separate arrays, with no Java-side null or length check.
     * isBackupIpsList is forwarded unchanged.
     */
    public static void setHostIpConfig(String host, int[] ports, String[] ips, boolean isBackupIpsList) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostIpConfig but so not load succ");
                return;
            }

            Java2C.SetHostIpConfig(host, ports, ips, isBackupIpsList);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostIpConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }


    /**
     * Arrays.toString prints "null" for a null ips array, so logging cannot throw before the
     * native call. clearBlackIps takes only the host.
     */
    public static void setBlackIps(String host, String[] ips) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetBlackIps but so not load succ");
                return;
            }
            Logger.i(TAG, "SetBlackIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetBlackIps(host, ips);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetBlackIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }


    /**
     * A null map returns before the try without any log line. Otherwise the whole Integer-keyed
     * map is logged with toString and passed to native code.
     */
    public static void setHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> heartbeatInterval) {
        if (null != heartbeatInterval) {
            try {
                if (!TitanSoManager.isSoLoaded()) {
                    Logger.w(TAG, "TitanLogic.SetHeartbeatInterval but so not load succ");
                    return;
                }
                Logger.i(TAG, "SetHeartbeatInterval:%s", heartbeatInterval.toString());
                Java2C.SetHeartbeatInterval(heartbeatInterval);
            } catch (Throwable e) {
                Logger.e(TAG, "TitanLogic.SetHeartbeatInterval e:%s", Log.getStackTraceString(e));
                Map<String, String> dataMap = new HashMap<>();
                NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHeartbeatInterval");
                NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
                reportException(dataMap);
            }
        }
    }

    /**
     * realtime is forwarded unchanged; loadAbAndConfigKeys passes false for its initial load.
     */
    public static void batchUpdateAbConfig(HashMap<String, Boolean> abConfigMaps, boolean realtime) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.BatchUpdateAbConfig but so not load succ");
                return;
            }
            // Null or empty maps are skipped without a log line. batchUpdateKVConfig and
            // batchUpdateExpConfig log an error in the same case.
            if (null != abConfigMaps && abConfigMaps.size() > 0) {
                Java2C.BatchUpdateAbConfig(abConfigMaps, realtime);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.BatchUpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.BatchUpdateAbConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }


    /**
     * Sink for the failure maps built in the catch blocks. It only formats the map through
     * Logger.e and accepts null by printing "null".
     */
    private static void reportException(Map<String, String> dataMap) {
        Logger.e(TAG, "dataMap:%s", null == dataMap ? "null" : dataMap.toString());

    }

    /**
     * Tells native code whether the app is in the foreground. Because the early return comes
     * first, PULL_LIVE is cleared only when the library is loaded.
     */
    public static void onForeground(boolean isForeground) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnForeground but so not load succ");
                return;
            }
            // Entering the foreground clears PULL_LIVE. Going to the background leaves it as it
            // was, so only foreground events change it here.
            if (isForeground) {
                PULL_LIVE = false;
                Logger.i(TAG, "PULL_LIVE set false because of foreground true!");
            }
            Java2C.OnForeground(isForeground);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnForeground e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnForeground");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Both flags are forwarded together in one call, so native code always receives a consistent
     * pair.
     */
    public static void updatePowerStatus(boolean isCharging, boolean powerSaver) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.UpdatePowerStatus but so not load succ");
                return;
            }

            Java2C.UpdatePowerStatus(isCharging, powerSaver);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.UpdatePowerStatus e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdatePowerStatus");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Passes the raw response bytes to native code without inspecting or copying them on the Java
     * side.
     */
    public static void onMulticastSyncResp(byte[] body) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnMulticastSyncResp but so not load succ");
                return;
            }
            Java2C.OnMulticastSyncResp(body);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnMulticastSyncResp e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnMulticastSyncResp");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Logs and forwards the multicast group list. Both an empty array and null reach native code
     * as null.
     */
    public static void setMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetMulticastGroupList but so not load succ");
                return;
            }
            // An empty array takes this branch. A null array skips it and is passed through
            // directly below, logged as "null" by Arrays.toString.
            if (null != multicastGroupInfos && multicastGroupInfos.length == 0) {
                Logger.i(TAG, "multicastGroupInfos:null");
                Java2C.SetMulticastGroupList(null);
                return;
            }
            Logger.i(TAG, "multicastGroupInfos:" + Arrays.toString(multicastGroupInfos));
            Java2C.SetMulticastGroupList(multicastGroupInfos);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.SetMulticastGroupList e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetMulticastGroupList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * An empty array is still forwarded to native code; only null is filtered.
     */
    public static void updateShardInfoList(StShardInfo[] stShards) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.UpdateShardInfoList but so not load succ");
                return;
            }
            // A null array is skipped without any log line.
            if (null != stShards) {
                Logger.i(TAG, "UpdateShardInfoList:%s", Arrays.toString(stShards));
                Java2C.UpdateShardInfoList(stShards);
            }
        } catch (Throwable ex) {
            PLog.e(TAG, "TitanLogic.UpdateShardInfoList e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdateShardInfoList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the array as given; Arrays.toString keeps the log line safe for null.
     */
    public static void setGslbIps(String[] ips) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetGslbIps but so not load succ");
                return;
            }
            Logger.i(TAG, "SetGslbIps:%s", Arrays.toString(ips));
            Java2C.SetGslbIps(ips);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetGslbIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetGslbIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Two arrays are forwarded as given, with no Java-side check that they are non-null or of
     * equal length.
     */
    public static void setHostPort(String[] host, int[] port) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostPort but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHostPort:hosts:%s ,ports:%s", Arrays.toString(host), Arrays.toString(port));
            Java2C.SetHostPort(host, port);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostPort e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostPort");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Five arrays are forwarded in one call after logging; how they line up is left to native
     * code.
     */
    public static void setHostConfig(String[] host, int[] ports, String[] backupIps, String[] debugIps, int[] debugPorts) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostConfig but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHostConfig:host:%s ,ports:%s backupIps:%s debugIps:%s, debugPorts:%s", Arrays.toString(host),
                    Arrays.toString(ports), Arrays.toString(backupIps), Arrays.toString(debugIps), Arrays.toString(debugPorts));
            Java2C.SetHostConfig(host, ports, backupIps, debugIps, debugPorts);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Host and backup-IP arrays are forwarded as given after logging.
     */
    public static void setHostBackupIps(String[] host, String[] backupIps) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostBackupIps but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHostBackupIps:hosts:%s ,backupIps:%s", Arrays.toString(host), Arrays.toString(backupIps));
            Java2C.SetHostBackupIps(host, backupIps);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostBackupIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostBackupIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Hosts, debug ips and ports are forwarded as given after logging; no length check is made
     * here.
     */
    public static void setHostDebugIp(String[] host, String[] ips, int[] ports) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostDebugIp but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHostDebugIp:hosts:%s,debugIps:%s ports:%s", Arrays.toString(host), Arrays.toString(ips), Arrays.toString(ports));
            Java2C.SetHostDebugIp(host, ips, ports);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostDebugIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostDebugIp");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Private end point of SetDowngradeConfig: values[i] applies to key[i]. It catches Throwable
     * itself, so a native failure is reported here instead of reaching SetDowngradeConfig's
     * Exception-only catch.
     */
    private static void setDowngradeConfigArrays(String[] taskDowngradeDescList, boolean[] taskDowngradeValues) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }
            // Logs both arrays in full before the native call, so the exact pairs sent can be read
            // from the log.
            Logger.i(TAG, "SetDowngradeConfig keys:%s \n values:%s", Arrays.toString(taskDowngradeDescList), Arrays.toString(taskDowngradeValues));
            Java2C.SetDowngradeConfig(taskDowngradeDescList, taskDowngradeValues);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetDowngradeConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetDowngradeConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Returns true only when native Init ran without throwing. false covers both an unloaded
     * library and a thrown call. It does not depend on init having been called.
     */
    public static boolean init2(StNovaSetupConfig stNovaSetupConfig) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.Init but so not load succ");
                return false;
            }

            Java2C.Init(stNovaSetupConfig);
            return true;
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.Init e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.Init");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
            return false;
        }
    }

    /**
     * false is also the fallback for an unloaded library or an exception, so a false result does
     * not separate "not ready" from "could not ask".
     */
    public static boolean isSessionReady(String bizname, boolean styleXlong) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.IsSessionReady but so not load succ");
                return false;
            }
            return Java2C.IsSessionReady(bizname, styleXlong);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.IsSessionReady e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.IsSessionReady");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
            return false;
        }
    }

    /**
     * Returns true only when a non-null array reached native code without throwing. Null input, an
     * unloaded library and any exception all give false. Its only caller, onPreLinkInfoChange,
     * already rejects null and empty arrays.
     */
    private static boolean updatePreLinkInfoConfig(StPreLinkShardInfoItem[] stPreLinkShardInfoItems) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                PLog.w(TAG, "TitanLogic.UpdatePreLinkInfoConfig but so not load succ");
                return false;
            }
            Logger.i(TAG, "UpdatePreLinkInfoConfig:%s", Arrays.toString(stPreLinkShardInfoItems));
            if (null != stPreLinkShardInfoItems) {
                Java2C.UpdatePreLinkInfoConfig(stPreLinkShardInfoItems);
                return true;
            }
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.RefreshGslb e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.RefreshGslb");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
        return false;
    }

    /**
     * Returns null when the library is not loaded, Nova is not initialised, or the native call or
     * list parse throws. Otherwise it returns the list that JSONFormatUtils.fromJson2List parses
     * from the native JSON array into AllRedirectInfoItem objects.
     */
    public static List<AllRedirectInfoItem> getAllBizRedirectInfo(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int netType, boolean new_redirect) {
        List<AllRedirectInfoItem> redirectInfos = null;
        String result = "";
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetHostByNameFromNova but so not load succ");
                return null;
            }
            if (!NovaWrapper.isInited()) {
                Logger.w(TAG, "GetAllBizRedirectInfo nova not init!");
                return null;
            }
            Logger.i(TAG, "GetAllBizRedirectInfo:origin:%s,shardKey:%s,shardValue:%s,shardBizUnit:%s,preloadBizList:%s ,syncTime:%d allowExpired:%s",
                    hostName, shardKey, shardValue, shardBizUnit, preloadBizList, netType, new_redirect);
            // result starts as "" so the final log line has a value even when this call throws.
            result = Java2C.GetAllBizRedirectInfo(hostName, shardKey,
                    shardValue, shardBizUnit, preloadBizList, netType, new_redirect);
            // The parsed list comes directly from the library helper; what it returns for an empty
            // or malformed string is decided there.
            redirectInfos = JSONFormatUtils.fromJson2List(result, AllRedirectInfoItem.class);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.GetAllBizRedirectInfo e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetAllBizRedirectInfo");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
        // Outside the try, so failures are traced too. If the native call throws, redirectInfos is
        // null beside an empty raw result. If only parsing throws, the raw reply is logged beside
        // null.
        Logger.i(TAG, "GetAllBizRedirectInfo result:%s,originReslut:%s", redirectInfos, result);

        return redirectInfos;
    }


    /**
     * Sends a change signal with no arguments to native code; returns quietly when the library is
     * missing.
     */
    public static void onAppInfoChange() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnAppInfoChange but so not load succ");
                return;
            }

            Java2C.OnAppInfoChange();
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnAppInfoChange e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnAppInfoChange");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * The level is logged and forwarded as an int without range checking.
     */
    public static void setTitanLogLevel(int level) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetTitanLogLevel but so not load succ");
                return;
            }
            Logger.i(TAG, "SetTitanLogLevel:%d", level);
            Java2C.SetTitanLogLevel(level);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetTitanLogLevel e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetTitanLogLevel");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * type and both regex strings pass through unchanged. The patterns are not compiled or
     * validated on the Java side.
     */
    public static void setHostFilter(int type, String whiteRegex, String blackRegex) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostFilter but so not load succ");
                return;
            }
            Logger.i(TAG, "SetHostFilter:type:%s,whiteRegex:%s blackRegex:%s", type, whiteRegex, blackRegex);
            Java2C.SetHostFilter(type, whiteRegex, blackRegex);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostFilter e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostFilter");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * An id of -1 from a failed startTitanTask is forwarded like any other id.
     */
    public static void cancelTitanTask(long id) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.CancelTitanTask but so not load succ");
            }
            Java2C.CancelTitanTask(id);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.CancelTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.CancelTitanTask");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the URL string unchanged; a missing library returns with a warning.
     */
    public static void setMulticastHttpSyncUrl(String url) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetMulticastHttpSyncUrl but so not load succ");
                return;
            }
            Java2C.SetMulticastHttpSyncUrl(url);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetMulticastHttpSyncUrl e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetMulticastHttpSyncUrl");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Single-key form used by the experiment listeners that loadAbAndConfigKeys registers after
     * batchUpdateExpConfig.
     */
    public static void updateExpConfig(String key, String value) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.UpdateExpConfig but so not load succ");
                return;
            }
            Java2C.UpdateExpConfig(key, value);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.UpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdateExpConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Single-key form used by both kinds of AB listener in loadAbAndConfigKeys.
     */
    public static void updateAbConfig(String key, boolean value) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.UpdateAbConfig but so not load succ");
                return;
            }
            Java2C.UpdateAbConfig(key, value);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.UpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.UpdateAbConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Same argument shape as setHostIpConfig, but sent to native SetHostDebugIpConfig.
     */
    public static void setHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isBackupIpsList) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetHostDebugIpConfig but so not load succ");
                return;
            }

            Java2C.SetHostDebugIpConfig(host, ports, ips, isBackupIpsList);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetHostDebugIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetHostDebugIpConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Logs the host and the full list, then forwards them; clearWhiteIps takes only the host.
     */
    public static void setWhiteIps(String host, String[] ips) {

        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetWhiteIps but so not load succ");
                return;
            }
            Logger.i(TAG, "SetWhiteIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetWhiteIps(host, ips);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetWhiteIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards a map of host keys to shard info for a batch refresh.
     */
    public static void batchRefreshGslb(HashMap<String, StShardInfo> gslbParamsMap) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.BatchRefreshGslb but so not load succ");
                return;
            }

            // A null map returns with an info log. An empty map is still forwarded.
            if (null == gslbParamsMap) {
                Logger.i(TAG, "BatchRefreshGslb map is null");
                return;
            }
            Java2C.BatchRefreshGslb(gslbParamsMap);
        } catch (Throwable ex) {
            PLog.e(TAG, "TitanLogic.BatchRefreshGslb e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.BatchRefreshGslb");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * realtime is forwarded unchanged; loadAbAndConfigKeys passes false and may pass an empty map
     * when every config key was blank.
     */
    public static void batchUpdateKVConfig(HashMap<String, String> configMaps, boolean realtime) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.BatchUpdateKVConfig but so not load succ");
                return;
            }

            // An empty map also ends in the "configMaps is null" log, so that message covers both
            // null and empty.
            if (null != configMaps && configMaps.size() > 0) {
                Java2C.BatchUpdateKVConfig(configMaps, realtime);
            } else {
                Logger.e(TAG, "configMaps is null");
            }
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.BatchUpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.BatchUpdateKVConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Builds a tracker map before the library check so both outcomes are reported under
     * TITAN_TRACKER_ID. Example: a change with the library loaded reports {netIdChange=true,
     * soLoadSucc=true} after the native call.
     */
    public static void onNetWorkChanged(boolean networkChange) {
        try {
            Map<String, String> mapTracker = new HashMap<>();
            // Concatenating "" with a boolean gives the string "true" or "false".
            mapTracker.put("netIdChange", "" + networkChange);
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnNetWorkChanged but so not load succ");
                mapTracker.put("soLoadSucc", "false");
                // Reported at once, even though nothing is sent to native code.
                ITracker.cmtKV().reportKv(TITAN_TRACKER_ID, mapTracker);
                return;
            } else {
                mapTracker.put("soLoadSucc", "true");
            }

            Java2C.OnNetWorkChanged(networkChange);
            // Reached only if the native call returned, so a throwing native call sends no tracker
            // record.
            ITracker.cmtKV().reportKv(TITAN_TRACKER_ID, mapTracker);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnNetWorkChanged e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnNetWorkChanged");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * 0 is the fallback id when the library is not loaded or the call throws.
     */
    public static long getNextTaskId() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetNextTaskId but so not load succ");
                return 0;
            }
            return Java2C.GetNextTaskId();
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.GetNextTaskId e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetNextTaskId");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
            return 0;
        }
    }

    /**
     * Logs and forwards the host; a missing library returns with a warning.
     */
    public static void cancelDns(String host) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.CancelDns but so not load succ");
                return;
            }
            Logger.i(TAG, "CancelDns:%s", host);
            Java2C.CancelDns(host);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.CancelDns e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.CancelDns");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Passes an ip taken from a banner to native code, together with the needGslb flag.
     */
    public static void bannerUpdateIp(String ipGetFromBanner, boolean needGslb) {
        try {
            // The empty check comes before the library check, so a null or empty ip logs an error
            // and returns even when the library is missing.
            if (TextUtils.isEmpty(ipGetFromBanner)) {
                Logger.e(TAG, "BannerUpdateIp ip is null");
                return;
            }

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.BannerUpdateIp:%s but so not load succ", ipGetFromBanner);
                return;
            }

            Java2C.BannerUpdateIp(ipGetFromBanner, needGslb);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.BannerUpdateIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.BannerUpdateIp");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * An empty or null map is logged as "expMaps is null" and not sent. loadAbAndConfigKeys passes
     * false for realtime on its initial load.
     */
    public static void batchUpdateExpConfig(HashMap<String, String> expMaps, boolean realtime) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.BatchUpdateExpConfig but so not load succ");
                return;
            }

            if (null != expMaps && expMaps.size() > 0) {
                Java2C.BatchUpdateExpConfig(expMaps, realtime);
            } else {
                Logger.e(TAG, "expMaps is null");
            }
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.BatchUpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.BatchUpdateExpConfig");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the on/off flag to native SetPushLogOpen; any Throwable is logged and reported.
     */
    public static void setPushLogOpen(boolean isOpen) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetPushLogOpen but so not load succ");
            }

            Java2C.SetPushLogOpen(isOpen);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetPushLogOpen e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetPushLogOpen");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Returns the native key-list string, which loadAbAndConfigKeys parses with
     * OptNetUtils.parseStringList. null on an unloaded library or a failure, which that caller
     * treats as an empty list.
     */
    public static String getAbTestKeyList() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetAbTestKeyList but so not load succ");
                return null;
            }

            return Java2C.GetAbTestKeyList();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetAbTestKeyList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return null;
        }
    }

    /**
     * The string is logged in full before forwarding.
     */
    public static void setUa(String ua) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetUa but so not load succ");
                return;
            }

            Logger.i(TAG, "SetUa:%s", ua);
            Java2C.SetUa(ua);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetUa e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetUa");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Null or empty maps are rejected with an error log before anything reaches native code.
     * needGslb is forwarded unchanged.
     */
    public static void onHostCnameMapChange(HashMap<String, String> host2cnameMap, boolean needGslb) {

        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnHostCnameMapChange but so not load succ");
                return;
            }
            if (null == host2cnameMap || host2cnameMap.size() <= 0) {
                Logger.e(TAG, "OnHostCnameMapChange:map is null");
                return;
            }
            Logger.i(TAG, "OnHostCnameMapChange:maps:%s,needRecon:%s", host2cnameMap, needGslb);
            Java2C.OnHostCnameMapChange(host2cnameMap, needGslb);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnHostCnameMapChange e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnHostCnameMapChange");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * Forwards the flag to native SetCloseSvrPing; any Throwable is logged and reported.
     */
    public static void setCloseSvrPing(boolean isClose) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetCloseSvrPing but so not load succ");
            }

            Java2C.SetCloseSvrPing(isClose);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetCloseSvrPing e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetCloseSvrPing");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Key list for the second AB phase of loadAbAndConfigKeys, whose values come from
     * AbTest.isTrue rather than isFlowControl. Returns null on failure.
     */
    public static String getNewVersionAbTestKeyList() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetNewVersionAbTestKeyList but so not load succ");
                return null;
            }

            return Java2C.GetNewVersionAbTestKeyList();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetNewVersionAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetNewVersionAbTestKeyList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return null;
        }
    }

    /**
     * The id is logged in both the warning and the info line, so a change dropped for lack of the
     * library still shows which id was lost.
     */
    public static void onTitanIdChange(String titanId) {

        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnTitanIdChange:%s but so not load succ", titanId);
                return;
            }

            Logger.i(TAG, "OnTitanIdChange:%s", titanId);
            Java2C.OnTitanIdChange(titanId);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnTitanIdChange e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnTitanIdChange");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Forwards the flag to native SetCloseInvokeAppEvent; a missing library returns with a
     * warning.
     */
    public static void setCloseInvokeAppEvent(boolean isClose) {

        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetCloseInvokeAppEvent but so not load succ");
                return;
            }

            Java2C.SetCloseInvokeAppEvent(isClose);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetCloseInvokeAppEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetCloseInvokeAppEvent");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Key list for the config phase of loadAbAndConfigKeys, whose values are read from
     * Configuration. null on failure.
     */
    public static String getKVKeyList() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetKVKeyList but so not load succ");
                return null;
            }

            return Java2C.GetKVKeyList();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetKVKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetKVKeyList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return null;
        }
    }

    /**
     * Logs and forwards the host; setBlackIps is the call that supplies the list.
     */
    public static void clearBlackIps(String host) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.ClearBlackIps but so not load succ");
                return;
            }
            Logger.i(TAG, "ClearBlackIps:host:%s", host);
            Java2C.ClearBlackIps(host);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.ClearBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.ClearBlackIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * getCloseGslb reads the native value back; this setter logs the flag before forwarding it.
     */
    public static void setCloseGslb(boolean isClose) {
        try {

            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetCloseGslb but so not load succ");
                return;
            }
            Logger.i(TAG, "SetCloseGslb:%s", isClose);
            Java2C.SetCloseGslb(isClose);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetCloseGslb");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }


    /**
     * Key list for the experiment-string phase of loadAbAndConfigKeys. null on failure.
     */
    public static String getExpKeyList() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetExpKeyList but so not load succ");
                return null;
            }

            return Java2C.GetExpKeyList();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetExpKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetExpKeyList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return null;
        }
    }

    /**
     * Logs and forwards the host; setWhiteIps is the call that supplies the list.
     */
    public static void clearWhiteIps(String host) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.ClearWhiteIps but so not load succ");
                return;
            }
            Logger.i(TAG, "ClearWhiteIps:host:%s", host);
            Java2C.ClearWhiteIps(host);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.ClearWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.ClearWhiteIps");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Separate from onForeground: it forwards only the flag and does not touch PULL_LIVE.
     */
    public static void onForegroundForNova(boolean isForeground) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnForegroundForNova but so not load succ");
                return;
            }
            Logger.i(TAG, "OnForegroundForNova:%s", isForeground);
            Java2C.OnForegroundForNova(isForeground);
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnForegroundForNova e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnForegroundForNova");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Reads titan.backgroundReconnectTimeout from Configuration and takes its timeout field; no
     * native library is needed. Example: {"timeout":30000} gives 30000. An empty config, a missing
     * field or malformed JSON gives 0.
     */
    public static long getBackgroundReconnectTimeout() {
        String config = Configuration.getInstance().getConfiguration("titan.backgroundReconnectTimeout", "");
        Logger.i(TAG, "getBackgroundReconnectTimeout:config:%s", config);
        long result = 0;
        try {
            if (!TextUtils.isEmpty(config)) {
                // A parse error here is caught below and only logged, so result keeps its initial
                // 0.
                JSONObject jsonObj = new JSONObject(config);
                result = jsonObj.optLong("timeout", 0);
            }

        } catch (Throwable ex) {
            Logger.e(TAG, "getBackgroundReconnectTimeout:e:%s", NullSafeOps.safeThrowableMessage(ex));
        }
        return result;
    }

    /**
     * Always returns a non-null object. Empty input gives the untouched default, missing fields
     * fall back to "" or 0, and a parse error leaves the fields set before it. Example:
     * {"redirect":"h","gslbcache":1,"ext_map":{"k":"v"}} gives redirect h, gslbcache 1,
     * httpdnscache 0, uidstate 0 and extMap {k=v}.
     */
    private static StHostRedirectInfo parseHostRedirectInfo(String result) {
        StHostRedirectInfo stGslbRedirectInfo = new StHostRedirectInfo();
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObj = new JSONObject(result);
                stGslbRedirectInfo.redirect = jsonObj.optString("redirect", "");
                stGslbRedirectInfo.gslbcache = jsonObj.optInt("gslbcache", 0);
                stGslbRedirectInfo.httpdnscache = jsonObj.optInt("httpdnscache", 0);
                stGslbRedirectInfo.uidstate = jsonObj.optInt("uidstate", 0);
                // optJSONObject yields null when ext_map is missing or not an object. In both
                // cases extMap becomes an empty map rather than null.
                JSONObject extJsonObject = jsonObj.optJSONObject("ext_map");
                Map<String, String> extMap = new HashMap<>();
                if (extJsonObject != null) {
                    Iterator<String> iterator = extJsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key != null) {
                            // optString stores non-string values in their string form.
                            extMap.put(key, extJsonObject.optString(key, ""));
                        }
                    }
                }
                // Assigned only inside the non-empty branch, so an empty result leaves extMap at
                // the object's default.
                stGslbRedirectInfo.extMap = extMap;

            }

        } catch (Throwable ex) {
            Logger.e(TAG, "parseStHostRedirectInfo:" + NullSafeOps.safeThrowableMessage(ex));
        }
        return stGslbRedirectInfo;
    }

    /**
     * Forwards a no-argument wake signal; a missing library returns with a warning.
     */
    public static void onSuspendWake() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnSuspendWake but so not load succ");
                return;
            }
            Java2C.OnSuspendWake();
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnSuspendWake e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnSuspendWake");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Logs the flag and forwards it to native SetForceIpv6.
     */
    public static void setForceIpv6(boolean isForce) {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.SetForceIpv6 but so not load succ");
                return;
            }
            Logger.i(TAG, "SetForceIpv6:maps:%s", isForce);
            Java2C.SetForceIpv6(isForce);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.SetForceIpv6 e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.SetForceIpv6");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }

    /**
     * Same layout as parseHostRedirectInfo without the redirect field, plus ipv4 and ipv6 arrays.
     * Example: {"gslbcache":1,"ipv4":["a"]} gives gslbcache 1, ipv4 [a], and ipv6 from a missing
     * array.
     */
    private static StHostResolveResult parseHostResolveResult(String result) {
        StHostResolveResult hostResolveResult = new StHostResolveResult();
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObj = new JSONObject(result);
                hostResolveResult.gslbcache = jsonObj.optInt("gslbcache", 0);
                hostResolveResult.httpdnscache = jsonObj.optInt("httpdnscache", 0);
                hostResolveResult.uidstate = jsonObj.optInt("uidstate", 0);
                JSONObject extJsonObject = jsonObj.optJSONObject("ext_map");
                Map<String, String> extMap = new HashMap<>();
                if (extJsonObject != null) {
                    Iterator<String> iterator = extJsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key != null) {
                            extMap.put(key, extJsonObject.optString(key, ""));
                        }
                    }
                }
                hostResolveResult.extMap = extMap;

                // optJSONArray returns null for a missing or non-array field;
                // OptNetUtils.toStringList decides what list that becomes.
                hostResolveResult.ipv4 = OptNetUtils.toStringList(jsonObj.optJSONArray("ipv4"));
                hostResolveResult.ipv6 = OptNetUtils.toStringList(jsonObj.optJSONArray("ipv6"));

            }

        } catch (Throwable ex) {
            Logger.e(TAG, "parseStHostResolveResult:" + NullSafeOps.safeThrowableMessage(ex));
        }
        return hostResolveResult;
    }

    /**
     * Unlike the other key-list getters, falls back to an empty string rather than null.
     */
    public static String getDowngradeKeyList() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetDowngradeKeyList but so not load succ");
                return "";
            }

            return Java2C.GetDowngradeKeyList();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetDowngradeKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetDowngradeKeyList");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return "";
        }
    }

    /**
     * Must run before start. It initialises PlatformComm with the context and handler, then sets
     * initialized. If PlatformComm.init throws, the flag stays false and start keeps refusing. It
     * has no library check and no guard against repeated calls.
     */
    public static void init(Context context, Handler handler) {
        PlatformComm.init(context, handler);
        initialized = true;
    }

    /**
     * Returns an IPStackType code. 0, equal to UNKNOW, is also the fallback when the library is
     * not loaded or the call throws.
     */
    public static int checkLocalIpStack() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.CheckLocalIpStack but so not load succ");
                return 0;
            }

            return Java2C.CheckLocalIpStack();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.CheckLocalIpStack e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.CheckLocalIpStack");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
            return 0;
        }
    }

    /**
     * Fills gslbcache, httpdnscache, uidstate and iptype with a default of 0, ext_map as in the
     * other parsers, and ips from the ips array. Example: {"gslbcache":2,"cname":"c","ips":["a"]}
     * gives gslbcache 2, redirect c, ips [a] and the other ints 0.
     */
    private static StHostByNameFromNovaResult parseHostByNameFromNovaResult(String result) {
        StHostByNameFromNovaResult hostByNameFromNovaResult = new StHostByNameFromNovaResult();
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObj = new JSONObject(result);
                hostByNameFromNovaResult.gslbcache = jsonObj.optInt("gslbcache", 0);
                hostByNameFromNovaResult.httpdnscache = jsonObj.optInt("httpdnscache", 0);
                hostByNameFromNovaResult.uidstate = jsonObj.optInt("uidstate", 0);
                hostByNameFromNovaResult.iptype = jsonObj.optInt("iptype", 0);
                JSONObject extJsonObject = jsonObj.optJSONObject("ext_map");
                Map<String, String> extMap = new HashMap<>();
                if (extJsonObject != null) {
                    Iterator<String> iterator = extJsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key != null) {
                            extMap.put(key, extJsonObject.optString(key, ""));
                        }
                    }
                }
                hostByNameFromNovaResult.extMap = extMap;
                // The JSON field is named cname, but its value is stored in redirect.
                hostByNameFromNovaResult.redirect = jsonObj.optString("cname", "");
                hostByNameFromNovaResult.ips = OptNetUtils.toStringList(jsonObj.optJSONArray("ips"));
            }

        } catch (Throwable ex) {
            Logger.e(TAG, "parseStHostByNameFromNovaResult:" + NullSafeOps.safeThrowableMessage(ex));
        }
        return hostByNameFromNovaResult;
    }


    /**
     * Releases the native side; a missing library returns with a warning.
     */
    public static void release() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.Release but so not load succ");
                return;
            }
            Java2C.Release();
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.Release e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.Release");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }

    /**
     * false is both the default and the value after a thrown call. The final log records the
     * returned value, except on the early return.
     */
    public static boolean getCloseGslb() {
        boolean result = false;
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.GetCloseGslb but so not load succ");
                return false;
            }
            result = Java2C.GetCloseGslb();
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.GetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.GetCloseGslb");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
        Logger.i(TAG, "GetCloseGslb:%s", result);
        return result;
    }

    /**
     * Logs and forwards a no-argument change signal; separate from onNetWorkChanged, which also
     * reports to the tracker.
     */
    public static void onNetWorkChangeForNova() {
        try {
            if (!TitanSoManager.isSoLoaded()) {
                Logger.w(TAG, "TitanLogic.OnNetWorkChangeForNova but so not load succ");
                return;
            }
            Logger.i(TAG, "OnNetWorkChangeForNova");
            Java2C.OnNetWorkChangeForNova();
        } catch (Throwable ex) {
            Logger.e(TAG, "TitanLogic.OnNetWorkChangeForNova e:%s", Log.getStackTraceString(ex));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.OnNetWorkChangeForNova");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(ex));
            reportException(dataMap);
        }
    }


    /**
     * Pulls the current pre-link shard list from the app's biz delegate and forwards it only when
     * non-empty. It has no try, so a Throwable while reading the delegate reaches the caller.
     */
    public static void onPreLinkInfoChange() {
        StPreLinkShardInfoItem[] stPreLinkShardInfoItems = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardInfo();
        if (null != stPreLinkShardInfoItems && stPreLinkShardInfoItems.length > 0) {
            boolean result = updatePreLinkInfoConfig(stPreLinkShardInfoItems);
            Logger.i(TAG, "onPreLinkInfoChange:result:%s,stPreLinkShardInfoItems:%s", result, Arrays.toString(stPreLinkShardInfoItems));
        } else {
            Logger.i(TAG, "onPreLinkInfoChange:result:null");
        }
    }

    /**
     * Body guarded by a double check around initLock. It walks four key lists from native code in
     * order: AB keys, new-version AB keys, config keys and experiment keys. For each list it first
     * sends every current value in one batch, then registers a per-key listener for later changes.
     * Sending the batch before registering means native code holds a full snapshot before any
     * single update arrives.
     */
    public static void loadAbAndConfigKeys() {//一次加载
        if (!abConfigLoaded) {
            synchronized (initLock) {
                long startInitTime = SystemClock.elapsedRealtime();

                if (!abConfigLoaded) {
                    // Phase one: values come from AbTest.instance().isFlowControl with default
                    // false. Example: keys [a, "", b] give a map with a and b only, because blank
                    // keys are skipped in both loops.
                    String abListKeys = getAbTestKeyList();
                    if (!TextUtils.isEmpty(abListKeys)) {
                        List<String> abKeyList = OptNetUtils.parseStringList(abListKeys);
                        if (null != abKeyList && NullSafeOps.safeListSize(abKeyList) > 0) {
                            HashMap<String, Boolean> abConfigMap = new HashMap<>();
                            for (int i = 0; i < NullSafeOps.safeListSize(abKeyList); i++) {
                                String key = NullSafeOps.safeListGet(abKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    boolean value = AbTest.instance().isFlowControl(key, false);
                                    NullSafeOps.safeHashMapPut(abConfigMap, key, value);
                                }
                            }
                            // Sent only when the parsed list had entries. A list of only blank
                            // keys sends an empty map, which batchUpdateAbConfig drops.
                            batchUpdateAbConfig(abConfigMap, false);

                            for (int i = 0; i < NullSafeOps.safeListSize(abKeyList); i++) {
                                String key = NullSafeOps.safeListGet(abKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Each listener captures its own key, so a change re-reads
                                    // only that key with the same default and pushes it through
                                    // updateAbConfig.
                                    AbTest.instance().staticRegisterABChangeListener(key, false, new AbChangeCallback() {
                                        public void onAbChanged() {
                                            boolean value = AbTest.instance().isFlowControl(key, false);
                                            updateAbConfig(key, value);
                                            Logger.i(TAG, "upDateAb:key:" + key + "\t value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.i(TAG, "abListKeys is null ");
                    }
                    // Phase two: same flow as phase one, but values come from AbTest.isTrue and
                    // listeners register through AbTest.registerKeyChangeListener.
                    String abExpKeyListKeys = getNewVersionAbTestKeyList();
                    if (!TextUtils.isEmpty(abExpKeyListKeys)) {
                        List<String> abExpTestKeyList = OptNetUtils.parseStringList(abExpKeyListKeys);

                        if (null != abExpTestKeyList && NullSafeOps.safeListSize(abExpTestKeyList) > 0) {
                            HashMap<String, Boolean> abConfigMap = new HashMap<>();
                            for (int i = 0; i < NullSafeOps.safeListSize(abExpTestKeyList); i++) {
                                String key = NullSafeOps.safeListGet(abExpTestKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Default false, matching phase one, so a key unknown to
                                    // AbTest reaches native code as false.
                                    boolean value = AbTest.isTrue(key, false);
                                    NullSafeOps.safeHashMapPut(abConfigMap, key, value);
                                }
                            }
                            batchUpdateAbConfig(abConfigMap, false);
                            for (int i = 0; i < NullSafeOps.safeListSize(abExpTestKeyList); i++) {
                                String key = NullSafeOps.safeListGet(abExpTestKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    AbTest.registerKeyChangeListener(key, false, new ExpKeyChangeListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            boolean value = AbTest.isTrue(key, false);
                                            updateAbConfig(key, value);
                                            Logger.i(TAG, "upDateAb:key:" + key + "\t value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.i(TAG, "abExpKeyListJsonStr is null ");
                    }
                    // Phase three: string values come from Configuration with default "". Unlike
                    // the AB phases, the batch is sent even when the list parsed to nothing.
                    String configListKeys = getKVKeyList();
                    if (!TextUtils.isEmpty(configListKeys)) {
                        List<String> configKeyList = OptNetUtils.parseStringList(configListKeys);
                        HashMap<String, String> configMap = new HashMap<>();
                        if (null != configKeyList && NullSafeOps.safeListSize(configKeyList) > 0) {
                            for (int i = 0; i < NullSafeOps.safeListSize(configKeyList); i++) {
                                String key = NullSafeOps.safeListGet(configKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    String value = Configuration.getInstance().getConfiguration(key, "");
                                    NullSafeOps.safeHashMapPut(configMap, key, value);
                                }
                            }
                        }
                        // May receive an empty map, which batchUpdateKVConfig logs and does not
                        // forward.
                        batchUpdateKVConfig(configMap, false);

                        if (null != configKeyList && NullSafeOps.safeListSize(configKeyList) > 0) {
                            for (int i = 0; i < NullSafeOps.safeListSize(configKeyList); i++) {
                                String key = NullSafeOps.safeListGet(configKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    Configuration.getInstance().registerListener(key, new ConfigChangeListener() {
                                        @Override
                                        public void onConfigChanged(String key, String preValue, String curValue) {
                                            updateKVConfig(key, curValue);
                                            Logger.i(TAG, "key:" + key + "\t preValue:" + preValue + "\t curValue:" + curValue);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.i(TAG, "configListKeys is null");
                    }

                    // Phase four: experiment strings come from AbTest.getStringValue with default
                    // "", are pushed by batchUpdateExpConfig, and then go through updateExpConfig
                    // for each key on change.
                    String expKeyListKeys = getExpKeyList();
                    if (!TextUtils.isEmpty(expKeyListKeys)) {
                        List<String> expKeyList = OptNetUtils.parseStringList(expKeyListKeys);

                        HashMap<String, String> expConfigMap = new HashMap<>();

                        if (null != expKeyList && NullSafeOps.safeListSize(expKeyList) > 0) {
                            for (int i = 0; i < NullSafeOps.safeListSize(expKeyList); i++) {
                                String key = NullSafeOps.safeListGet(expKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    String value = AbTest.getStringValue(key, "");
                                    NullSafeOps.safeHashMapPut(expConfigMap, key, value);
                                }
                            }
                        }
                        // Sent even when empty, matching the config phase; batchUpdateExpConfig
                        // logs and drops an empty map.
                        batchUpdateExpConfig(expConfigMap, false);

                        if (null != expKeyList && NullSafeOps.safeListSize(expKeyList) > 0) {
                            for (int i = 0; i < NullSafeOps.safeListSize(expKeyList); i++) {
                                String key = NullSafeOps.safeListGet(expKeyList, i);
                                if (!TextUtils.isEmpty(key)) {
                                    AbTest.registerKeyChangeListener(key, false, new ExpKeyChangeListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            String value = AbTest.getStringValue(key, "");
                                            updateExpConfig(key, value);
                                            Logger.i(TAG, "UpdateExpConfig:key:" + key + " value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger.i(TAG, "expKeyListJsonStr is empty");
                    }

                    // Set after all four phases, even if every key list came back null or empty,
                    // so the library must be loaded before the first call for values to reach
                    // native code. A throw during a phase leaves the flag false, so a later call
                    // runs all phases again.
                    abConfigLoaded = true;
                }
            }
        }
    }

    /**
     * No library check: a missing native binding surfaces as a Throwable, which the catch logs and
     * reports.
     */
    public static void setIpv6First(boolean isFirst) {
        try {
            Java2C.SetIpv6First(isFirst);
        } catch (Throwable e) {
            Logger.e(TAG, "TitanLogic.setIpv6First e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            NullSafeOps.safeMapPut(dataMap, "method", "TitanLogic.setIpv6First");
            NullSafeOps.safeMapPut(dataMap, "exceptionStr", Log.getStackTraceString(e));
            reportException(dataMap);
        }
    }
}
