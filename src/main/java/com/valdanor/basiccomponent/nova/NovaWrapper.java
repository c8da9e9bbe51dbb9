/*
 * Static front for the native network logic in TitanLogic. It runs a one-time init on demand and
 * forwards host lookups, shard info, host filters and DNS/GSLB configs to the native side. Setters
 * called while TitanSoManager reports the library as not loaded buffer their values in static
 * fields, and init replays them through applyPendingConfig. init needs a delegate from
 * getDelegate, which prefers an instance of delegateClass and falls back to the one given to
 * setDefaultDelegate. The volatile initialized flag plus initLock make the init body run once,
 * even with concurrent callers.
 */
package com.valdanor.basiccomponent.nova;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.basiccomponent.titan.connectivity.ConnectionReceiver;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.List;

public class NovaWrapper {

    private static NovaDelegate defaultDelegate;
    /**
     * When set, getDelegate instantiates it through its no-arg constructor and prefers it over
     * defaultDelegate.
     */
    private static Class<? extends NovaDelegate> delegateClass;
    private static NovaDelegate cachedDelegate;
    private static boolean delegateLoaded = false;
    /**
     * initLock guards the init body; pendingLock guards foregroundRecord.
     */
    private static final Object initLock = new Object();
    private static final Object pendingLock = new Object();
    private static volatile boolean initialized;
    /**
     * -1 means no foreground change is pending; otherwise it holds the last tag received while the
     * library was not loaded.
     */
    private static int foregroundRecord = -1;
    private static StShardInfo[] shardInfoArray = null;
    private static StShardInfo defaultShardInfo = null;
    /**
     * Buffered host filters for types 1 and 2; empty strings mean there is nothing to replay.
     */
    private static String whiteRegexType1 = "";
    private static String whiteRegexType2 = "";
    private static String blackRegexType1 = "";
    private static String blackRegexType2 = "";
    /**
     * Unlike the other buffered values, these two are kept even after being forwarded, and init
     * sends them again.
     */
    private static StGslbConfig gslbConfig = null;
    private static StHttpDnsConfig httpDnsConfig = null;
    //网络状态变化监听
    private static ConnectionReceiver.NetworkStateListener networkListener = new ConnectionReceiver.NetworkStateListener() {
        // Only a change to available is forwarded; losing the network is not reported to the
        // native side.
        @Override
        public void onNetworkChanged(boolean available) {
            if (available) {
                TitanLogic.onNetWorkChanged(true);
            }
        }
    };

    /**
     * Returns null when no class is set or instantiation throws, e.g. when there is no accessible
     * no-arg constructor; the error is logged, not rethrown.
     */
    private static NovaDelegate createDelegate() {
        if (delegateClass != null) {
            try {

                return delegateClass.newInstance();
            } catch (Throwable e) {
                Logger.i("NovaWrapper", "newInstance :%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        return null;
    }

    /**
     * Returns true without timing anything when already initialized; otherwise runs init and logs
     * the scene, elapsed milliseconds and result.
     */
    private static boolean forceInitNova(String scene) {

        if (!isInited()) {
            long startTime = SystemClock.elapsedRealtime();
            boolean suc = init();
            Logger.w("NovaWrapper", "scene:" + scene + " forceInit Nova cost:" + (SystemClock.elapsedRealtime() - startTime) + " suc:" + suc);
            return suc;
        }
        return true;
    }

    /**
     * A failed creation is not remembered, so each later call tries createDelegate again before
     * falling back.
     */
    public static NovaDelegate getDelegate() {

        if (cachedDelegate == null) {
            cachedDelegate = createDelegate();
        }

        return cachedDelegate != null ? cachedDelegate : defaultDelegate;
    }

    public static void setDefaultDelegate(NovaDelegate defaultDelegate) {
        NovaWrapper.defaultDelegate = defaultDelegate;
        Logger.i("NovaWrapper", "setNovaDefalultDelegate");
    }

    /**
     * The fast path reads the volatile flag without locking. The library is loaded before initLock
     * is taken, and a load failure returns false without touching the delegate.
     */
    public static boolean init() {
        if (initialized) {
            return true;
        }

        long startTime = SystemClock.elapsedRealtime();
        if (!TitanSoManager.isSoLoaded() && !TitanSoManager.loadLibraryForNova()) {
            Logger.e("NovaWrapper", "loadLibraryForNova fail return");
            return false;
        }

        // Second check inside the lock: a thread that lost the race skips the body and reaches the
        // final return true.
        synchronized (initLock) {
            long prepareSoTime = SystemClock.elapsedRealtime();
            NovaDelegate delegate = getDelegate();
            if (delegate != null) {
                if (!initialized) {
                    long registerTime = SystemClock.elapsedRealtime();
                    TitanLogic.registerNativeXlog("libmarsxlog.so", TitanUtil.isDebugBuild(delegate.getApplicationContext()) ? 0 : 2);
                    StringBuilder timeSb = new StringBuilder();
                    timeSb.append("NovaInit:RegisterNativeXlog:").append(SystemClock.elapsedRealtime() - registerTime).append("\t");
                    long registerAbTime = SystemClock.elapsedRealtime();
                    TitanLogic.loadAbAndConfigKeys();
                    timeSb.append("NovaInit:initAndRegisterTitanAbAndConfig:").append(SystemClock.elapsedRealtime() - registerAbTime).append("\t");
                    long initTime = SystemClock.elapsedRealtime();
                    ConnectionReceiver.getsIntance().register(delegate.getApplicationContext(), networkListener);
                    TitanLogic.init(delegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                    //appLife 比较早的情况下并且如果在so 加载之前设置过了，则在此需要重新设置
                    applyPendingConfig();

                    // Read after the pending replay, so the delegate's default shard info
                    // overrides any value buffered earlier by setDefaultShardInfo.
                    StShardInfo defaultStShardInfo = delegate.getCurrentDefaultStShardInfo();
                    StNovaSetupConfig stConfig = delegate.getNovaConfig();

                    if (defaultStShardInfo != null) {
                        setDefaultShardInfo(defaultStShardInfo);
                    } else {
                        Logger.e("NovaWrapper", "currentDefaultStShardInfo is null");
                    }

                    if (stConfig != null) {
                        TitanLogic.init2(stConfig);
                    } else {
                        Logger.e("NovaWrapper", "novaConfig is null");
                    }

                    // Sends again the configs stored by setGslbConfig or setHttpDnsConfig,
                    // including any set before the library loaded.
                    if (gslbConfig != null) {
                        setGslbConfig(gslbConfig);
                    }

                    if (httpDnsConfig != null) {
                        setHttpDnsConfig(httpDnsConfig);
                    }

                    // Set only after every step, so a fast-path reader never sees true before init
                    // has finished.
                    initialized = true;
                    long endTime = SystemClock.elapsedRealtime();
                    timeSb.append("NovaInit Init Suc:").append(endTime - initTime);
                    Logger.i("NovaWrapper", timeSb.toString());
                    return true;
                }
            } else {
                // Without a delegate, init returns false and can be tried again later.
                Logger.e("NovaWrapper", "must setNovaDelegateImpCls before Init");
                return false;
            }
        }

        return true;
    }

    public static boolean isInited() {
        return initialized;
    }

    /**
     * A fluctuateTag of 1 means foreground; any other value is passed as false.
     */
    public static void onForegroundChanged(int fluctuateTag) {
        synchronized (pendingLock) {
            if (TitanSoManager.isSoLoaded()) {
                TitanLogic.onForeground(fluctuateTag == 1);
            } else {
                foregroundRecord = fluctuateTag;
                Logger.i("NovaWrapper", "so not load! OnForegroundForNova:%s", fluctuateTag);
            }
        }
    }

    public static void setShardInfoArray(StShardInfo[] bigshardinfo) {
        if (TitanSoManager.isSoLoaded()) {
            TitanLogic.updateShardInfoList(bigshardinfo);
        } else {
            shardInfoArray = bigshardinfo;
        }
    }

    public static void setDefaultShardInfo(StShardInfo defaultShardInfo) {
        if (TitanSoManager.isSoLoaded()) {
            TitanLogic.onDefaultShardInfoChange(defaultShardInfo);
        } else {
            NovaWrapper.defaultShardInfo = defaultShardInfo;
            Logger.i("NovaWrapper", "so not load! OnDefaultShardInfoChange:%s", defaultShardInfo);
        }
    }

    /**
     * Replays buffered values through the public setters, each of which forwards to TitanLogic
     * when the library reports loaded and otherwise stores the value again. The nested
     * onForegroundChanged re-enters pendingLock, which Java's reentrant monitors allow.
     */
    public static void applyPendingConfig() {
        StringBuilder sb = new StringBuilder();
        synchronized (pendingLock) {
            if (foregroundRecord != -1) {
                sb.append("supplementaryLogic:foreGroundRecord:").append(foregroundRecord).append("\t");
                onForegroundChanged(foregroundRecord);
            }
        }
        if (defaultShardInfo != null) {
            sb.append("StShardInfo:").append(defaultShardInfo).append("\t");
            setDefaultShardInfo(defaultShardInfo);
        }
        if (shardInfoArray != null) {
            sb.append("shardInfoArray:").append(Arrays.toString(shardInfoArray)).append("\t");
            setShardInfoArray(shardInfoArray);
        }
        // A filter type is replayed when either of its regexes is non-empty.
        if (!TextUtils.isEmpty(whiteRegexType1) || !TextUtils.isEmpty(blackRegexType1)) {
            sb.append("supplementaryLogic:type:1, whiteRegex:").append(whiteRegexType1).append(" blackRegex:")
                    .append(blackRegexType1).append("\t");
            setRegexFilter(1, whiteRegexType1, blackRegexType1);
        }
        if (!TextUtils.isEmpty(whiteRegexType2) || !TextUtils.isEmpty(blackRegexType2)) {
            sb.append("supplementaryLogic:type:2, whiteRegex:").append(whiteRegexType2).append(" blackRegex:")
                    .append(blackRegexType2).append("\t");
            setRegexFilter(2, whiteRegexType2, blackRegexType2);
        }
        Logger.i("NovaWrapper", sb.toString());
    }

    /**
     * The native lookup runs even if the forced init failed; in that case a non-null result gets
     * gslbcache set to -3. Without forceInitNova, suc stays true and the result is returned
     * untouched.
     */
    public static StHostRedirectInfo getGslbRedirectInfo(boolean forceInitNova, final String context, final String gslbReqUrl, final String gslbReqUnit,
                                                         final String novaUrlHost, final List<String> novaUnitArray, final int netType,
                                                         final boolean domainpermit) {
        boolean suc = true;
        if (forceInitNova) {
            suc = forceInitNova("GetGslbRedirectInfo");
        }

        StHostRedirectInfo hostRedireInfo = TitanLogic.getGslbRedirectInfo(context, gslbReqUrl, gslbReqUnit, novaUrlHost, novaUnitArray, netType, domainpermit);
        if (forceInitNova && !suc && hostRedireInfo != null) {
            hostRedireInfo.gslbcache = -3;
        }
        return hostRedireInfo;
    }

    /**
     * Same pattern as getGslbRedirectInfo: an optional forced init, then a native call that always
     * runs, and gslbcache set to -3 on a non-null result after a failed forced init.
     */
    public static StHostByNameFromNovaResult getHostByNameFromNova(boolean forceInitNova, final String context, final String gslbReqUrl,
                                                                   final String gslbReqUnit, final String novaUrlHost, final List<String> novaUnitArray,
                                                                   final int netType, final boolean allowDns, final boolean forceGetAll,
                                                                   int maxPreloadBizCount, int maxShardBizCount, boolean debug, int maxDnsContentSize,
                                                                   int maxCachedRecordsCountPerGroup, boolean requireAvailable,
                                                                   boolean needDetail, boolean requireCacheInValid, int dnsTimeoutMs, int requestTag) {
        boolean suc = true;
        if (forceInitNova) {
            suc = forceInitNova("StHostByNameFromNovaResult");
        }

        Logger.d("NovaWrapper", "GetHostByNameFromNova host:%s ,sharBizUnit:%s ,preloadBizList:%s", context, novaUrlHost, novaUnitArray);

        StHostByNameFromNovaResult stHostByNameFromNovaResult = TitanLogic.getHostByNameFromNova(context, gslbReqUrl, gslbReqUnit, novaUrlHost,
                novaUnitArray,
                netType, allowDns, forceGetAll,
                maxPreloadBizCount,
                maxShardBizCount,
                debug, maxDnsContentSize,
                maxCachedRecordsCountPerGroup,
                requireAvailable, needDetail, requireCacheInValid, dnsTimeoutMs, requestTag);

        if (forceInitNova && !suc && stHostByNameFromNovaResult != null) {
            stHostByNameFromNovaResult.gslbcache = -3;
            Logger.w("NovaWrapper", "StHostByNameFromNovaResult forceInitNova fail");
        }

        return stHostByNameFromNovaResult;
    }

    /**
     * Type 1 fills the first buffer slot; any other type, such as 3, overwrites the type-2 slot.
     */
    public static void setRegexFilter(int type, String whiteRegex, String blackRegex) {
        if (TitanSoManager.isSoLoaded()) {
            TitanLogic.setHostFilter(type, whiteRegex, blackRegex);
        } else {
            if (type == 1) {
                whiteRegexType1 = whiteRegex;
                blackRegexType1 = blackRegex;
            } else {
                whiteRegexType2 = whiteRegex;
                blackRegexType2 = blackRegex;
            }
            Logger.i("NovaWrapper", "so not load type:%d, whiteRegex:%s ,blackRegex:%s",
                    type, whiteRegex, blackRegex);
        }
    }

    /**
     * Stored before forwarding so init can send it again; storing null clears what init would
     * re-apply.
     */
    public static void setHttpDnsConfig(StHttpDnsConfig httpDnsConfig) {
        NovaWrapper.httpDnsConfig = httpDnsConfig;
        if (TitanSoManager.isSoLoaded()) {
            TitanLogic.setHttpDnsConfig(httpDnsConfig);
        } else {
            Logger.i("NovaWrapper", "so not load " + "SetHttpDnsConfig:%s", httpDnsConfig);
        }
    }

    public static void setGslbConfig(StGslbConfig gslbConfig) {
        NovaWrapper.gslbConfig = gslbConfig;
        if (TitanSoManager.isSoLoaded()) {
            TitanLogic.setGslbConfig(gslbConfig);
        } else {
            Logger.i("NovaWrapper", "so not load " + "SetGslbConfig:%s", gslbConfig);
        }
    }
}
