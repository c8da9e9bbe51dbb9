/*
 * Serves remote config, AB and experiment values to callers, lets debugger objects override them,
 * and turns recorded reads into comma-separated experiment tag strings for tracking and stats.
 * When getStringWithDefault reads an experiment item, it records the key's tag in the entry store
 * and may queue an automatic exposure report. That report runs on the thread pool through
 * tryReportExpTag, shouldTrack and reportExpTag, and ends in abTriggerReport, which hands the tag
 * to the provider. Report pacing depends on shared state: the persistent exp_tag_report_time store
 * holds last report times per key and tag plus a day key and a uid, and two in-memory maps mark
 * first and delayed reports. Tag-building methods such as reportStats and getConfigFromMap choose
 * keys from the tracking config models and then join the tags recorded for those keys.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.config.ConfigChangeListener;
import com.valdanor.pinduoduo.arch.config.CvvChangeListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.StatChangeListener;
import com.valdanor.pinduoduo.arch.config.debugger.AbDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.ConfigDebugger;
import com.valdanor.pinduoduo.arch.config.debugger.Debugger;
import com.valdanor.pinduoduo.arch.config.debugger.MonikaDebugger;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.f.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPair;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpPairs;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackConfigModel;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpTrackModel;
import com.valdanor.pinduoduo.arch.config.internal.store.AbExpWorker;
import com.valdanor.pinduoduo.arch.config.internal.store.EntryStore;
import com.valdanor.pinduoduo.arch.config.internal.trigger.ContextTrigger;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.UpdateToDate;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.security.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteConfigInternal extends RemoteConfig {
    /**
     * Debugger overrides; configDebugger and monikaDebugger are created lazily by getStore and
     * getDebugStore, and volatile lets the double-checked creation there publish a fully built
     * object to other threads.
     */
    private volatile ConfigDebugger configDebugger;
    private volatile AbDebugger abDebugger;
    private volatile MonikaDebugger monikaDebugger;
    private final ListenerManager remoteConfigCore;
    private final ConfigDelegate configStore;
    /**
     * Serves as both the lock and the counter for AB cost records made before the component is
     * initialized: it runs from 0 up to 5 and then is bumped once to 6 when those records are
     * flushed.
     */
    private final AtomicInteger interceptCount = new AtomicInteger(0);

    /**
     * Persistent store read on each use through the supplier; it keeps the last report time in
     * milliseconds under each key and tag, plus the entries exp_tag_report_day and
     * exp_tag_report_uid.
     */
    private final Supplier<ConfigStore> expTagReportTime;

    private static final String TAG = "PinRC.RemoteConfigInternal";

    /**
     * Keys read while debug mode and the async check are both on, one map per getter family; only
     * the keys are meaningful, values are always empty strings.
     */
    private final Map<String, String> configInterceptMap = new ConcurrentHashMap<>();
    private final Map<String, String> abInterceptMap = new ConcurrentHashMap<>();
    private final Map<String, String> expInterceptMap = new ConcurrentHashMap<>();

    private final Random random = new Random();

    /**
     * Marks keys and tags whose report in the current frequency window has already happened;
     * shouldTrack sets both back to false when a new window starts.
     */
    private final Map<String, Boolean> delayReportedMap = new ConcurrentHashMap<>();
    /**
     * Set to true by shouldTrack when a tag has no stored report time; reportExpTag consumes the
     * tag's flag to report at once and then sets it to false.
     */
    private final Map<String, Boolean> firstReportMap = new ConcurrentHashMap<>();
    /**
     * Read once at construction, so later changes to the provider's debug flag are not seen.
     */
    private final boolean debugEnabled = getProvider().isDebug();

    RemoteConfigInternal(ListenerManager remoteConfigCore, ConfigDelegate configStore) {
        // The store is fetched once here, but each use calls get() on the supplier again.
        this.expTagReportTime = RemoteConfig.getProvider().getConfigStore("exp_tag_report_time", true);
        this.remoteConfigCore = remoteConfigCore;
        this.configStore = configStore;
    }


    /**
     * Builds the tag list for the given keys in order; each key contributes at most one tag, and
     * the method returns null when no key yields a tag, including for a null or empty list.
     */
    private String joinExpTags(List<String> keys, boolean disableFirstKind) {
        StringBuilder stb = new StringBuilder();
        if (keys != null && NullSafeOps.safeListSize(keys) > 0) {
            for (String key  : keys) {
                EntryStore.Entry entry = configStore.getComponent().getEntryStore().getEntry(key);
                Supplier<AbExpPairs.ExpItemWrapper> itemWrapperSupplier = configStore.getComponent().getAbExpStore().getAbValue(key);
                AbExpPairs.ExpItem expItem = null;
                if (itemWrapperSupplier != null && itemWrapperSupplier.get() != null) {
                    expItem = itemWrapperSupplier.get().item;
                }
                // A recorded entry with a false enabled flag and a non-empty value wins; any
                // recorded entry, even one with an empty value, blocks the AB store fallback
                // below.
                if (entry != null && !UnboxGuard.unboxBoolean(entry.enabled) && !TextUtils.isEmpty(entry.value)) {
                    stb.append(entry.value).append(",");
                } else if (disableFirstKind && entry == null && expItem != null && !TextUtils.isEmpty(expItem.tag)) {
                    stb.append(expItem.tag).append(",");
                }
            }
        }

        // Drops the trailing comma, e.g. "B#12,34," becomes "B#12,34".
        if (stb.length() > 0) {
            return SafeOperations.safeSubstringRange(stb.toString(), 0,  (stb.length()) - 1);
        }
        return null;
    }

    /**
     * Checks whether dataMap holds key with a value listed in values; an absent key, an empty map
     * or a null stored value never matches.
     */
    private boolean isMatchKey(final Map<String, ?> dataMap, final String key, final List<String> values) {
        if (isEmptyMap(dataMap)) {
            return false;
        }

        if (!dataMap.containsKey(key)) {
            return false;
        }

        Object stored = NullSafeOps.safeMapGet(dataMap, key);
        if (stored == null) {
            return false;
        }
        Logger.i(TAG, "isMatchKey key: " + key + " obj: " + stored);

        String value = "";
        if (stored instanceof List<?>) {
            List<?> storedList = (List<?>) stored;
            // An empty list or a null first element is matched as null, so it matches only when
            // values contains null.
            Object first = storedList.isEmpty() ? null : NullSafeOps.safeListGet(storedList, 0);
            if (first == null) {
                // 值为空的时候按照 null 匹配
                return values.contains(null);
            }

            // Only a Long or Float first element is turned into text, e.g. 200L becomes "200" and
            // 1.5f becomes "1.5"; any other element type leaves value as "", which matches only an
            // empty string in values.
            if (first instanceof Long || first instanceof Float) {
                value = String.valueOf(first);
            }
        } else if (stored instanceof String) {
            value = (String) stored;
        }

        // Plain String values are compared exactly, so the match is case-sensitive.
        return values.contains(value);
    }

    private boolean isEmptyMap(Map<String, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Returns the keys of the config models whose match log has an entry fitting the page_el_sn,
     * page_sn, op and sub_op fields of the track data. It returns null when there are no models
     * and an empty list when nothing matches.
     */
    private List<String> getExpTagsForTrack(Map<String, String> abExpTrackData) {
        List<AbExpTrackConfigModel> abExpTrackConfigModels = configStore.getComponent().getAbExpPairs().getConfigs();
        if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
            Logger.w(TAG, "getExpTagForTrack abExpTrackConfigModels is empty");
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
            if (abExpTrackConfigModel == null) {
                continue;
            }

            List<AbExpTrackModel> abExpTrackModels = abExpTrackConfigModel.getMatchLog();
            if (abExpTrackModels == null || abExpTrackModels.isEmpty()) {
                continue;
            }

            for (AbExpTrackModel abExpTrackModel : abExpTrackModels) {
                // The four fields are compared through ConfigUtils.matchesExpected and must all
                // pass for one log entry; a null track item is skipped.
                if (abExpTrackModel != null &&
                        ConfigUtils.matchesExpected(NullSafeOps.safeMapGet(abExpTrackData, "page_el_sn"), abExpTrackModel.getPageElSn()) &&
                        ConfigUtils.matchesExpected(NullSafeOps.safeMapGet(abExpTrackData, "page_sn"), abExpTrackModel.getPageSn()) &&
                        ConfigUtils.matchesExpected(NullSafeOps.safeMapGet(abExpTrackData, "op"), abExpTrackModel.getOp()) &&
                        ConfigUtils.matchesExpected(NullSafeOps.safeMapGet(abExpTrackData, "sub_op"), abExpTrackModel.getSubOp())) {
                    keys.add(abExpTrackConfigModel.getKey());
                    // One match is enough, so each model key is added at most once.
                    break;
                }
            }
        }

        return keys;
    }

    /**
     * Strategy 1 values are bound to a uid: they are returned only while the provider's app key is
     * non-null and equals the worker uid, otherwise null tells getStringWithDefault to use the
     * default. Any other strategy returns the value as stored.
     */
    private String getRealValue(AbExpPairs.ExpItem item) {
        String realValue = null;
        if (item.strategy == 1) {
            String curUid = RemoteConfig.getProvider().getAppKey();
            String dataUid = AbExpWorker.getWorkerUid();
            if (curUid == null || !NullSafeOps.safeStringEquals(curUid, dataUid)) {
                Logger.w(TAG, "getRealValue return null, curUid: %s, dataUid: %s", curUid, dataUid);
            } else {
                realValue = item.value;
            }
        } else {
            realValue = item.value;
        }
        return realValue;
    }

    /**
     * Strategy 2 is tracked when the provider allows this key/tag pair. Strategy 1 is tracked
     * only when the uids match. Any other strategy is always tracked.
     */
    private boolean shouldAutoTrack(final String key, final AbExpPairs.ExpItem item) {
        if (item.strategy == 2) {
            return getProvider().shouldListen(key, new AbExpPair(item.strategy, item.tag));
        }

        if (item.strategy == 1) {
            String curUid = RemoteConfig.getProvider().getAppKey();
            String dataUid = AbExpWorker.getWorkerUid();
            if (curUid != null && NullSafeOps.safeStringEquals(curUid, dataUid)) {
                return true;
            } else {
                Logger.w(TAG, "should not trigger auto track curUid: %s, dataUid: %s", curUid, dataUid);
                return false;
            }
        }

        return true;
    }

    /**
     * Queues an exposure report for a key that was just read; a null key or an item without a tag
     * is ignored before any task is created.
     */
    private void autoTriggerReport(final String key, final AbExpPairs.ExpItem item) {
        if(key == null) {
            Logger.w(TAG, "autoTriggerReport key is null");
            return;
        }

        if (TextUtils.isEmpty(item.tag)) {
            return;
        }

        NoLogRunnable runnable = new NoLogRunnable() {
            @Override
            public void run() {
                // Checked again inside the task because the uid or the provider's answer can
                // change between scheduling and running.
                if (!shouldAutoTrack(key, item)) {
                    Logger.e(TAG, "uid changed, should not trigger for key: %s", key);
                    return;
                }

                // Runs before tryReportExpTag so that a uid change has already removed the tag's
                // stored time when shouldTrack reads it, making the report count as a first
                // report.
                checkUidChange(item);
                if(!tryReportExpTag(key, item.tag, false)) {
                    return;
                }abTriggerReport(key, item.tag, false);
            }
        };
        // Runs on the BS pool so the config getter that triggered it does not wait for storage or
        // reporting.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#autoTriggerReport", runnable);
    }

    /**
     * For strategy 1 items, ties stored report times to the current uid; nothing happens when the
     * app key is empty.
     */
    private void checkUidChange(AbExpPairs.ExpItem item) {
        if (item.strategy != 1) {
            return;
        }

        String curUid = RemoteConfig.getProvider().getAppKey();
        if (TextUtils.isEmpty(curUid)) {
            return;
        }

        String lastReportUid = expTagReportTime.get().getString("exp_tag_report_uid", "");
        // The first uid seen is only stored; no report time is removed.
        if (TextUtils.isEmpty(lastReportUid)) {
            Logger.i(TAG, "last report uid is empty");
            expTagReportTime.get().putString("exp_tag_report_uid", curUid);
        } else if (!NullSafeOps.safeStringEquals(lastReportUid, curUid)) {
            Logger.i(TAG, "current uid is not equal to last report uid");
            // Only this item's tag time is removed; other tags and the key's own time stay until
            // the next day reset in shouldTrack.
            expTagReportTime.get().remove(item.tag);
            expTagReportTime.get().putString("exp_tag_report_uid", curUid);
        }
    }

    /**
     * Sends the tag to the provider under "ab_tag" with every "B#" removed, e.g. "B#123" is sent
     * as "123"; key and manual only feed the log.
     */
    private void abTriggerReport(final String key, final String tag, final boolean manual) {
        HashMap<String, String> extraTags = new HashMap<>();
        String realTag = tag.replace("B#", "");
        Logger.i(TAG, "abTriggerReport key: %s, tag: %s, realTag: %s, isManual: %s", key, tag, realTag, manual);
        NullSafeOps.safeMapPut(extraTags, "ab_tag", realTag);
        getProvider().onConfigLoaded(extraTags);
    }

    /**
     * Performs the report for a key and tag that shouldTrack has approved, either at once or after
     * a random delay picked by the first matching report strategy. Each report stores the current
     * time in the store, which shouldTrack reads to decide the next window.
     */
    private void reportExpTag(final String key, final String tag, final boolean
            isManual, final List<AbExpTrackConfigModel.ReportStrategy> reportStrategiesList) {
        //  通过vid精准控制延时上报的功能，如客户端不处理，默认立即上报
        long currentTime = System.currentTimeMillis();
        Logger.i(TAG, "currentTime is " + currentTime);
        // A first report, flagged by shouldTrack, skips the strategy lookup and stores the time
        // under the tag only, not under the key.
        if (Boolean.TRUE.equals(NullSafeOps.safeMapGet(firstReportMap, tag))) {
            Logger.i(TAG, "first report current day, report immediately");
            abTriggerReport(key, tag, isManual);
            expTagReportTime.get().putLong(tag, currentTime);
            NullSafeOps.safeMapPut(firstReportMap, tag, false);
            return;
        }
        // Hour of day at a fixed +8 hour offset from UTC: epoch milliseconds to hours, plus 8,
        // modulo 24; e.g. a time of 0 gives hour 8.
        int currentHourTime = (int) (((currentTime / 3600 / 1000) + 8) % 24); //获取当前小时

        int delayTime = 0;
        // Without strategies the report is immediate and both key and tag get the current time.
        if (reportStrategiesList == null) {
            Logger.i(TAG, "expTriggerRandomReportInfoList is null");
            abTriggerReport(key, tag, isManual);
            expTagReportTime.get().putLong(key, currentTime);
            expTagReportTime.get().putLong(tag, currentTime);
            return;
        }
        Logger.i(TAG, "reportStrategyList is: " + reportStrategiesList.toString());
        for (AbExpTrackConfigModel.ReportStrategy reportStrategy : reportStrategiesList) {
            if (reportStrategy == null) {
                continue;
            }
            Logger.i(TAG, "tag is: " + tag + ", currentHourTime is: " + currentHourTime);
            // The tag is parsed as an integer vid; the first non-null strategy whose vids contain
            // it and whose times contain the current hour sets the delay in minutes, and later
            // strategies are not checked.
            if (ConfigUtils.contains(reportStrategy.getVids(), SafeCalls.parseIntSafely(tag)) &&
                    ConfigUtils.contains(reportStrategy.getTimes(), currentHourTime)) {
                delayTime = reportStrategy.getDelay();
                Logger.i(TAG, "vid: " + tag + ", currentHourTime: " + currentHourTime + ", delayTime: " + delayTime);
                break;
            }
        }
        // No matching strategy, or a delay of zero or less, means an immediate report.
        if (delayTime <= 0) {
            Logger.i(TAG, "report exp tag immediately");
            abTriggerReport(key, tag, isManual);
            expTagReportTime.get().putLong(key, currentTime);
            expTagReportTime.get().putLong(tag, currentTime);
            return;
        }

        // A delayed report already done or claimed for this tag in the current window stops a
        // second one.
        if (hasDelayReport(tag)) {
            return;
        }
        //用高斯的方式计算延迟时长
        double gaussianDelay = Math.abs(random.nextGaussian());
        // Minute within the hour shifted to the range 1 to 60, so it can safely divide below.
        int currentMinuteTime = 1 + (int) (currentTime / 60 / 1000 % 60);  //范围1～60

        // Delay in seconds is |gaussian| / 3 / minute * delay * 60, capped at delay * 60; e.g.
        // gaussian 1.5, minute 5 and delay 10 give 1.5 / 3 / 5 * 600 = 60 seconds, and the cap is
        // 600.
        int actualDelaySecTime = Math.min((int) ((gaussianDelay / 3 / currentMinuteTime) * delayTime * 60), delayTime * 60);
        // Once the minute passes the delay, e.g. minute 31 with delay 10, the report is sent now
        // and both flags are marked so pending tasks skip.
        if (currentMinuteTime > delayTime) {
            Logger.i(TAG, "currentMinuteTime larger than delayTime, report tag immediately");
            abTriggerReport(key, tag, isManual);
            NullSafeOps.safeMapPut(delayReportedMap, key, true);
            NullSafeOps.safeMapPut(delayReportedMap, tag, true);
            expTagReportTime.get().putLong(key, currentTime);
            expTagReportTime.get().putLong(tag, currentTime);
        } else {
            Logger.i(TAG, "delay report exp tag, actualDelaySecTime is: " + actualDelaySecTime);
            // Several reads can schedule tasks for the same tag before any of them runs; each task
            // checks the flag again.
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#autoTriggerRandomReport", new Runnable() {
                @Override
                public void run() {
                    if(hasDelayReport(tag)) {
                        return;
                    }
                    // The check outside the lock avoids locking when already reported; the check
                    // inside makes sure only one task marks and reports the tag.
                    synchronized (delayReportedMap) {
                        if(hasDelayReport(tag)) {
                            return;
                        }
                        NullSafeOps.safeMapPut(delayReportedMap, key, true);
                        NullSafeOps.safeMapPut(delayReportedMap, tag, true);
                    }
                    abTriggerReport(key, tag, isManual);
                    expTagReportTime.get().putLong(key, System.currentTimeMillis());
                    expTagReportTime.get().putLong(tag, System.currentTimeMillis());
                }
            }, actualDelaySecTime, TimeUnit.SECONDS);
        }
    }

    /**
     * Only a stored true counts; an absent or false flag means no delayed report has happened.
     */
    private boolean hasDelayReport(String tag) {
        if (Boolean.TRUE.equals(NullSafeOps.safeMapGet(delayReportedMap, tag))) {
            Logger.i(TAG, "has delay report");
            return true;
        }
        return false;
    }

    /**
     * Decides whether a report may be sent now, based on the model's frequency in hours; 0 allows
     * every call. It also starts a new day in the store and sets the first-report and delay flags
     * that reportExpTag reads.
     */
    private boolean shouldTrack(final String key, final AbExpTrackConfigModel abExpTrackConfigModel, final String tag) {
        if (abExpTrackConfigModel.getFrequency() == 0) {  //0  - 无限制
            return true;
        }

        long currentTime = System.currentTimeMillis();
        //如果这次发现是新的一天重新开始，清除之前的radom标记，如果是已知错误导致在第二天来还没有上报，可能会立刻上报
        String lastReportDay = expTagReportTime.get().getString("exp_tag_report_day", "");
        // The default "" never equals today's key, so the first call on an empty store also resets
        // it; writing today's key afterwards keeps later calls on the same day from resetting
        // again.
        String currentDay = getTodayKey();
        if (lastReportDay != null && !NullSafeOps.safeStringEquals(lastReportDay, currentDay)) {
            // The reset drops the stored report times and uid, so each tag is treated as a first
            // report again on a new local day.
            expTagReportTime.get().reset();
            expTagReportTime.get().putString("exp_tag_report_day", currentDay);
        }

        long lastReportTime = expTagReportTime.get().getLong(tag, 0);
        Logger.i(TAG, "lastReportTime is " + lastReportTime);
        // No stored time means a first report: both flags are set so reportExpTag sends at once.
        if (lastReportTime == 0) {
            Logger.w(TAG, "shouldTrack last report time is null");
            NullSafeOps.safeMapPut(firstReportMap, key, true);
            NullSafeOps.safeMapPut(firstReportMap, tag, true);
            return true;
        }

        // Both times are turned into hours since the epoch with the same +8 offset and then into
        // frequency-sized buckets; a report is allowed only when the buckets differ.
        long currentHourTime = currentTime / 3600 / 1000;
        long lastHourTime = (lastReportTime / 3600 / 1000) + 8;

        // E.g. with frequency 6, hours 100 and 104 both fall in bucket 16 and are blocked, while
        // hours 100 and 106 give buckets 16 and 17 and are allowed, which also clears the delay
        // flags for the new window.
        if (lastHourTime / abExpTrackConfigModel.getFrequency() !=
                (currentHourTime + 8) / abExpTrackConfigModel.getFrequency()) {
            Logger.i(TAG, "report key: " + key);
            NullSafeOps.safeMapPut(delayReportedMap, key, false);
            NullSafeOps.safeMapPut(delayReportedMap, tag, false);
            return true;
        }

        return false;
    }

    /**
     * Local calendar day as year_month_day, with a 1-based month and no zero padding; it uses the
     * device time zone, unlike the fixed offset used for hours.
     */
    private String getTodayKey() {
        Calendar time = Calendar.getInstance();
        return time == null ? "" : (time.get(Calendar.YEAR) + "_" + (time.get(Calendar.MONTH) + 1) + "_" + time.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Joins the tags and removes every "B#", so "B#12,34" becomes "12,34"; null stays null.
     */
    private String toExpTagString(List<String> keys, boolean disableFirstKind) {
        String expTag = joinExpTags(keys, disableFirstKind);
        if (expTag == null) {
            return null;
        }

        return expTag.replace("B#", "");
    }

    /**
     * 获取指定Key的Boolean类型配置，如不存在则取默认值
     *
     * @param key          Key名称
     * @param defaultValue 默认值
     * @return 当前Key对应的boolean值
     */
    @Override
    public boolean getBooleanConfig(String key, boolean defaultValue) {
        if(TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // The experiment string comes first; an empty one falls back to the AB boolean, "true" or
        // "false" in any case is parsed, and any other text such as "1" gives defaultValue.
        String config = getStringWithDefault(key, null);
        if (TextUtils.isEmpty(config)) {
            return getBooleanOrDefault(key, defaultValue);
        } else if(NullSafeOps.safeStringEqualsIgnoreCase(config, String.valueOf(Boolean.TRUE))
                || NullSafeOps.safeStringEqualsIgnoreCase(config, String.valueOf(Boolean.FALSE))) {
            return SafeCalls.parseBooleanSafely(config);
        } else {
            return defaultValue;
        }
    }

    @Override
    public String getStringConfig(String key) {
        // An empty protocol version returns null, even though the keys are looked up before that
        // check.
        String clientAbproto = configStore.getComponent().getExpCommonStore().getString("newab_protocol_version", "");

        Supplier<AbExpPairs.ExpItemWrapper> itemWrapperSupplier = configStore.getComponent().getAbExpStore().getAbValue(key);
        AbExpPairs.ExpItemWrapper itemWrapper;
        List<String> keys = null;
        if (itemWrapperSupplier != null && (itemWrapper = itemWrapperSupplier.get()) != null && itemWrapper != null) {
            // Only a wrapper of kind 2 supplies its key list; otherwise keys stays null and the
            // join returns null.
            keys = itemWrapper.kind == 2 ? itemWrapper.keys : null;
        }

        if (TextUtils.isEmpty(clientAbproto)) {
            return null;
        }
        return toExpTagString(keys, true);
    }

    /**
     * Returns "" for null data, for no config models or after an exception, and null when models
     * exist but no matched key has a tag.
     */
    @Override
    public String getConfigFromMap(Map<String, String> abExpTrackData) {
        if (abExpTrackData == null) {
            Logger.w(TAG, "getExpTagForTrack abExpTrackData is null");
            return "";
        }

        String realTag = "";
        try {
            List<String> expTagsForTrack = getExpTagsForTrack(abExpTrackData);
            if (expTagsForTrack == null) {
                return realTag;
            }

            // Built with the AB store fallback enabled.
            realTag = toExpTagString(expTagsForTrack, true);
        } catch (Exception e) {
            Logger.e(TAG, "getExpTagForTrack exception", e);
        }
        return realTag;
    }

    /**
     * Collects the keys of all models that list relatedFlag, compared ignoring case. A model that
     * lists the flag more than once adds its key, and so its tag, more than once.
     */
    @Override
    public String getStringByKey(String relatedFlag) {
        if (TextUtils.isEmpty(relatedFlag)) {
            Logger.w(TAG, "getExpTagForTrack relatedFlag is null");
            return "";
        }

        try {
            List<String> filterKeys = new ArrayList<>();
            List<AbExpTrackConfigModel> abExpTrackConfigModels = configStore.getComponent().getAbExpPairs().getConfigs();
            if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
                Logger.w(TAG, "getExpTagForTrack relatedFlag abExpTrackConfigModels is empty");
                // No models gives null, whereas an empty flag or an exception gives "".
                return null;
            }

            for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
                if (abExpTrackConfigModel == null) {
                    continue;
                }

                List<String> relatedFlags = abExpTrackConfigModel.getRelatedFlags();
                if (relatedFlags == null || relatedFlags.isEmpty()) {
                    continue;
                }

                for (String flag : relatedFlags) {
                    if (TextUtils.isEmpty(flag) || !relatedFlag.equalsIgnoreCase(flag))
                        continue;
                    filterKeys.add(abExpTrackConfigModel.getKey());
                }
            }

            String keys = toExpTagString(filterKeys, true);
            Logger.i(TAG, "getExpTagForTrack relatedFlag tags: " + keys + " relatedFlag: " + relatedFlag);
            return keys;
        } catch (Exception e) {
            Logger.e(TAG, "getExpTagForTrack relatedFlag exception", e);
        }
        return "";
    }

    @Override
    public String getRawString(String expKey) {
        if (TextUtils.isEmpty(expKey)) {
            Logger.w(TAG, "getExpTag expKey is empty");
            return null;
        } else {
            List<String> expKeys = new ArrayList<>();
            expKeys.add(expKey);
            return toExpTagString(expKeys, true);
        }
    }

    @Override
    public void setProcessName(String processName) {
        configStore.onKeyChanged(processName);
    }

    @Override
    @Deprecated
    public void addStatListener(StatChangeListener listener) {
        // The null checks here and in the three listener methods below make them no-ops when no
        // listener manager was supplied.
        if (remoteConfigCore == null) {
            return;
        }
        remoteConfigCore.addStatListener(listener);
    }

    @Override
    @Deprecated
    public void removeStatListener(StatChangeListener listener) {
        if (remoteConfigCore == null) {
            return;
        }
        remoteConfigCore.removeStatListener(listener);
    }

    @Override
    public void addCvvListener(CvvChangeListener listener) {
        if (remoteConfigCore == null) {
            return;
        }
        remoteConfigCore.addCvvListener(listener);
    }

    @Override
    public void removeCvvListener(CvvChangeListener listener) {
        if (remoteConfigCore == null) {
            return;
        }
        remoteConfigCore.removeCvvListener(listener);
    }

    @Override
    public void clearCache() {
        // The manual refreshes here and in the next two methods only run when the delegate is a
        // ContextTrigger; otherwise they do nothing.
        if (configStore instanceof ContextTrigger) {
            ((ContextTrigger) configStore).updateAbManually();
        }
    }

    @Override
    public void syncConfig() {
        if (configStore instanceof ContextTrigger) {
            ((ContextTrigger) configStore).updateAbExpManually(null,null, "other");
        }
    }

    @Override
    public void forceUpdate() {
        if (configStore instanceof ContextTrigger) {
            ((ContextTrigger) configStore).updateConfigManually("checkTimerQuery");
        }
    }

    @Override
    public String getSessionKey() {
        return ConfigFacade.getInstance().getSessionId();
    }

    @Override
    public String getUserId() {
        return ConfigFacade.getInstance().getAppId();
    }

    @Override
    public long getLastUpdateTime() {
        // Returns the local AB version kept by ABWorker, not a clock reading.
        return ABWorker.getLocalVersion();
    }

    @Override
    public long getLoadTime() {
        // Reads the stored Monika version, defaulting to 0 when none has been saved.
        return configStore.getComponent().getExpCommonStore().getLong("key_monica_version", 0L);
    }

    @Override
    public void updateConfig(final String key, final boolean forceRemote) {
        // All checks run inside the task on the BS pool, so the call returns at once, even when
        // the key is empty or the update feature is off.
        ThreadPool.getInstance().computeTask(ThreadBiz.BS, "RemoteConfig#updatePddConfig", new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(key) && ConfigUtils.isUpdatePddConfigEnabled() && configStore instanceof ContextTrigger) {
                    configStore.onFlagChanged(key, forceRemote);
                }
            }
        });
    }

    /**
     * Picks the tracking keys whose stats groups for gId match the supplied tag maps and joins
     * their tags; includeGroup decides whether keys with no recorded read may fall back to the AB
     * store tag. No models gives null and an exception gives "".
     */
    @Override
    public String reportStats(boolean includeGroup, final ReportType2 reportType, long gId, Map<String, String> stringString, Map<String, String> tagString, Map<String, List<Long>> tagLong, Map<String, List<Float>> tagFloat) {
        try {
            List<String> keys = new ArrayList<>();
            List<AbExpTrackConfigModel> abExpTrackConfigModels = configStore.getComponent().getAbExpPairs().getConfigs();
            if (abExpTrackConfigModels == null || abExpTrackConfigModels.isEmpty()) {
                Logger.w(TAG, "getExpTagForReport relatedFlag abExpTrackConfigModels is empty");
                return null;
            }
            for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
                if (abExpTrackConfigModel == null) {
                    Logger.w(TAG, "getExpTagForReport abExpTrackConfigModel is null");
                    continue;
                }
                List<AbExpTrackConfigModel.ExpGroup> pmmGroups;
                // Error reports are matched against the pmmError groups and every other report
                // type against the pmm groups.
                if (ReportType2.CUSTOM_ERROR_REPORT.equals(reportType)) {
                    pmmGroups = abExpTrackConfigModel.getPmmError();
                } else {
                    pmmGroups = abExpTrackConfigModel.getPmm();
                }
                if (pmmGroups == null || pmmGroups.isEmpty()) {
                    continue;
                }

                for (AbExpTrackConfigModel.ExpGroup group : pmmGroups) {
                    if (group == null || group.getGroupId() != gId) {
                        continue;
                    }

                    Map<String, List<String>> keyVals = group.getKeyVals();

                    // A group without key values matches any stats call, even one with no tags.
                    if (isEmptyMap(keyVals)) { // 对于注意key_val为null的情况，认为是全部命中这个组别
                        keys.add(abExpTrackConfigModel.getKey());
                        continue;
                    }

                    boolean isStringStringMapEmpty = isEmptyMap(stringString);
                    boolean isStringLongMapEmpty = isEmptyMap(tagString);
                    boolean isLongLongMapEmpty = isEmptyMap(tagLong);
                    boolean isLongFloatMapEmpty = isEmptyMap(tagFloat);
                    // With every tag map empty, only groups without key values could match, so the
                    // rest are skipped.
                    if (isStringStringMapEmpty && isStringLongMapEmpty && isLongLongMapEmpty && isLongFloatMapEmpty) {
                        continue;
                    }

                    int entrySize = keyVals.entrySet().size();
                    int count = 0;
                    // Each rule passes when its value list is empty, or when the first map holding
                    // the key has a listed value; maps are tried in the order strings, tagString,
                    // tagLong, tagFloat, and the first failing rule stops the loop.
                    for (Map.Entry<String, List<String>> entry : keyVals.entrySet()) {
                        final String key = entry.getKey();
                        final List<String> values = entry.getValue();
                        // 对于某个组别中的某个key对应的值为null时，认为对这个key的比较为恒为true
                        if (values == null || values.isEmpty()) {
                            count++;
                        } else {
                            if (isMatchKey(stringString, key, values)) {
                                count++;
                            } else if (isMatchKey(tagString, key, values)) {
                                count++;
                            } else if (isMatchKey(tagLong, key, values)) {
                                count++;
                            } else if (isMatchKey(tagFloat, key, values)) {
                                count++;
                            } else {
                                break;
                            }
                        }
                    }

                    // E.g. rules {"code": ["200"], "host": []} with tagLong {"code": [200L]} give
                    // count 2 of 2, so the key is added; a model with several matching groups adds
                    // its key more than once.
                    if (count == entrySize) {
                        keys.add(abExpTrackConfigModel.getKey());
                    }
                }
            }

            return toExpTagString(keys, includeGroup);
        } catch (Exception e) {
            Logger.e(TAG, "getExpTagForReport exception", e);
        }

        return "";
    }

    /**
     * Finds a model for the key that allows this kind of tracking, automatic (track false) or
     * manual (track true), and passes the first whose shouldTrack check succeeds to reportExpTag.
     */
    public boolean tryReportExpTag(final String key, final String tag, final boolean track) {
        List<AbExpTrackConfigModel> abExpTrackConfigModels = configStore.getComponent().getAbExpPairs().getConfigs();
        if (abExpTrackConfigModels == null) {
            return false;
        }

        for (AbExpTrackConfigModel abExpTrackConfigModel : abExpTrackConfigModels) {
            if (abExpTrackConfigModel == null) {
                continue;
            }

            if (!TextUtils.equals(key, abExpTrackConfigModel.getKey())) {
                continue;

            }

            // Automatic reports need a track type of 1, and manual ones a manual track value of 1;
            // other models for the same key are skipped.
            if (!track && abExpTrackConfigModel.getTrackType() != 1) {
                continue;
            }

            if (track && abExpTrackConfigModel.getManualTrack() != 1) {
                continue;
            }

            // shouldTrack also updates the day key and report flags, so it runs only for models
            // that passed the filters above.
            if (shouldTrack(key, abExpTrackConfigModel, tag)) {
                Logger.i(TAG, "abExpTrackConfigModel is: " + abExpTrackConfigModel.toString());
                reportExpTag(key, tag, track, abExpTrackConfigModel.getReportStrategy());
                Logger.i(TAG, "finish report tag");
                break;
            }
        }

        return false;

    }

    @Override
    public boolean getBooleanAndListen(String key, boolean defValue, ConfigChangeListener listener) {
        return remoteConfigCore.registerListener(key, defValue, listener);
    }

    @Override
    public void subscribeExp(String key, boolean initValue, ExpKeyChangeListener expKeyChangeListener) {
        remoteConfigCore.registerExpKeyListener(key, initValue, expKeyChangeListener);
    }

    @Override
    public void subscribe(String key, ExpKeyChangeListener expKeyChangeListener) {
        remoteConfigCore.removeExpKeyListener(key, expKeyChangeListener);
    }

    /**
     * Resource 1 is AB, 2 is config and 3 is experiment; any other number returns false.
     */
    @Override
    public boolean isEnabledFor(int resource) {
        if (resource == 2) {
            return UpdateToDate.getInstance("config").isUpdated();
        } else if (resource == 1) {
            return UpdateToDate.getInstance("ab").isUpdated();
        } else if (resource == 3) {
            return UpdateToDate.getInstance("exp").isUpdated();
        }
        return false;
    }

    /**
     * 获取指定Key的String类型配置，如不存在则取默认值
     *
     * @param key          Key名称
     * @param defaultValue 默认值
     * @return 当前Key对应的String值
     */
    @Override
    public String getStringOrDefault(String key, String defaultValue) {
        //调试拦截
        if (configDebugger != null && configDebugger.isEnabled("")) {
            // A non-empty debugger value returns before the intercept record, the store read and
            // the cost report.
            String value = configDebugger.getValue(key);
            if (!TextUtils.isEmpty(value)) {
                Logger.i(TAG, "ConfigDebugger Intercept key %s with value: %s", key, value);
                return value;
            }
        }
        // 用于检测此方法是否能异步进行
        if (debugEnabled && configInterceptMap != null && isAsyncEnabled()) {
            // Marks the key as read during the async check in debug builds.
            NullSafeOps.safeMapPut(configInterceptMap, key, "");
        }
        // Wall-time and thread CPU time taken before the read let CoreCostMonitor measure the
        // read's cost.
        long startTime = SystemClock.elapsedRealtime();
        long startCpuTime = SystemClock.currentThreadTimeMillis();
        String value = ConfigFacade.getInstance().getString(key, defaultValue);
        CoreCostMonitor.getInstance().reportReadFirstConfig(startTime, startCpuTime, key);

        return value;
    }

    // debug
    @Override
    public Debugger getStore() {
        // Double-checked creation: the unlocked check skips the lock once the debugger exists, and
        // the locked check stops two threads from each creating one.
        if (configDebugger == null) {
            synchronized (ConfigDebugger.class) {
                if (configDebugger == null) {
                    configDebugger = new ConfigDebugger();
                }
            }
        }
        return configDebugger;
    }

    @Override
    public Debugger getDebugStore() {
        // Same double-checked creation as getStore; this instance is the one getStringWithDefault
        // consults.
        if (monikaDebugger == null) {
            synchronized (MonikaDebugger.class) {
                if (monikaDebugger == null) {
                    monikaDebugger = new MonikaDebugger();
                }
            }
        }
        return monikaDebugger;
    }

    /**
     * 获取指定Key的Boolean类型配置，如不存在则取默认值
     *
     * @param key          Key名称
     * @param defaultValue 默认值
     * @return 当前Key对应的boolean值
     */
    @Override
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // A non-null override from an enabled AB debugger returns at once, skipping the store and
        // cost reporting.
        if (abDebugger != null && abDebugger.isEnabled(key)) {
            Boolean value = abDebugger.getAbValue(key);
            if (value != null) {
                Logger.i(TAG, "AbDebugger Intercept key %s with value: %s", key, value);
                return UnboxGuard.unboxBoolean(value);
            }
        }

        // 用于检测此方法是否能异步进行
        if (debugEnabled && abInterceptMap != null && isAsyncEnabled()) {
            NullSafeOps.safeMapPut(abInterceptMap, key, "");
        }

        long startTime = System.currentTimeMillis();
        long startCpuTime = SystemClock.currentThreadTimeMillis();
        // A null supplier leaves defaultValue unchanged and reports nothing; a supplier giving
        // null reports the default with the third flag set to true.
        Supplier<Boolean> abSupplier = configStore.getComponent().getBooleanSupplier(key);
        if (abSupplier != null) {
            Boolean value = abSupplier.get();
            if (value != null) {
                defaultValue = UnboxGuard.unboxBoolean(value);
                ConfigGetReporter.getSecondaryReporter().reportGetValue(key, String.valueOf(defaultValue), false, false);
            } else {
                ConfigGetReporter.getSecondaryReporter().reportGetValue(key, String.valueOf(defaultValue), true, false);
            }
        }

        // Cost reports are kept under the interceptCount lock so counting and flushing happen as
        // one step across threads.
        if (ConfigUtils.isAbCostReportEnabled()) {
            // report interface cost
            synchronized (interceptCount) {
                // After initialization every read is recorded with index -2; the cast assumes the
                // component is a ContextTrigger.
                if (((ContextTrigger) configStore.getComponent()).isInitialized()) {
                    ReportUtils.addCostTimeRecord("ab-interface-contain-backup", key,
                            System.currentTimeMillis() - startTime, -2,
                            SystemClock.currentThreadTimeMillis() - startCpuTime);
                } else {
                    // Before initialization only the first five reads are recorded, with indexes 1
                    // to 5.
                    if (interceptCount.get() < 5) {
                        ReportUtils.addCostTimeRecord("ab-interface", key,
                                System.currentTimeMillis() - startTime,
                                interceptCount.incrementAndGet(),
                                SystemClock.currentThreadTimeMillis() - startCpuTime);
                    }
                }

                // On reaching 5 the counter moves to 6 and the records are flushed once;
                // afterwards the count stays at 6, so no more pre-initialization records are kept
                // and no second flush happens.
                if (interceptCount.get() == 5) {
                    interceptCount.incrementAndGet();
                    ReportUtils.reportCostTimeRecords();
                }
            }
        }

        return defaultValue;
    }

    /**
     * 获取Key序指定Key的配置，如不存在则取默认值
     *
     * @param key          Key名称
     * @param defaultValue defaultValue 默认值
     * @return 当前Key对应的tag的值
     */
    @Override
    public String getStringWithDefault(String key, String defaultValue) {
        // An empty key returns defaultValue before any debugger, store or report work.
        if (TextUtils.isEmpty(key)) {
            Logger.w(TAG, "getExpValue is empty");
            return defaultValue;
        }
        //调试拦截
        if (monikaDebugger != null && monikaDebugger.isEnabled(key)) {
            String value = monikaDebugger.getValue(key);
            if (!TextUtils.isEmpty(value)) {
                Logger.i(TAG, "MonikaDebugger Intercept key %s with value: %s", key, value);
                return value;
            }
        }
        // 用于检测此方法是否能异步进行
        if (debugEnabled && expInterceptMap != null && isAsyncEnabled()) {
            NullSafeOps.safeMapPut(expInterceptMap, key, "");
        }

        // Every read records an entry for the key in the entry store, which joinExpTags later uses
        // to build the tag strings.
        AbExpPairs.ExpItem item = configStore.getComponent().getExpItem(key);
        if (item == null) {
            // Without an item the key is recorded with an empty value, which contributes no tag
            // and also blocks the AB store fallback in joinExpTags.
            configStore.getComponent().getEntryStore().putEntry(new EntryStore.Entry(key, "", true));
            ConfigGetReporter.getLocalReporter().reportGetValue(key, defaultValue, true, false);
            return defaultValue;
        }
        // The item's tag is recorded before the uid check, so a strategy 1 item still contributes
        // its tag even when its value is withheld.
        configStore.getComponent().getEntryStore().putEntry(new EntryStore.Entry(key, item.tag, false));
        String realValue = getRealValue(item);
        // May queue an exposure report; the report runs later on the thread pool, so this getter
        // returns without waiting for it.
        if (shouldAutoTrack(key, item)) {
            autoTriggerReport(key, item);
        }

        // A null real value, e.g. a strategy 1 item under another uid, is reported and returned as
        // the default.
        if (realValue == null) {
            ConfigGetReporter.getLocalReporter().reportGetValue(key, defaultValue, true, false);
            return defaultValue;
        } else {
            ConfigGetReporter.getLocalReporter().reportGetValue(key, realValue, false, false);
            return realValue;
        }
    }

}
