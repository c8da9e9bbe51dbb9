/*
 * Collects per-region frame statistics for six stream types, indexed in the order of the property
 * line in buildStats: capture, render, encode, audio capture, audio encode, show. A caller creates
 * it with a region duration and optional per-stage durations, fills per-type counts through
 * addCount, which also derives fps, and fills interval pairs through the put methods. buildStats
 * then flattens everything into a float map keyed by metric name and logs it. Types are expected
 * in 0..5, because buildStats indexes six-slot arrays by type.
 */
package com.valdanor.video_record_core.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegionStats {
    /**
     * Extended with the region tag, so "whole" gives "RecPipe#RSAnalyzer#Region#whole#".
     */
    private String tagPrefix = "RecPipe#RSAnalyzer#Region#";
    private String mediaType;
    private long regionDuration;
    private long captureDuration = 0;
    private long renderDuration = 0;
    private long encodeDuration = 0;
    /**
     * Each array is a pair; buildStats reads index 0 as the "_a" value and index 1 as the "_b"
     * value.
     */
    private final Map<Integer, int[]> intervalCounts = new LinkedHashMap<>(); // key: type
    private final Map<Integer, int[]> intervalDurations = new LinkedHashMap<>(); // key: type
    private final Map<Integer, Integer> typeCounts = new LinkedHashMap<>();
    private final Map<Integer, Float> typeFps = new LinkedHashMap<>();
    private final Map<Integer, Long> typeStartTimes = new LinkedHashMap<>();

    /**
     * Stage durations stay 0, so every fps value is derived from the region duration.
     */
    public RegionStats(String tag, long duration) {
        this.tagPrefix =  this.tagPrefix + tag + "#";
        this.mediaType = "video";
        this.regionDuration = duration;
        Logger.i(tagPrefix, "reportKeyPreTag:" + tag + " " + "," + "regionDuration:" + " " + duration);
    }

    /**
     * A positive stage duration replaces the region duration as the fps divisor for that stage.
     */
    public RegionStats(String tag, long duration, long capture, long render, long encode) {
        this.tagPrefix =  this.tagPrefix + tag + "#";
        this.mediaType = "video";
        this.regionDuration = duration;
        this.captureDuration = capture;
        this.renderDuration = render;
        this.encodeDuration = encode;
        Logger.i(tagPrefix, "reportKeyPreTag:" + tag + " " + "," + 
                "regionDuration:" + " " + duration + ", " + "captureDuration:" + " " + capture + ", " + 
                "renderDuration:" + " " + render + ", " + "encodeDuration:" + " " + encode);
    }

    public void putIntervalCounts(int type, int[] counts) {
        NullSafeOps.safeMapPut(intervalCounts, type, counts);
    }

    public void putIntervalDurations(int type, int[] durations) {
        NullSafeOps.safeMapPut(intervalDurations, type, durations);
    }

    /**
     * Stores the count and derives fps as count times 1000 divided by the chosen duration. For
     * example, 300 capture frames over a captureDuration of 10000 give 30.0. Types 2 and 5 share
     * encodeDuration, and audio types 3 and 4 fall back to the region duration. If no positive
     * divisor is found, no fps is stored and an error is logged.
     */
    public void addCount(int type, int count) {
        NullSafeOps.safeMapPut(typeCounts, type, count);

        long currentDuration = regionDuration;
        if (type == 0) {
            // capture
            if (captureDuration > 0) {
                currentDuration = captureDuration;
            }
        } else if (type == 1) {
            if (renderDuration > 0) {
                currentDuration = renderDuration;
            }
        } else if (type == 2 || type == 5) {
            if (encodeDuration > 0) {
                currentDuration = encodeDuration;
            }
        }

        if (typeStartTimes.containsKey(type) && UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(typeStartTimes, type)) > 0) {
            NullSafeOps.safeMapPut(typeFps, type, (float) (count * 1000) / UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(typeStartTimes, type)));
        } else if (currentDuration > 0) {
            NullSafeOps.safeMapPut(typeFps, type, (float) (count * 1000) / currentDuration);
        } else {
            Logger.e(tagPrefix, "invalid regionVideoDuration");
        }
    }

    /**
     * Builds an ordered map that starts with video_duration, followed by counts, fps and the
     * interval pairs. A type with no data in a map adds no keys for that map.
     */
    public Map<String, Float> buildStats() {
        StringBuilder statsBuilder = new StringBuilder();
        Map<String, Float> result = new LinkedHashMap<>();
        NullSafeOps.safeMapPut(result, mediaType + "_duration", (float) regionDuration);
        // property
        statsBuilder.append("\n[property] [CAPTURE, RENDER, ENCODE, AUDIO_CAPTURE, AUDIO_ENCODE, SHOW]");
        // typeCounts
        float[] counts = new float[6];
        for (Integer dataType : typeCounts.keySet()) {
            int type = UnboxGuard.unboxInteger(dataType);
            String key = mediaType;
            if (type == 0) {
                key += "_capture_counts";
            } else if (type == 1) {
                key += "_render_counts";
            } else if (type == 2) {
                key += "_encode_counts";
            } else if (type == 5) {
                key += "_show_counts";
            } else if (type == 3) {
                // Audio types use fixed "audio_" names instead of the media type prefix.
                key = "audio_capture_counts";
            } else if (type == 4) {
                key = "audio_encode_counts";
            }
            NullSafeOps.safeMapPut(result, key, (float) UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(typeCounts, type)));
            counts[type] = UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(typeCounts, type));
        }
        statsBuilder.append("\n[counts]" + Arrays.toString(counts));
        // fps
        float[] fpsArr = new float[6];
        for (Integer dataType : typeFps.keySet()) {
            int type = UnboxGuard.unboxInteger(dataType);
            String key = mediaType;
            if (type == 0) {
                key += "_capture_fps";
            } else if (type == 1) {
                key += "_render_fps";
            } else if (type == 2) {
                key += "_encode_fps";
            } else if (type == 5) {
                key += "_show_fps";
            } else if (type == 3) {
                key = "audio_capture_fps";
            } else if (type == 4) {
                key = "audio_encode_fps";
            }
            NullSafeOps.safeMapPut(result, key, ((Float) NullSafeOps.safeMapGet(typeFps, type)));
            fpsArr[type] = UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(typeFps , type));
        }
        statsBuilder.append("\n[fps]" + Arrays.toString(fpsArr));
        // intervalCounts
        float[] counts_a = new float[6];
        float[] counts_b = new float[6];
        for (Integer dataType : intervalCounts.keySet()) {
            int type = UnboxGuard.unboxInteger(dataType);
            String key = mediaType;
            if (type == 0) {
                key += "_capture_interval_counts";
            } else if (type == 1) {
                key += "_render_interval_counts";
            } else if (type == 2) {
                key += "_encode_interval_counts";
            } else if (type == 5) {
                key += "_show_interval_counts";
            } else if (type == 3) {
                key = "audio_capture_interval_counts";
            } else if (type == 4) {
                key = "audio_encode_interval_counts";
            }
            // Splits the pair into "_a" and "_b" keys, so counts {12, 3} for type 0 give
            // video_capture_interval_counts_a 12 and _b 3. These names match RecordMonitor's
            // metricKeys, which leaves them out of its log line.
            NullSafeOps.safeMapPut(result, key + "_a", (float)(NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalCounts, type), 0)));
            NullSafeOps.safeMapPut(result, key + "_b", (float)(NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalCounts, type), 1)));
            counts_a[type] = (float)NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalCounts, type), 0);
            counts_b[type] = (float)NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalCounts, type), 1);
        }
        statsBuilder.append("\n[counts_a]" + Arrays.toString(counts_a));
        statsBuilder.append("\n[counts_b]" + Arrays.toString(counts_b));
        // intervalDurations
        float[] durs_a = new float[6];
        float[] durs_b = new float[6];
        for (Integer dataType : intervalDurations.keySet()) {
            int type = UnboxGuard.unboxInteger(dataType);
            String key = mediaType;
            if (type == 0) {
                key += "_capture_interval_duration";
            } else if (type == 1) {
                key += "_render_interval_duration";
            } else if (type == 2) {
                key += "_encode_interval_duration";
            } else if (type == 5) {
                key += "_show_interval_duration";
            } else if (type == 3) {
                key = "audio_capture_interval_duration";
            } else if (type == 4) {
                key = "audio_encode_interval_duration";
            }
            NullSafeOps.safeMapPut(result, key + "_a", (float)(NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalDurations, type), 0)));
            NullSafeOps.safeMapPut(result, key + "_b", (float)(NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalDurations, type), 1)));
            durs_a[type] = (float)NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalDurations, type), 0);
            durs_b[type] = (float)NullSafeOps.safeIntArrayGet((int[]) NullSafeOps.safeMapGet(intervalDurations, type), 1);
        }
        statsBuilder.append("\n[dur_a]" + Arrays.toString(durs_a));
        statsBuilder.append("\n[dur_b]" + Arrays.toString(durs_b));
        // Logs the six-slot arrays by type index. Slots for types with no data stay 0.
        Logger.i(tagPrefix, "getRegionStats:" + statsBuilder.toString());
        return result;
    }
}
