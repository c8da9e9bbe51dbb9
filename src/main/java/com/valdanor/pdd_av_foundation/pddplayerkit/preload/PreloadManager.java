/*
 * Owns a single preloader that is created on a background executor and sends its preloader calls
 * through that executor when one exists. The constructor queues initPreloader, which builds the
 * preloader, hooks its cache and state callbacks, applies the business and device-model options,
 * starts network listening and replays a callback setting that could not be applied earlier.
 * Fire-and-forget work goes through runWork, while queries go through callWithTimeout, which
 * blocks the caller up to a configured timeout and falls back to null. Preloader events are passed
 * on to callbacks kept per URL for cache results and to a shared list for state changes.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.preload;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.preload.PreloadSource;
import com.media.tronplayer.preload.TronPreloader;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.media.tronplayer.util.TronNativeUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.DeviceCapability;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.callback.ErrorCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.callback.InfoCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.protocol.BusinessConfigProvider;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 播放器预加载管理
 */
public class PreloadManager implements DeviceCapability.CapabilityListener {

    private static final String TAG = "PlayerPreloadManager";

    private static volatile PreloadManager instance;

    /**
     * Keyed by media URL; onCacheCallback notifies every callback in the list for the URL whose
     * cache result arrives, and a URL with no entry is ignored.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<ErrorCallback>> cacheCallbacks = new ConcurrentHashMap<>();

    // 使用线程池执行器
    private SmartExecutor executor;
    /**
     * Null until initPreloader runs on the executor; runIfPreloaderReady and isUsedByPreloader
     * check it, so calls made before then are dropped or answered with null.
     */
    private TronPreloader preloader;
    private BusinessConfig businessConfig;
    private final boolean hostPreloadEnabled = BoolConfigShell.getInstance().getBoolean("ab_enable_host_preload_5410", true);

    /**
     * Upper bound in milliseconds, default 1000, that callWithTimeout waits for a query before
     * giving up.
     */
    private int stateTimeoutMs = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getConfig("player_state_time_out_5860", "1000"), 1000);

    // 延迟参数
    private volatile int pendingPreloadCallbackState = -1; // -1 none, 0 false, 1 true

    /**
     * Receives each preloader state change from onPreloaderState.
     */
    private List<InfoCallback> stateListeners = new CopyOnWriteArrayList<>();

    public static PreloadManager getInstance() {
        if (instance == null) {
            synchronized (PreloadManager.class) {
                if (instance == null) {
                    instance = new PreloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only queues initPreloader, so the preloader does not exist yet when the constructor returns;
     * later public calls depend on that task having run.
     */
    public PreloadManager() {
        PlayerLogger.i(TAG, "", "Preloader use SmartExecutor");
        this.executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.PlayerPreloader);
        executor.execute("PlayerPreload#initPreloader", this::initPreloader);
        registerApp();
    }

    private static void registerApp() {
        PlayerLogger.i(TAG, "", "registerApp");
        FeatureSwitchShell.getInstance().registerObserver(new FeatureSwitch.StateObserver() {
        });
    }

    /**
     * Config loading, network registration and the replay of a pending callback setting happen
     * only when the preloader reports it is initialised; otherwise the preloader object exists but
     * no options are applied.
     */
    private void initPreloader() {
        preloader = new TronPreloader();
        TronPreloader.setTronPreloadCallback(PreloadManager.this::onCacheCallback);
        TronPreloader.setIPreloadStateCallback(PreloadManager.this::onPreloaderState);
        if (preloader.isInited()) {
            loadBusinessConfig();
            registerNetworkChange();
            // A setting recorded by applyPreloadCallbackEnabled after a rejected call is replayed
            // here through runWork.
            if (pendingPreloadCallbackState >= 0) {
                setPreloadCallbackEnabled(pendingPreloadCallbackState == 1);
            }
        }
    }

    /**
     * Only idle_state is copied, under key_task_state; other keys are dropped, and listeners still
     * get code 0 with an empty bundle when it is missing.
     */
    private void onPreloaderState(int state, Bundle bundle) {
        Bundle bundle2 = new Bundle();
        if (bundle.containsKey("idle_state")) {
            int idle_state = bundle.getInt("idle_state");
            bundle2.putInt("key_task_state", idle_state);
        }
        PlayerLogger.i(TAG, "", "callbackPreloaderState" + bundle2);
        Iterator iterator = NullSafeOps.safeListIterator(stateListeners);
        while (iterator.hasNext()) {
            ((InfoCallback) iterator.next()).onInfo(0, bundle2);
        }
    }

    private boolean isOptionGreyEnabled(PlayerOption option) {
        // abKey wins over ab3Key: when both are set only the flow-control check on abKey decides,
        // and an option with neither is treated as off.
        if (!TextUtils.isEmpty(option.abKey)) {
            return InnerPlayerGreyUtil.isFlowControl(option.abKey, false);
        } else if (!TextUtils.isEmpty(option.ab3Key)) {
            return InnerPlayerGreyUtil.isAB(option.ab3Key, false);
        }
        return false;
    }

    private void loadBusinessConfig() {
        // The wildcard config is the base; coverModelOptions then overlays options from the config
        // for this device's performance tier before anything is applied.
        businessConfig = BusinessConfigProvider.loadPreloaderConfig("*", "*", 0, "");
        coverModelOptions(0);
        if (businessConfig != null) {
            List<PlayerOption> tronOptions = businessConfig.getTronOptions();
            if (tronOptions != null) {
                Iterator iterator = NullSafeOps.safeListIterator(tronOptions);
                while (iterator.hasNext()) {
                    PlayerOption option = (PlayerOption) iterator.next();
                    // When the option's grey switch is on and it carries a nested option, the
                    // nested one is applied instead; in every other case the option itself is
                    // applied.
                    if (isOptionGreyEnabled(option) && option.option != null) {
                        applyOption(option.option);
                    } else {
                        applyOption(option);
                    }
                }
                if (PlayerDNSProxy.isEnableIPV6()) {
                    applyOption(new PlayerOption("enable_ipv6", 5, Long.valueOf(1)));
                }
                // Options set above are pushed together with the config ID in one flush; with no
                // config or no option list nothing is applied or flushed.
                preloader.flushOption(businessConfig.getConfigID());
            }
        }
    }

    /**
     * An unknown performance level loads nothing; Low, Medium and any other known level pick the
     * _low_model, _medium_model or _high_model suffix, and options in businessConfig are
     * overwritten only when a model config is found.
     */
    private void coverModelOptions(int playerType) {
        TronNativeUtils.ModelPerformanceLevel performanceLevel = TronNativeUtils.getModelPerformanceLevel();
        if (performanceLevel != TronNativeUtils.ModelPerformanceLevel.UnKnown) {
            String modelTag = "";
            if (performanceLevel == TronNativeUtils.ModelPerformanceLevel.Low) {
                modelTag = "_low_model";
            } else if (performanceLevel == TronNativeUtils.ModelPerformanceLevel.Medium) {
                modelTag = "_medium_model";
            } else {
                modelTag = "_high_model";
            }
            BusinessConfig modelConfig = BusinessConfigProvider.loadPreloaderConfig("*", "*", playerType, modelTag);
            if (businessConfig != null && modelConfig != null) {
                businessConfig.coverOptions(modelConfig.getOriginalTronOptions());
            }
        }
    }

    private void registerNetworkChange() {
        PlayerLogger.i(TAG, "", "registerNetworkChange");
        // Registers this manager as a network listener, then queues applyProxy so a proxy address
        // known at startup is set and flushed.
        NetworkUtilsShell.getInstance().addListener(this);
        applyProxyAsync();
        if (InnerPlayerGreyUtil.isAB("ab_player_update_net_launch_6020", false)) {
            PlayerNetManager.getInstance().updateNetChanged();
        }
    }

    /**
     * Runs on the executor via runWork. When the preloader rejects the change, the wanted value is
     * stored as 1 or 0 in pendingPreloadCallbackState so initPreloader can replay it; a success
     * does not clear the stored value.
     */
    private void applyPreloadCallbackEnabled(boolean enable) {
        boolean success = preloader != null && preloader.setEnablePreloadCallback(enable);
        if (!success) {
            pendingPreloadCallbackState = enable ? 1 : 0;
        }
    }

    /**
     * Exactly one value is sent, chosen in the order long, float, string; an option with all three
     * null is skipped.
     */
    private void applyOption(PlayerOption option) {
        if (option == null) {
            return;
        }
        if (option.longVal != null) {
            preloader.setOption(option.category, option.optName, UnboxGuard.unboxLong(option.longVal));
        } else if (option.floatVal != null) {
            preloader.setOption(option.category, option.optName, UnboxGuard.unboxFloat(option.floatVal));
        } else if (option.stringVal != null) {
            preloader.setOption(option.category, option.optName, option.stringVal);
        }
    }

    /**
     * Queues work on the executor and waits at most stateTimeoutMs. A timeout, an interrupt, an
     * exception thrown by work, a null result or a preloader that is not ready all yield null; in
     * that last case runIfPreloaderReady drops the task, the latch is never released and the
     * caller waits the full timeout.
     */
    private <T> T callWithTimeout(final Callable<T> work) {
        final List<T> result = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        runWork(() -> callAndCollect(work, result, latch));
        try {
            // The return value of await is ignored; after a timeout the result list is read as it
            // stands, usually empty.
            latch.await(stateTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            PlayerLogger.i(TAG, "", "exception " + Log.getStackTraceString(e));
            return null;
        }
        return result.isEmpty() ? null : (T) NullSafeOps.safeListGet(result, 0);
    }

    private static <T> void callAndCollect(Callable<T> callable, List<T> results, CountDownLatch latch) {
        T value = null;
        try {
            value = callable.call();
        } catch (Exception e) {
            PlayerLogger.e(TAG, "", "syncGetValue exception:" + Log.getStackTraceString(e));
        }
        // Null results are not stored, so the caller cannot tell a null answer from a timeout. The
        // latch is counted down even after an exception, which ends the caller's wait early.
        if (value != null) {
            results.add(value);
        }
        latch.countDown();
    }

    private void runIfPreloaderReady(Runnable pending) {
        if (preloader == null) {
            PlayerLogger.e(TAG, "TronPreloader", "tron preloader not inited");
            return;
        }
        pending.run();
    }

    // 应用网络代理地址并刷新配置
    private void applyProxy() {
        String proxyAddr = PlayerNetManager.getInstance().getProxyAddr();
        if (!TextUtils.isEmpty(proxyAddr)) {
            applyOption(new PlayerOption("http_proxy", 7, proxyAddr));
        }
        // The flush needs the config id, so it is skipped when loadBusinessConfig found no config;
        // the call runs only through runWork after the preloader exists.
        if (businessConfig != null) {
            preloader.flushOption(businessConfig.getConfigID());
        }
    }

    private void applyProxyAsync() {
        runWork(this::applyProxy);
    }

    private Boolean queryUsedByPreloader(String url) {
        return preloader.isUsedByPreloader(url);
    }

    /**
     * With an executor, the preloader check is made when the task runs, not when it is queued;
     * without one, work runs on the calling thread only if the preloader exists, and otherwise it
     * is logged and dropped.
     */
    public void runWork(Runnable pending) {
        if (executor != null) {
            executor.execute("PlayerPreload#runWork", () -> runIfPreloaderReady(pending));
        } else if (preloader != null) {
            pending.run();
        } else {
            PlayerLogger.e(TAG, "TronPreloader", "tron preloader not inited");
        }
    }

    /**
     * Returns null when the preloader is not created yet or the query does not answer within
     * stateTimeoutMs; otherwise the preloader's answer for the URL.
     */
    public Boolean isUsedByPreloader(String url) {
        if (preloader == null) {
            return null;
        }
        return callWithTimeout(() -> queryUsedByPreloader(url));
    }

    public void updateHost2(final String host, final String value) {
        runWork(() -> PlayerNetManager.getInstance().updateHost(host, value));
    }

    private Integer pickBestMatchStreamInternal(List<PreloadSource> sources, int startTimeMs, int endTimeMs, Map<String, Long> map) {
        return preloader.pickBestMatchStream(sources, startTimeMs, endTimeMs, map);
    }

    /**
     * The preloader fills a fresh local map, which is copied into map while holding the lock on
     * pickMap2; pickBestMatchStream takes the lock on the same object when it copies map onward.
     */
    private Integer pickBestMatchStreamWithCache(boolean pickMap, List<PreloadSource> sources, int startTimeMs, int endTimeMs, Boolean pickMap2, HashMap<String, Long> map) {
        Map<String, Long> pickMapLocal = pickMap ? new HashMap() : null;
        int val = preloader.pickBestMatchStream(sources, startTimeMs, endTimeMs, pickMapLocal);
        if (pickMap) {
            synchronized (pickMap2) {
                map.putAll(pickMapLocal);
            }
        }
        return val;
    }

    public int pickBestMatchStream(List<PreloadSource> sources, int startTimeMs, int endTimeMs, Map<String, Long> map) {
        Integer val = null;
        // When this switch is on, the caller's map is never handed to the preloader thread:
        // results travel through pickMapLocal under a lock, and the caller copies them into map
        // after the wait. When it is off, map goes to the preloader directly.
        Boolean pickMap = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_pickmap_crash_6730", false);
        if (UnboxGuard.unboxBoolean(pickMap)) {
            boolean tempPickMap = map != null;
            HashMap<String, Long> pickMapLocal = tempPickMap ? new HashMap<>() : null;
            val = callWithTimeout(() -> pickBestMatchStreamWithCache(tempPickMap, sources, startTimeMs, endTimeMs, pickMap, pickMapLocal));
            if (tempPickMap) {
                synchronized (pickMap) {
                    map.putAll(pickMapLocal);
                }
            }
        } else {
            val = callWithTimeout(() -> pickBestMatchStreamInternal(sources, startTimeMs, endTimeMs, map));
        }
        // -1 is returned for no answer, whether from a timeout, a missing preloader or a null
        // result.
        return val != null ? UnboxGuard.unboxInteger(val) : -1;
    }

    /**
     * Goes through the executor; if the preloader is missing when the task runs the request is
     * dropped, and only a rejected call from an existing preloader is kept for replay.
     */
    public void setPreloadCallbackEnabled(final boolean enable) {
        runWork(() -> applyPreloadCallbackEnabled(enable));
    }

    /**
     * The cached file path reaches listeners through onError with code 0 and the URL, under the
     * bundle key file_name.
     */
    private void onCacheCallback(String url, String path) {
        CopyOnWriteArrayList<ErrorCallback> listeners = (CopyOnWriteArrayList<ErrorCallback>) NullSafeOps.safeConcurrentMapGet(cacheCallbacks, url);
        if (listeners == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("file_name", path);
        PlayerLogger.i(TAG, "", "callbackCache url :" + url + " filePath: " + path);
        for (ErrorCallback listener : listeners) {
            listener.onError(0, url, bundle);
        }
    }
}
