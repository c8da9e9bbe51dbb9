/*
 * Supplies preset AB switch values by key from a generated preset map that is loaded on first
 * read, through a supplier wrapped in Functions.cache. The loader picks the test or production map
 * and key sets by environment, logs and reports how long the load took, and yields an empty map
 * when the map is empty or anything throws. apply and getAbItem both start that load, then consult
 * the static uid and mall key sets, which are replaced only when a non-empty map loads. The preset
 * version is read separately, through its own supplier that picks the online or test version by
 * environment.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apt.ab.PresetAbMap;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Function;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PresetABFunction implements Function<String, Supplier<Boolean>> {

    private static final String TAG = "RemoteConfig.PresetABFunction";
    private static final int UID = 2;

    private final Supplier<Map<String, Boolean>> supplier;
    private final AtomicInteger count = new AtomicInteger(0);
    private Supplier<Long> abVerSupplier;
    /**
     * Shared by all instances and null until a preset map load first starts; from then on it
     * yields true, even if that load fails or finds an empty map.
     */
    private static Supplier<Boolean> usePresetAb;

    /**
     * Both sets start empty and are shared statically; they are replaced only by a load that finds
     * a non-empty map, so until then no key counts as uid or mall type.
     */
    private static Set<String> uidTypeSet = new HashSet<>();
    private static Set<String> mallTypeSet = new HashSet<>();


    /**
     * Returns false until some instance's preset map supplier has run at least once.
     */
    public static boolean usePresetAb() {
        return usePresetAb == null ? false : UnboxGuard.unbox(usePresetAb.get());
    }

    public PresetABFunction(Application application) {
        supplier = Functions.cache(new Supplier<Map<String, Boolean>>() {
            @Override
            public Map<String, Boolean> get() {
                // 这里假定只要走到这里，就是在使用preset ab
                usePresetAb = new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return true;
                    }
                };
                long parseStartTime = System.currentTimeMillis();
                try {
                    boolean isProd = Foundation.getInstance().getEnvironment().isProd();
                    Map<String, Boolean> preferenceMap;
                    if (!isProd) {
                        preferenceMap = PresetAbMap.getTestAbMap();
                    } else {
                        preferenceMap = PresetAbMap.getAbMap();
                    }
                    // An empty map skips the key-set replacement and the timing report and falls
                    // through to the empty map below.
                    if (!preferenceMap.isEmpty()) {
                        if (!isProd) {
                            uidTypeSet = PresetAbMap.getTestUidAbKeys();
                            mallTypeSet = PresetAbMap.getTestMallIdAbKeys();
                        } else {
                            uidTypeSet = PresetAbMap.getUidAbKeys();
                            mallTypeSet = PresetAbMap.getMallIdAbKeys();
                        }
                        long costTime = System.currentTimeMillis() - parseStartTime;
                        b_2.c(TAG, "preset ab get from map: " + costTime + " size: " + preferenceMap.size() + " uidTypeSet size: " + uidTypeSet.size());
                        ReportUtils.reportCostTime("ab-buildin-new", costTime);

                        return preferenceMap;
                    }
                } catch (Throwable throwable) {
                    b_2.e(TAG, "PresetABFunction supplier exception ", throwable);
                    MReporter.report(ErrorCode.PresetParseError.code, "PresetABFunction parse failed " + SafeCalls.getStackTraceString(throwable));
                }
                return Collections.emptyMap();
            }
        });
        abVerSupplier = Functions.cache(new Supplier<Long>() {
            @Override
            public Long get() {
                long readVerTime = System.currentTimeMillis();
                long currentPresetABVer = Foundation.getInstance().getEnvironment().isProd() ? PresetAbMap.getOnlineVersion() : PresetAbMap.getTestVersion();
                long costTime = System.currentTimeMillis() - readVerTime;

                b_2.c(TAG, "PresetABVer cost time: " + costTime);
                ReportUtils.reportCostTime("ab-ver-parse", costTime);
                return currentPresetABVer;
            }
        });
    }

    public Supplier<Long> getPresetABVer() {
        return abVerSupplier;
    }

    @Override
    public Supplier<Boolean> apply(final String key) {
        // getAndIncrement returns the old value, so 0 through 10 pass and only the first 11 reads
        // log; the counter is shared with getAbItem.
        if (count.getAndIncrement() <= 10) {
            b_2.c(TAG, "Read ab: %s. isMainThread: %s", key, Looper.getMainLooper() == Looper.myLooper());
        }
        final Boolean value = SafeCalls.get(supplier.get(), key);
        // A uid-type key yields null while the app key is empty, even when the preset map holds a
        // value for it.
        if (uidTypeSet.contains(key) && TextUtils.isEmpty(RemoteConfig.getProvider().getAppKey())) {
            return null; // uid类型的ab uid为空，返回null
        }
        // A key absent from the preset map yields null rather than a false supplier.
        return value != null ? Functions.just(value) : null;
    }

    public ABItem getAbItem(String key) {
        if (count.getAndIncrement() <= 10) {
            b_2.c(TAG, "Read ab: %s. isMainThread: %s", key, Looper.getMainLooper() == Looper.myLooper());
        }
        final Boolean value = SafeCalls.get(supplier.get(), key);
        // Type 2 for uid keys, 3 for mall keys, 1 otherwise; a key in both sets gets 2 because the
        // uid check runs first. Unlike apply, no app-key check is made here.
        int type = uidTypeSet.contains(key) ? 2 : (mallTypeSet.contains(key) ? 3 : 1);
        if (value != null) {
            ABItem abItem = new ABItem();
            abItem.value = UnboxGuard.unbox(value);
            abItem.type = type;
            return abItem;
        } else {
            return null;
        }
    }

    public Map<String, Boolean> getPresetValueMap() {
        return supplier.get();
    }

    /**
     * Returns the current static set, which a later non-empty load can replace.
     */
    public Set<String> getPresetUidSet() {
        return uidTypeSet;
    }
}
