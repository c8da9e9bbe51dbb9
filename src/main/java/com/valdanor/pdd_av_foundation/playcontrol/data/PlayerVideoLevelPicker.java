/*
 * Chooses one stream from a list of bitrate variants, either for playback (pickStream) or for
 * preloading (pickPreloadStream). Both paths remove duplicates, sort by bitrate from high to low,
 * optionally keep only the top and bottom gears, and fall back to the flagged default stream when
 * the data is odd. Playback prefers a non-live stream already used by the preloader, and otherwise
 * takes the bitrate matched by the network manager. Preload hands the choice to the preload
 * manager. Reasons and positions are written into a caller-supplied stat map, and static counters
 * shared by all instances track switches between low and high picks.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.net.Uri;
import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.preload.PreloadSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.preload.PreloadManager;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayScenario;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class PlayerVideoLevelPicker {

    /**
     * Guards the read-then-increment sequence in updateCounter so that concurrent picks cannot
     * both act on the same parity.
     */
    public static final Object lock = new Object();
    /**
     * Read once at construction, so a later change to the experiment does not affect an existing
     * instance.
     */
    private final boolean freeFlowCheckEnabled;
    /**
     * Stays null until this instance's first live pickStream call, and null is treated as
     * disabled, so a low default is then returned unchanged.
     */
    private Boolean liveNoWifiPickEnabled;
    /**
     * Set only by live pickStream calls but read by sortAndExcludeMid on both paths, so
     * pickPreloadStream uses whatever value an earlier live call left here.
     */
    private Boolean excludeMidGear;

    public PlayerVideoLevelPicker() {
        freeFlowCheckEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_free_flow_check_6730", false);
    }


    /**
     * The picker uses one counter per category: preload flags 2 and 3 share pickCounter, and other
     * calls are split into live and on-demand counters.
     */
    private static AtomicLong vodCounter = new AtomicLong();
    private static AtomicLong liveCounter = new AtomicLong(0L);
    private static AtomicLong pickCounter = new AtomicLong(0L);
    private static final AtomicLong multiVideoLevelCount = new AtomicLong();

    private static final String TAG = "PlayerVideoLevelPicker";

    /**
     * Scans in the caller's original order and returns the first stream flagged as default, so
     * fallback paths can still return null even when the input is not empty.
     */
    private BitStream getDefaultStream(List<BitStream> bitStreams) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            return null;
        }
        Iterator<BitStream> iterator = NullSafeOps.safeListIterator(bitStreams);
        while (iterator.hasNext()) {
            BitStream stream = iterator.next();
            if (stream.isDefaultStream()) {
                return stream;
            }
        }
        return null;
    }

    // picked_odd 只保留首次记录
    private void putPickStat(Map<String, Long> stat, String key, int value) {
        if (stat == null) {
            return;
        }
        if (TextUtils.equals(key, "picked_odd") && NullSafeOps.safeMapGet(stat, key) != null) {
            return;
        }
        NullSafeOps.safeMapPut(stat, key, (long) value);
    }

    /**
     * Sorts in place in descending bitrate order and may shrink the list, which is why callers
     * pass their own deduplicated copy.
     */
    private void sortAndExcludeMid(List<BitStream> bitStreams, Map<String, Long> stat) {
        final boolean[] dropped = {false};
        // 按码率从大到小排序，并记录码率与分辨率顺序不一致的情况
        Collections.sort(bitStreams,
                (left, right) -> {
                    int r1 = Integer.compare(left.getBitrate(), right.getBitrate());
                    if (!dropped[0]) {
                        // A negative product means bitrate and pixel area rank the pair in
                        // opposite orders. For example, 2000 at 720x1280 against 1500 at 1080x1920
                        // gives 1 × -1. The check stops once this has been seen.
                        dropped[0] = (r1 * Integer.compare(left.getWidth() * left.getHeight(),
                                right.getWidth() * right.getHeight()) < 0);
                    }
                    return -r1;
                });
        if (dropped[0]) {
            putPickStat(stat, "picked_odd", 3);
        }

        if (excludeMidGear != null && UnboxGuard.unboxBoolean(excludeMidGear)) {
            // Repeatedly removes the element at index 1, keeping only the highest and lowest
            // gears. For example, [3000, 2000, 1000, 500] becomes [3000, 500].
            while (NullSafeOps.safeListSize(bitStreams) > 2) {
                PlayerLogger.i(TAG, "", "pick exclude mid stream " + bitStreams.remove(1));
            }
        }
    }

    private ArrayList<BitStream> dedupeStreams(List<BitStream> bitStreams, Map<String, Long> stat) {
        ArrayList<BitStream> unDupStreams = new ArrayList<>();
        // 去重
        Boolean urlFreeFlow = null;
        boolean freeFlowCheck = freeFlowCheckEnabled;
        Iterator<BitStream> iterator = NullSafeOps.safeListIterator(bitStreams);
        while (iterator.hasNext()) {
            BitStream item = iterator.next();
            // Duplicates are detected through BitStream.equals, and the first occurrence in input
            // order is kept.
            if (unDupStreams.contains(item)) {
                continue;
            }
            unDupStreams.add(item);

            if (freeFlowCheck) {
                boolean cur = PlayerNetManager.getInstance().isFreeFlowUrl(item.getPlayUrl());
                if (urlFreeFlow == null) {
                    urlFreeFlow = cur;
                } else {
                    // The first URL sets the baseline, and each later one ANDs against it. The
                    // check turns off at the first false result, so code 5 is recorded once unless
                    // every deduplicated URL is free-flow, including the first.
                    freeFlowCheck = UnboxGuard.unboxBoolean(urlFreeFlow) & cur;
                    if (!freeFlowCheck) {
                        //非免流
                        putPickStat(stat, "picked_odd", 5);
                    }
                }
            }
        }
        return unDupStreams;
    }

    private AtomicLong getCounter(int preloadFlag, int scenario) {
        // Preload flags 2 and 3 take priority over the scenario.
        if (preloadFlag == 2 || preloadFlag == 3) {
            return pickCounter;
        } else {
            if (PlayScenario.isLiveScenario(scenario)) {
                return liveCounter;
            } else {
                return vodCounter;
            }
        }
    }

    private long updateCounter(int preloadFlag, int scenario, boolean isLowLevel) {
        synchronized (lock) {
            AtomicLong counter = getCounter(preloadFlag, scenario);
            // Parity encodes the last recorded level: even means high (or no pick yet), and odd
            // means low. The counter moves only when the level flips. For example, low, low, high,
            // low gives 1, 1, 2, 3. The result is read while still holding the lock.
            if (counter.get() == 0) {
                if (isLowLevel) {
                    counter.incrementAndGet();
                }
            } else {
                if (counter.get() % 2 == 0) {
                    if (isLowLevel) {
                        counter.incrementAndGet();
                    }
                } else {
                    if (!isLowLevel) {
                        counter.incrementAndGet();
                    }
                }
            }
            return counter.get();
        }
    }

    public final BitStream pickStream(List<BitStream> bitStreams, Map<String, Long> stat, int preloadFlag,
                                      int scenario, int extraFlag) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            return null;
        }

        // Refreshed on every live call, so the live gear options follow the current experiment
        // values.
        if (PlayScenario.isLiveScenario(scenario)){
            liveNoWifiPickEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_live_nowifi_pick_6620", true);
            excludeMidGear = InnerPlayerGreyUtil.isABWithMemCache("ab_exclude_mid_gear_6730", false);
        }

        // step 1、码率去重、排序
        if (NullSafeOps.safeListSize(bitStreams) == 1) {
            putPickStat(stat, "picked_gear_cnt", 1);
            return NullSafeOps.safeListGet(bitStreams, 0);
        }

        ArrayList<BitStream> unDupStreams = dedupeStreams(bitStreams, stat);

        if (NullSafeOps.safeArrayListSize(unDupStreams) == 1) {
            // 档位去重
            putPickStat(stat, "picked_odd", 4);
            // 去重后只有一个档位了
            putPickStat(stat, "picked_gear_cnt", 1);
            return NullSafeOps.safeArrayListGet(unDupStreams, 0);
        }

        sortAndExcludeMid(unDupStreams, stat);

        // step 2 选取逻辑
        List<Integer> netStreams = new ArrayList<>();
        // Falls back to the top bitrate after sorting when no stream is flagged as default.
        BitStream defaultStrem = NullSafeOps.safeArrayListGet(unDupStreams, 0);
        int maxBitrate = Integer.MIN_VALUE;
        int index = 0;
        BitStream cachedStream = null;
        Iterator<BitStream> iterator = NullSafeOps.safeArrayListIterator(unDupStreams);
        while (iterator.hasNext()) {
            BitStream item = iterator.next();
            // Any zero bitrate aborts the whole pick, even after earlier gears were logged, and
            // uses the original list's default, which may be null.
            if (item.getBitrate() == 0) {
                putPickStat(stat, "picked_odd", 1);
                return getDefaultStream(bitStreams);
            }
            netStreams.add(item.getBitrate());
            if (item.isDefaultStream()) {
                defaultStrem = item;
            }
            index++;
            if (item.getBitrate() > maxBitrate) {
                maxBitrate = item.getBitrate();
            }

            PlayerLogger.i(TAG, "", "level " + index + " " + item.getBitrate() + " " + item.getPlayUrl());
            // 直播不需要关注缓存
            if (cachedStream == null && !PlayScenario.isLiveScenario(scenario)) {
                Boolean cacheState = PreloadManager.getInstance().isUsedByPreloader(item.getPlayUrl());
                if (cacheState != null && UnboxGuard.unboxBoolean(cacheState)) {
                    PlayerLogger.i(TAG, "", "level " + index + " is cached " + item.getBitrate() + " " + item.getPlayUrl());
                    // 已有数据缓存
                    putPickStat(stat, "picked_by", 2);
                    putPickStat(stat, "picked_gear_pos", index-1);
                    cachedStream = item;
                }
            }
        }

        if (stat != null) {
            long multiVideoLevelCountV = multiVideoLevelCount.addAndGet(1);
            if (multiVideoLevelCountV > 0) {
                NullSafeOps.safeMapPut(stat, "has_multi_video_level", multiVideoLevelCountV);
            }
        }
        putPickStat(stat, "picked_gear_cnt", NullSafeOps.safeArrayListSize(unDupStreams));
        // True when the default is below the top gear. For example, a default of 1000 with a
        // maximum of 3000 is low.
        boolean isLowLevel = defaultStrem.getBitrate() < maxBitrate;
        if (isLowLevel) {
            PlayerLogger.i(TAG, "", "default low level:" + defaultStrem.getBitrate());
            // 低码率不进行调整
            if (liveNoWifiPickEnabled == null || !UnboxGuard.unboxBoolean(liveNoWifiPickEnabled)) {
                return defaultStrem;
            }
        }

        if (cachedStream != null) {
            if (stat != null) {
                // oldCount is read outside the lock. "picked_level_changed" is set to 1 when the
                // counter did not move, meaning the same level as the previous recorded pick, and
                // 0 when it flipped.
                long oldCount = getCounter(preloadFlag, scenario).get();
                long newCount = updateCounter(preloadFlag, scenario, cachedStream.getBitrate() < maxBitrate);
                NullSafeOps.safeMapPut(stat, "picked_low_video_level", newCount);
                NullSafeOps.safeMapPut(stat, "picked_level_changed", oldCount == newCount ? 1L : 0L);
            }
            return cachedStream;
        }

        // netStreams holds the bitrates in the sorted deduplicated order, and the last argument
        // passes whether the default is a low gear.
        int fitBitrate = PlayerNetManager.getInstance().getCurNetMatchBitrate(netStreams, preloadFlag, scenario, extraFlag, isLowLevel ? 1 : 0);
        if (fitBitrate == 0) {
            PlayerLogger.i(TAG, "", "fitBitrate is zero");
            putPickStat(stat, "picked_odd", 0);
            return getDefaultStream(bitStreams);
        }

        int gearPos = 0;
        // Matches against the caller's original list, so "picked_gear_pos" here is an input-order
        // position. The cached path records a position in sorted order instead, and the first
        // stream with an equal bitrate wins.
        Iterator<BitStream> streamIterator = NullSafeOps.safeListIterator(bitStreams);
        while (streamIterator.hasNext()) {
            BitStream item = streamIterator.next();
            if (item.getBitrate() == fitBitrate) {
                PlayerLogger.i(TAG, "", "pick bitrate :" + fitBitrate + " url:" + item.getPlayUrl());
                if (stat != null) {
                    long oldCount = getCounter(preloadFlag, scenario).get();
                    long newCount = updateCounter(preloadFlag, scenario, fitBitrate < maxBitrate);
                    NullSafeOps.safeMapPut(stat, "picked_low_video_level", newCount);
                    NullSafeOps.safeMapPut(stat, "picked_level_changed", oldCount == newCount ? 1L : 0L);
                    // Reached only when no cached stream was found, so this does not overwrite a
                    // "picked_by" value of 2.
                    NullSafeOps.safeMapPut(stat, "picked_by", 1L);
                }

                BitStream picked = item;
                if (PlayScenario.isLiveScenario(scenario)) {
                    // The parameter is added only when the network chose a lower gear on its own,
                    // not when the default was already low.
                    if (fitBitrate < maxBitrate && isLowLevel == false) {
                        // 直播播放低码率时，增加dshft=1 参数
                        picked = withDshftParam(item);
                    }
                }

                putPickStat(stat, "picked_gear_pos", gearPos);
                return picked;
            }
            gearPos++;
        }
        // The network returned a bitrate that no input stream has.
        putPickStat(stat, "picked_odd", 0);
        return getDefaultStream(bitStreams);
    }

    /**
     * Unlike pickStream, this method does not refresh the live experiment flags and does not check
     * the preloader cache.
     */
    public final BitStream pickPreloadStream(List<BitStream> bitStreams, Map<String, Long> stat, int preloadFlag, int scenario) {
        if (bitStreams == null || bitStreams.isEmpty()) {
            return null;
        }

        if (NullSafeOps.safeListSize(bitStreams) == 1) {
            putPickStat(stat, "picked_gear_cnt", 1);
            return NullSafeOps.safeListGet(bitStreams, 0);
        }

        ArrayList<BitStream> unDupStreams = dedupeStreams(bitStreams, stat);

        if (NullSafeOps.safeArrayListSize(unDupStreams) == 1) {
            // 档位去重
            putPickStat(stat, "picked_odd", 4);
            // 去重后只有一个档位了
            putPickStat(stat, "picked_gear_cnt", 1);
            return NullSafeOps.safeArrayListGet(unDupStreams, 0);
        }

        sortAndExcludeMid(unDupStreams, stat);

        List<PreloadSource> sources = new ArrayList<>();
        Iterator<BitStream> iterator = NullSafeOps.safeArrayListIterator(unDupStreams);
        while (iterator.hasNext()) {
            BitStream bitStream = iterator.next();
            if (bitStream.getBitrate() == 0) {
                putPickStat(stat, "picked_odd", 1);
                return getDefaultStream(bitStreams);
            }
            PreloadSource item = new PreloadSource(bitStream.getPlayUrl(), bitStream.getBitrate(), 0, 0);
            item.setSize(bitStream.getWidth(), bitStream.getHeight());
            sources.add(item);

            // A missing size is only recorded; the stream still goes to the preload manager.
            if (bitStream.getWidth() == 0 || bitStream.getHeight() == 0) {
                putPickStat(stat, "picked_odd", 2);
            }
        }

        putPickStat(stat, "picked_gear_cnt", NullSafeOps.safeArrayListSize(unDupStreams));

        int pickIndex = PreloadManager.getInstance().pickBestMatchStream(sources, preloadFlag, scenario, stat);
        // The returned index refers to the sorted deduplicated list. An out-of-range value,
        // including a negative one, falls back to the input's default.
        if (pickIndex < 0 || pickIndex >= NullSafeOps.safeArrayListSize(unDupStreams)) {
            putPickStat(stat, "picked_odd", 0);
            return getDefaultStream(bitStreams);
        }

        putPickStat(stat, "picked_gear_pos", pickIndex);
        return NullSafeOps.safeArrayListGet(unDupStreams, pickIndex);
    }

    public BitStream withDshftParam(BitStream stream) {
        // Returns the argument unchanged when its URL is empty or already has a non-empty value
        // for this parameter. Otherwise it rebuilds the stream through its builder with the
        // parameter set to 1. For example, "...?a=1" becomes "...?a=1&<param>=1".
        if (!TextUtils.isEmpty(stream.getPlayUrl())) {
            Uri uri = Uri.parse(stream.getPlayUrl());
            String dropParam = UriParamGuard.getQueryParameterSafe(uri,BitStream.DetectParam.DSHFT.paramName);
            if (TextUtils.isEmpty(dropParam)) {
                // 增加dshft=1 参数
                String newUrl = uri.buildUpon().appendQueryParameter(BitStream.DetectParam.DSHFT.paramName,"1").build().toString();
                stream = stream.getBuilder().setPlayUrl(newUrl).build();
            }
        }
        return stream;
    }
};
