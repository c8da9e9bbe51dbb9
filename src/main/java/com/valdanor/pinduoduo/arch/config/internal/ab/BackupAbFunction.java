/*
 * Serves the built-in AB table as a function from key to a Boolean supplier. On first use, a
 * memoized supplier picks the test or the online map by environment; when that map is non-empty it
 * also replaces the static uid and mall id key sets. readAb then looks the key up, withholds
 * uid-listed keys while the app key is empty, and returns null for anything it cannot answer. The
 * built-in version is loaded separately and lazily by its own memoized supplier.
 */
package com.valdanor.pinduoduo.arch.config.internal.ab;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apt.ab.BackupAbMap;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.SafeFunction;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BackupAB是ab的内置表，内部使用kv表达
 */
public class BackupAbFunction implements SafeFunction {
    /**
     * Static, so it is shared by every instance. It stays empty until a non-empty map is loaded,
     * and loading replaces the whole set rather than adding to it.
     */
    private static Set<String> uidAbKeys = new HashSet<>();

    private static Set<String> mallIdAbKeys = new HashSet<>();

    /**
     * Only calls that see a value of 0 through 10 are logged, so the first 11 reads are logged and
     * later ones are not.
     */
    private final AtomicInteger readCounter = new AtomicInteger(0);

    public BackupAbFunction(Application application) {

    }

    private static Supplier<Boolean> alwaysTrue;

    /**
     * Falls through to an empty map when the chosen map is empty or building it throws; the throw
     * case is also logged and reported as a backup parse error. In both cases the key sets keep
     * their earlier contents.
     */
    private Supplier<Map<String, Boolean>> abMapSupplier = Lazies.memoize(new Supplier<Map<String, Boolean>>() {
        @Override
        public Map<String, Boolean> get() {
            alwaysTrue = new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return true;
                }
            };
            long start = System.currentTimeMillis();
            try {
                boolean prod = Foundation.getInstance().getEnvironment().isProd();
                Map<String, Boolean> abMap = !prod ? BackupAbMap.getTestAbMap() : BackupAbMap.getAbMap();
                // The key sets are swapped only together with a usable map, so they always match
                // the map that was returned.
                if (!abMap.isEmpty()) {
                    if (!prod) {
                        BackupAbFunction.uidAbKeys = BackupAbMap.getTestUidAbKeys();
                        BackupAbFunction.mallIdAbKeys = BackupAbMap.getMallIdAbKeys();
                    } else {
                        BackupAbFunction.uidAbKeys = BackupAbMap.getUidAbKeys();
                        BackupAbFunction.mallIdAbKeys = BackupAbMap.getTestMallIdAbKeys();
                    }
                    long cost = System.currentTimeMillis() - start;
                    Logger.i("PinRC.BackupABFunction", "backup ab get from map: " + cost + " size: " + abMap.size()
                      + " uidTypeSet size: " + uidAbKeys.size());
                    ReportUtils.reportCostTime("ab-buildin-new", cost);
                    return abMap;
                }
            } catch (Throwable error) {
                Logger.e("PinRC.BackupABFunction", "BackupABFunction supplier exception ", error);
                ErrorReporter.reportCode(FailureType.BackupParseError.code, "BackupABFunction parse failed "
                  + NullSafeOps.safeThrowableMessage(error));
            }
            return Collections.emptyMap();
        }
    });

    /**
     * Outside prod the test version is used. The lookup time is logged and reported as
     * "ab-ver-parse".
     */
    private Supplier<Long> versionSupplier = Lazies.memoize(new Supplier<Long>() {
        @Override
        public Long get() {
            long start = System.currentTimeMillis();
            long version = !Foundation.getInstance().getEnvironment().isProd() ? BackupAbMap.getTestVersion() : BackupAbMap.getOnlineVersion();
            long cost = System.currentTimeMillis() - start;
            Logger.i("PinRC.BackupABFunction", "BackupABVer cost time: " + cost);
            ReportUtils.reportCostTime("ab-ver-parse", cost);
            return version;
        }
    });

    /**
     * The key is cast to String, so a key of any other type throws ClassCastException here. The
     * result is a Boolean supplier or null.
     */
    @Override
    public Object apply(Object key) {
        return readAb((String) key);
    }

    public Supplier<Long> getVersionSupplier() {
        return versionSupplier;
    }

    public Supplier<Boolean> readAb(final String key) {
        if (readCounter.getAndIncrement() <= 10) {
            Logger.i("PinRC.BackupABFunction", "Read ab: %s. isMainThread: %s", key, Looper.getMainLooper() == Looper.myLooper());
        }
        // The map must be loaded before the uidAbKeys check below, because loading it is what
        // fills that static set.
        Map<String, Boolean> abMap = abMapSupplier.get();
        Boolean val = NullSafeOps.safeMapGet(abMap, key);
        // A uid-listed key gives null while the app key is empty, even when the map holds a value
        // for it.
        if (uidAbKeys.contains(key)) {
            String uid = RemoteConfig.getProvider().getAppKey();
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
        }
        // A missing key gives null rather than a false supplier, so callers can tell "not in the
        // table" apart from "false".
        return val != null ? Lazies.of(val) : null;
    }

    public Map<String, Boolean> getBackupAbMap() {
        return abMapSupplier.get();
    }

    /**
     * Returns the static set itself. Before the map first loads, that is the initial empty set.
     */
    public Set<String> getUidAbKeys() {
        return uidAbKeys;
    }
}
