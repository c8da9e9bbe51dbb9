/*
 * Provides the shared base for config triggers. It owns the stores for remote config and
 * experiment data, hands them out through the ConfigDelegate and Component interfaces, and
 * resolves boolean AB values and experiment items from them. Boolean lookups pick between the new
 * AB store and the backup function, using an upgrade marker and a version comparison. Experiment
 * lookups filter items by app version and OS version until an update flag is set. Subclasses
 * supply the manual update actions.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ErrorReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABItem;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.ab.AbNewStore;
import com.valdanor.pinduoduo.arch.config.internal.ab.BackupAbFunction;
import com.valdanor.pinduoduo.arch.config.internal.dispatch.EventDispatcher;
import com.valdanor.pinduoduo.arch.config.internal.store2.ExpCommonDataStore;
import com.valdanor.pinduoduo.arch.config.internal.f.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpStore;
import com.valdanor.pinduoduo.arch.config.internal.store.EntryStore;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.exception.FailureType;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.arch.foundation.functional.ObjectUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContextTrigger implements ConfigDelegate, ConfigDelegate.Component {
    private static final String TAG = "PinRC.ContextTrigger";

    /**
     * Each store is held behind a supplier wrapped by Lazies.memoize and is reached only through
     * that supplier's get(). The constructor never calls get() on any of them.
     */
    private final Supplier<ExpCommonDataStore> configStore;
    private final Supplier<AbExpStore> ruleStore;
    private final Supplier<AbExpPairs> localConfigStore;
    private final Supplier<EntryStore> extraStore;
    private final Supplier<BackupAbFunction> expStore;
    private final Supplier<AbNewStore> abConfigStore;
    private final EventDispatcher dispatcher;
    /**
     * These key names are fetched in the constructor and fetched again by the lookup methods
     * whenever they are empty, which is why they are not final.
     */
    private String abCheckKey;
    private String abFlagKey;

    /**
     * Guards initPending and initialized. Both fields are read and written only while holding this
     * monitor.
     */
    private final Object lock = new Object();
    /**
     * Stays true until the first refreshFirstFlag call that passes the debug check. That first
     * call is the only one that can set initialized to true.
     */
    private boolean initPending = UnboxGuard.unboxBoolean(Boolean.TRUE);
    private boolean initialized = false;

    ContextTrigger(final EventDispatcher dispatcher) {
        // The construction time is measured from here and reported under "context_trigger".
        final long start = System.currentTimeMillis();
        this.dispatcher = dispatcher;
        this.configStore = Lazies.memoize(new Supplier<ExpCommonDataStore>() {
            @Override
            public ExpCommonDataStore get() {
                return new ExpCommonDataStore();
            }
        });
        this.expStore = Lazies.memoize(new Supplier<BackupAbFunction>() {
            @Override
            public BackupAbFunction get() {
                return new BackupAbFunction(Foundation.getInstance().getApplication());
            }
        });
        this.abConfigStore = Lazies.memoize(new Supplier<AbNewStore>() {
            @Override
            public AbNewStore get() {
                return new AbNewStore();
            }
        });
        this.ruleStore = Lazies.memoize(new Supplier<AbExpStore>() {
            @Override
            public AbExpStore get() {
                return new AbExpStore();
            }
        });
        this.localConfigStore = Lazies.memoize(new Supplier<AbExpPairs>() {
            @Override
            public AbExpPairs get() {
                return new AbExpPairs();
            }
        });
        this.extraStore = Lazies.memoize(new Supplier<EntryStore>() {
            @Override
            public EntryStore get() {
                return new EntryStore();
            }
        });
        abCheckKey = ConfigUtils.getAbUpgradedKey();
        abFlagKey = ConfigUtils.getExpUpdatedKey();
        long costTime = System.currentTimeMillis() - start;
        Logger.i(TAG, "ContextTrigger init cost time: " + costTime);
        ReportUtils.reportCostTime("context_trigger", costTime);
    }

    /**
     * Returns this because the class implements both ConfigDelegate and its Component.
     */
    @Override
    public final Component getComponent() {
        return this;
    }

    @Override
    public AbNewStore getAbStore() {
        return abConfigStore.get();
    }

    @Override
    public final ExpCommonDataStore getExpCommonStore() {
        return configStore.get();
    }

    @Override
    public final EventDispatcher getDispatcher() {
        return dispatcher;
    }

    @Override
    public final AbExpPairs getAbExpPairs() {
        return localConfigStore.get();
    }

    @Override
    public AbExpStore getAbExpStore() {
        return ruleStore.get();
    }

    @Override
    public final EntryStore getEntryStore() {
        return extraStore.get();
    }

    @Override
    public Supplier<Boolean> getBooleanSupplier(final String key) {
        final AbNewStore newStore = abConfigStore.get();
        // Re-fetches the marker key if the constructor got an empty one.
        if (TextUtils.isEmpty(abCheckKey)) {
            abCheckKey = ConfigUtils.getAbUpgradedKey();
        }

        // The marker is stored as a string and compared with "true". A missing entry reads as ""
        // and takes the version path.
        String abUpgradedAlready = configStore.get().getString(abCheckKey, "");
        if (ObjectUtils.equals(abUpgradedAlready, Boolean.TRUE.toString())) {
            return resolveAbResult(key, newStore.getAbValue(key));
        } else {
            long localVersion = ABWorker.getLocalVersion();
            long uDataVersion = UnboxGuard.unboxLong(expStore.get().getVersionSupplier().get());
            // Example: local version 7 and backup version 7 use the new store, while local 5 and
            // backup 7 go on to the backup function.
            if (localVersion >= uDataVersion) {
                return resolveAbResult(key, newStore.getAbValue(key));
            }

            // Updates the initialized flag before each read from the backup function.
            refreshFirstFlag();
            Supplier<Boolean> value = expStore.get().readAb(key);
            if (value == null) {
                return resolveAbResult(key, newStore.getAbValue(key));
            } else {
                // A backup hit is reported through the secondary reporter before it is returned.
                ConfigGetReporter.getSecondaryReporter().reportGetValue(key, value.get().toString(), false, true);
                return value;
            }
        }
    }

    @Override
    public AbExpPairs.ExpItem getExpItem(final String key) {
        final AbExpStore abExpStore = getAbExpStore();
        Supplier<AbExpPairs.ExpItemWrapper> wrapperSupplier = abExpStore.getAbValue(key);
        if (wrapperSupplier == null) {
            return null;
        }

        AbExpPairs.ExpItemWrapper wrapper = wrapperSupplier.get();
        if (wrapper == null || abExpStore.isDefaultEntity(wrapper) || wrapper.kind != 1) {
            return null;
        }

        if (TextUtils.isEmpty(abFlagKey)) {
            abFlagKey = ConfigUtils.getExpUpdatedKey();
        }

        // Once this flag is true, items are returned without any app or OS version filtering.
        boolean expUpgradedAlready = configStore.get().getBoolean(abFlagKey, false);
        AbExpPairs.ExpItem expItem = wrapper.item;
        if (expUpgradedAlready) {
            return expItem;
        } else {
            String versionLimit = expItem.versionLimit;
            String dimension = expItem.dimension;
            // Either field being non-empty starts the checks. ConfigUtils.matchVersionRange then
            // decides, even when versionLimit is empty.
            if (!TextUtils.isEmpty(versionLimit) || !TextUtils.isEmpty(dimension)) {
                String curAppVersion = AppBuildConfig.getVersionName();
                boolean isMet = ConfigUtils.matchVersionRange(curAppVersion, versionLimit);
                if (!isMet) {
                    Logger.w(TAG, "get not meet app version exp, key is %s, value is %s", key, expItem);
                    ErrorReporter.report(FailureType.NotMeetAppVerExp.code, "get not meet app ver exp", key, MapBuilder.of("versionLimit", versionLimit)
                            .getMap());
                    return null;
                }

                if (!TextUtils.isEmpty(dimension)) {
                    // Example: a dimension of "2,1" splits into ["2","1"], which contains "1", so
                    // the OS version check runs.
                    String[] dimensionArr = NullSafeOps.safeStringSplit(dimension, ",");
                    if (dimensionArr.length > 0) {
                        List<String> dimensionList = Arrays.asList(dimensionArr);
                        if (dimensionList.contains("1")) {
                            String curOsVersion = Build.VERSION.RELEASE;
                            // The stored ROM version key is the fixed prefix joined with the
                            // ROM_VERSION property key.
                            String dataOsVersion = ConfigInitializer.getConfigStore().getString("KEY_LOCAL_PROPERTY_PREFIX_MONICA"
                                    + UpdateManager.LocalProperty.ROM_VERSION.key, null);
                            // The item is rejected only when a ROM version was stored and differs
                            // from the current release. When no ROM version is stored, the check
                            // passes.
                            if (!TextUtils.isEmpty(dataOsVersion) && !TextUtils.equals(curOsVersion, dataOsVersion)) {
                                Logger.w(TAG, "get not meet osVersion exp, key is %s, value is %s", key, expItem);
                                ErrorReporter.report(FailureType.NotMeetOsVerExp.code, "get not meet os ver exp", key, MapBuilder.of("curOsVersion", curOsVersion)
                                        .put("dataOsVersion", dataOsVersion)
                                        .getMap());
                                return null;
                            }
                        }
                    }
                }
            }

            return expItem;
        }
    }

    @Override
    public BackupAbFunction getBackupAbFunction() {
        return expStore.get();
    }

    /**
     * Returns null when there is no supplier or no item. Otherwise it returns a supplier of a
     * single value chosen from the item's type.
     */
    private Supplier<Boolean> resolveAbResult(final String key, final Supplier<ABItem> supplier) {
        if (null == supplier) {
            return null;
        }

        if (supplier.get() == null) {
            return null;
        }

        // The value stays null for unknown types, for a type-2 account mismatch and when a failure
        // is thrown before assignment.
        Boolean value = null;
        try {
            final ABItem item = supplier.get();
            final int type = item.type;
            switch (type) {
                case 0:
                    value = false;
                    break;

                case 1:
                    value = item.value;
                    break;

                case 2:
                    // Type 2 yields the item's value only when the provider's app key equals
                    // ABWorker's data uid.
                    String config = RemoteConfig.getProvider().getAppKey();
                    if (config != null && config.equals(ABWorker.getDataUid())) {
                        value = item.value;
                    }
                    break;

                case 3:
                    value = item.value;
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            // A failure is logged and reported with the key and the throwable's message, and a
            // supplier is still returned.
            Logger.e(TAG, "checkAccount exception", e);
            Map<String, String> details = new HashMap<>();
            NullSafeOps.put(details, "ab_key", key);
            NullSafeOps.put(details, "report_error", NullSafeOps.safeThrowableMessage(e));
            ErrorReporter.reportCodeWithMap(FailureType.GetAbException.code, "getAbException", details);
        }

        // The value is captured once, so the returned supplier does not reflect later store
        // changes.
        final Boolean result = value;
        return new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return result;
            }
        };
    }

    /**
     * Does nothing unless debug is enabled. The first call that gets past this check sets
     * initialized true, and every later call sets it false, so isInitialized is true only between
     * the first and second such call.
     */
    private void refreshFirstFlag() {
        if (!ConfigUtils.isDebugEnabled()) {
            return;
        }

        synchronized (lock) {
            if (initPending) {
                initPending = false;
                initialized = true;
            } else {
                // 之后均为false
                initialized = false;
            }
        }
    }

    /**
     * This reads under lock, the same monitor refreshFirstFlag writes under.
     */
    public synchronized boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    /**
     * Implemented by subclasses. MainTrigger schedules the update work on a thread pool, and
     * NoopTrigger only logs.
     */
    public abstract void updateConfigManually(String info);

    public abstract void updateAbManually();

    public abstract void updateAbExpManually(List<String> lpList, Long sequence, String fromThread);
}
