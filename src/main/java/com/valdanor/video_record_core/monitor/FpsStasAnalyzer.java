/*
 * Collects per-type frame timestamps while recording and then turns them into frame counts and
 * inter-frame gap statistics for time regions of the recording. recordFrame maps an event code to
 * a frame type and appends a millisecond timestamp under a fair lock. analyze first stores the
 * region boundaries, then calcRegions builds RegionStats entries, and computeStats walks every
 * timestamp list under the same lock. Frame times are compared directly with boundaries derived
 * from startTime, so the caller must pass times in milliseconds on the same clock as the frame
 * timestamps.
 */
package com.valdanor.video_record_core.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.video_record_core.base.data.ElementData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class FpsStasAnalyzer {
    private String TAG = "FpsStasAnalyzer";
    /**
     * Guards frameTimes against recordFrame calls that arrive while computeStats is iterating it.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Keyed by a FrameType value, and each list is kept in non-decreasing order by recordFrame.
     */
    private final Map<Integer, LinkedList<Long>> frameTimes = new LinkedHashMap<>();

    /**
     * Region name to its stats object, filled by calcRegions and returned to the caller of
     * analyze.
     */
    private final Map<String, RegionStats> regions = new LinkedHashMap<>();

    private long startTime;

    private long endTime;

    private long headMarkTime;

    private long middleMarkTime;

    private long tailMarkTime;

    /**
     * Set only when the recording is longer than 3000 ms; while it is 0, computeStats puts every
     * frame in the head region.
     */
    private long middleStartTime;

    private long tailStartTime;

    /**
     * Source-only constants used as the integer keys of frameTimes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameType {
        int CAPTURE = 0;
        int RENDER = 1;
        int ENCODE = 2;
        int AUDIO_CAPTURE = 3;
        int AUDIO_ENCODE = 4;
        int SHOW = 5;
    }

    /**
     * Source-only constants used as the keys of regions and of the per-region counters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegionType {
        String HEAD = "head";
        String MIDDLE = "middle";
        String TAIL = "tail";
        String WHOLE = "whole";
    }

    public FpsStasAnalyzer() {
    }

    public void recordFrame(int errNo, long timestamp) {
        // codes without a mapping are counted as capture frames
        int type = FrameType.CAPTURE;
        if (errNo == ElementData.ErrorCode.Code1103) {
            type = FrameType.ENCODE;
        } else if (errNo == ElementData.ErrorCode.Code1102) {
            type = FrameType.RENDER;
        } else if (errNo == ElementData.ErrorCode.Code1101) {
            type = FrameType.CAPTURE;
        } else if (errNo == ElementData.ErrorCode.Code1104) {
            type = FrameType.SHOW;
        } else if (errNo == ElementData.ErrorCode.Code1201) {
            type = FrameType.AUDIO_CAPTURE;
        } else if (errNo == ElementData.ErrorCode.Code1202) {
            type = FrameType.AUDIO_ENCODE;
        }

        lock.lock();
        if (!frameTimes.containsKey(type)) {
            NullSafeOps.safeMapPut(frameTimes, type, new LinkedList<Long>());
        }
        // Dividing by 1000000 converts a nanosecond timestamp to milliseconds, so 2500000000 ns is
        // stored as 2500.
        LinkedList<Long> list = NullSafeOps.safeMapGet(frameTimes, type);
        // frame times are kept in milliseconds and never go backwards
        if (list.isEmpty() || UnboxGuard.unboxLong(list.getLast()) <= timestamp / 1000000) {
            list.addLast(timestamp / 1000000);
        }
        lock.unlock();
    }

    public Map<String, RegionStats> analyze(long startTime, long headMarkTime, long middleMarkTime, long tailMarkTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.headMarkTime = headMarkTime;
        this.middleMarkTime = middleMarkTime;
        this.tailMarkTime = tailMarkTime;
        // The regions are built before the lock is taken, because computeStats only attaches
        // results to regions that already exist.
        calcRegions();
        lock.lock();
        computeStats();
        lock.unlock();
        return regions;
    }

    /**
     * Splits the recording duration into regions: at most 3000 ms gives only head; up to 6000 ms
     * gives a 3000 ms head plus a middle holding the rest; longer splits the rest equally into
     * middle and tail. For example, 10000 ms gives head 3000, middle 3500 and tail 3500, with
     * middleStartTime at start+3000 and tailStartTime at start+6500.
     */
    private void calcRegions() {
        long videoDuration = endTime - startTime;
        long headDuration = 0, otherDuration = 0;
        if (videoDuration <= 3000) {
            RegionStats region = new RegionStats("head", videoDuration);
            NullSafeOps.safeMapPut(regions, RegionType.HEAD, region);
        } else {
            // With 5000 ms the middle gets the remaining 2000 ms, and tailStartTime lands at the
            // end time, so no tail entry is created.
            if (videoDuration <= 6000) {
                headDuration = 3000;
                otherDuration = (long)((videoDuration - headDuration));
            } else {
                headDuration = 3000;
                otherDuration = (long)((videoDuration - headDuration) / 2);
            }
            middleStartTime = startTime + headDuration;
            tailStartTime = middleStartTime + otherDuration;

            RegionStats headRegion = new RegionStats("head", headDuration);
            NullSafeOps.safeMapPut(regions, RegionType.HEAD, headRegion);

            RegionStats middleRegion = new RegionStats("middle", otherDuration);
            NullSafeOps.safeMapPut(regions, RegionType.MIDDLE, middleRegion);

            if (videoDuration > 6000) {
                RegionStats regionTail = new RegionStats("tail", otherDuration);
                NullSafeOps.safeMapPut(regions, RegionType.TAIL, regionTail);
            }
        }

        // Each mark becomes the time from that mark to endTime, and only marks inside (0, endTime)
        // count; with endTime 20000 and headMarkTime 15000, headMarks is 5000.
        long headMarks = 0;
        if (headMarkTime > 0 && headMarkTime < endTime) {
            headMarks = endTime - headMarkTime;
        }
        long middleMarks = 0;
        if (middleMarkTime > 0 && middleMarkTime < endTime) {
            middleMarks = endTime - middleMarkTime;
        }
        long tailMarks = 0;
        if (tailMarkTime > 0 && tailMarkTime < endTime) {
            tailMarks = endTime - tailMarkTime;
        }
        RegionStats wholeRegion = new RegionStats("whole", videoDuration, headMarks, middleMarks, tailMarks);
        NullSafeOps.safeMapPut(regions, RegionType.WHOLE, wholeRegion);
        Logger.i(TAG, "calcRegion videoDuration:" + videoDuration + " ,headDuration:" + headDuration + " ,otherDuration:" + otherDuration);
        Logger.i(TAG, "calcRegion middleStartTime:" + middleStartTime + " ,tailStartTime:" + tailStartTime);
    }

    /**
     * For each frame type, counts frames per region and splits gaps between consecutive frames
     * into those under 100 ms and those of 100 ms or more, adding up both the number and the total
     * length of each kind.
     */
    private void computeStats() {
        for (int key : frameTimes.keySet()) {
            LinkedList<Long> list = NullSafeOps.safeMapGet(frameTimes, key);
            int cnt = NullSafeOps.safeLinkedListSize(list);
            // Counters start at zero for all four regions, so a region absent from regions still
            // has a slot and is simply not reported.
            Map<String, Integer> frameCntPerRegion = new LinkedHashMap<String, Integer>() {{
                put(RegionType.HEAD, 0);
                put(RegionType.MIDDLE, 0);
                put(RegionType.TAIL, 0);
                put(RegionType.WHOLE, 0);
            }};
            // The whole count is the full list size, including frames outside the start to end
            // window.
            NullSafeOps.safeMapPut(frameCntPerRegion, RegionType.WHOLE, cnt);
            Map<String, int[]> loseCntPerRegion = new LinkedHashMap<String, int[]>() {{
                put(RegionType.HEAD, new int[2]);
                put(RegionType.MIDDLE, new int[2]);
                put(RegionType.TAIL, new int[2]);
                put(RegionType.WHOLE, new int[2]);
            }};
            Map<String, int[]> loseDurationPerRegion = new LinkedHashMap<String, int[]>() {{
                put(RegionType.HEAD, new int[2]);
                put(RegionType.MIDDLE, new int[2]);
                put(RegionType.TAIL, new int[2]);
                put(RegionType.WHOLE, new int[2]);
            }};
            for (int i = 0; i < cnt; ++ i) {
                String region = RegionType.HEAD;
                // Frames before middleStartTime, including any recorded before startTime, fall
                // into head, and anything at or after tailStartTime falls into tail.
                if (middleStartTime != 0 && UnboxGuard.unboxLong(NullSafeOps.safeLinkedListGet(list, i)) >= middleStartTime) {
                    if (UnboxGuard.unboxLong(NullSafeOps.safeLinkedListGet(list, i)) < tailStartTime) {
                        region = RegionType.MIDDLE;
                    } else {
                        region = RegionType.TAIL;
                    }
                }

                NullSafeOps.safeMapPut(frameCntPerRegion, region, UnboxGuard.unboxInteger(NullSafeOps.safeMapGet(frameCntPerRegion, region)) + 1);
                // A gap belongs to the region of its later frame, and it is also added to the
                // whole totals. With frames at 1000, 1033 and 1200, the gap of 33 adds one to slot
                // 0 and 33 to its duration, and the gap of 167 adds one to slot 1 and 167 to its
                // duration.
                if (i > 0) {
                    long lose = UnboxGuard.unboxLong(NullSafeOps.safeLinkedListGet(list, i)) - UnboxGuard.unboxLong(NullSafeOps.safeLinkedListGet(list, i - 1));
                    if (lose < 0) lose = 0;
                    // index 1 collects gaps of 100 ms or more
                    int idx = lose >= 100 ? 1 : 0;
                    int[] arr = NullSafeOps.safeMapGet(loseCntPerRegion, region);
                    arr[idx] = NullSafeOps.safeIntArrayGet(arr, idx) + 1;
                    arr = NullSafeOps.safeMapGet(loseDurationPerRegion, region);
                    arr[idx] = (int) (NullSafeOps.safeIntArrayGet(arr, idx) + lose);
                    arr = NullSafeOps.safeMapGet(loseCntPerRegion, RegionType.WHOLE);
                    arr[idx] = NullSafeOps.safeIntArrayGet(arr, idx) + 1;
                    arr = NullSafeOps.safeMapGet(loseDurationPerRegion, RegionType.WHOLE);
                    arr[idx] = (int) (NullSafeOps.safeIntArrayGet(arr, idx) + lose);
                }
            }
            // Only regions built by calcRegions receive results, so tail counts are discarded for
            // recordings of 6000 ms or less.
            for (String regionName : loseCntPerRegion.keySet()) {
                if (regions.containsKey(regionName)) {
                    NullSafeOps.safeMapGet(regions, regionName).putIntervalCounts(key, NullSafeOps.safeMapGet(loseCntPerRegion, regionName));
                }
            }
            for (String regionName : loseDurationPerRegion.keySet()) {
                if (regions.containsKey(regionName)) {
                    NullSafeOps.safeMapGet(regions, regionName).putIntervalDurations(key, NullSafeOps.safeMapGet(loseDurationPerRegion, regionName));
                }
            }
            // Iterating regions rather than the counters means each existing region, including
            // whole, gets a frame count for this frame type.
            for (String regionName : regions.keySet()) {
                NullSafeOps.safeMapGet(regions, regionName).addCount(key, UnboxGuard.unboxInteger(NullSafeOps.safeMapGet(frameCntPerRegion, regionName)));
            }
        }
    }
}
