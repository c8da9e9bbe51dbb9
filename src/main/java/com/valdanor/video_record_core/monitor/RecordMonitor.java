/*
 * Turns recording pipeline events into tracker reports and forwarded callbacks. Each ElementData
 * arrives through receiveData or dispatchEvent and is routed by its getWidth() flag to a handler.
 * Frame and audio events build the start and stop timelines and the set of codes seen. Timed
 * samples set each stage's first-frame time and feed FpsStasAnalyzer, whose per-region RegionStats
 * reportRecordStop merges with the output of the other analyzers. reportRecordResult sends one
 * summary per instance, and reportToTracker logs and submits every report under one report id.
 * setRecordConfig should come before the stop report so that mode, muxer, lux and egl fields can
 * be filled, and stopMonitor blocks any later stop report.
 */
package com.valdanor.video_record_core.monitor;

import android.os.Build;
import android.os.SystemClock;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ExposureRecordUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.LightUtils;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.video_record_core.base.ElementListener;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.ElementData.ErrorCode;
import com.valdanor.video_record_core.base.data.ElementData.StateFlag;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.callback.CallbackEventHandler;
import com.valdanor.video_record_core.callback.RecordEventListener;
import com.valdanor.video_record_core.videosource.VideoCaptureController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class RecordMonitor implements ElementListener {

    /**
     * Report id given to every CustomReport built in reportToTracker.
     */
    private static int trackEventId = 90469;
    private String logTag = "RecordMonitor";
    private CallbackEventHandler eventDispatcher;
    private RecordParams recordConfig;
    private VideoCaptureController extraInfoProvider;
    /**
     * elapsedRealtime in milliseconds when recording began, set by a Code601 frame event or by the
     * first other frame event. Zero means not started. It is the baseline for the start timeline,
     * the first-frame offsets and the durations.
     */
    private long recordStartTime;
    /**
     * Grows as "code:offsetMs|" entries, appended under stateLock.
     */
    private String startTimeLine = "";
    /**
     * Every value stored is 1, so this acts as the set of frame-event codes seen, which
     * resolveErrorCode queries.
     */
    private Map<Integer, Integer> errorCodeCounts = new ConcurrentHashMap<>();
    private String stopTimeLine = "";
    /**
     * Set while building the stop report. When it is nonzero, handleAudioEvent forwards a Flag3
     * error event instead of the stop data.
     */
    private int errorCode = 0;
    /**
     * This and the four fields below hold the elapsedRealtime of the first sample each stage
     * produced at or after the start. They stay zero until that sample arrives.
     */
    private long captureFirstTime;
    private long renderFirstTime;
    private long encodeFirstTime;
    private long audioCaptureFirstTime;
    private long audioEncodeFirstTime;
    /**
     * Baseline for the stop timeline, and the end of the window analysed in reportRecordStop.
     */
    private long stopStartTime;
    private FpsStasAnalyzer fpsStatsAnalyzer = new FpsStasAnalyzer();
    private PayloadAnalyzer frameStatsTracker = new PayloadAnalyzer();
    private VideoAnalyzer metricsCollector = new VideoAnalyzer();
    private ErrorReporter errorTracker = new ErrorReporter();
    /**
     * getAndSet makes reportRecordResult report only on its first call for this instance.
     */
    private AtomicBoolean reportedFlag = new AtomicBoolean(false);
    private ReentrantLock stateLock = new ReentrantLock();

    /**
     * Filled in reportRecordStop with capture_avg_fps, render_avg_fps and video_duration_ms, then
     * attached to the stop event through setParams.
     */
    private Map<String, Float> resultFloats = new HashMap<>();
    private Map<String, String> resultStrings = new HashMap<>();
    /**
     * Merged from Flag8 events and copied into the stop report's metrics last, so these values
     * override earlier keys with the same name.
     */
    private Map<String, Float> extraStatsFloats = new ConcurrentHashMap<>();
    private Map<String, String> extraStatsStrings = new ConcurrentHashMap<>();
    /**
     * A stop with no stop error and a video_duration below this value is classed as a failed
     * recording.
     */
    private float minVideoDurationSec = 0.001f;
    /**
     * Read from configuration with 1500 as the default. A run shorter than this many milliseconds
     * gets CodeNeg6005 rather than CodeNeg6006.
     */
    private int durationThresholdMs = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.record_video_dur_thresh", "1500"), 1500);
    private boolean stopped = false;

    /**
     * The log tag gets the caller's tag as a prefix, so tag "cam" gives "cam#RecordMonitor".
     */
    public RecordMonitor(String tag, RecordEventListener listener, VideoCaptureController provider) {
        logTag = tag + "#" + logTag;
        eventDispatcher = new CallbackEventHandler(tag, listener);
        this.extraInfoProvider = provider;
    }

    /**
     * Metric names left out of the log line in reportToTracker. They are still sent in the report
     * itself.
     */
    private static final HashSet<String> metricKeys = new HashSet<>(Arrays.asList(
            // 计数总和
            "video_capture_counts",
            "video_render_counts",
            "video_encode_counts",
            "video_show_counts",
            "audio_capture_counts",
            "audio_encode_counts",

            // 帧率
            "video_capture_fps",
            "video_render_fps",
            "video_encode_fps",
            "video_show_fps",
            "audio_capture_fps",
            "audio_encode_fps",

            // 间隔中计数
            "video_capture_interval_counts_a",
            "video_capture_interval_counts_b",
            "video_encode_interval_counts_a",
            "video_encode_interval_counts_b",
            "video_render_interval_counts_a",
            "video_render_interval_counts_b",
            "video_show_interval_counts_a",
            "video_show_interval_counts_b",
            "audio_capture_interval_counts_a",
            "audio_capture_interval_counts_b",
            "audio_encode_interval_counts_a",
            "audio_encode_interval_counts_b",

            // 间隔时长
            "video_capture_interval_duration_a",
            "video_capture_interval_duration_b",
            "video_encode_interval_duration_a",
            "video_encode_interval_duration_b",
            "video_render_interval_duration_a",
            "video_render_interval_duration_b",
            "video_show_interval_duration_a",
            "video_show_interval_duration_b",
            "audio_capture_interval_duration_a",
            "audio_capture_interval_duration_b",
            "audio_encode_interval_duration_a",
            "audio_encode_interval_duration_b"

    ));

    /**
     * Code601 resets the start baseline and updates the region tracker. Any other code appends to
     * the start timeline and is marked as seen, starting the baseline first if needed. For
     * example, with the baseline at 1000 ms, a code arriving at 1250 ms appends "code:250|".
     * Code504 is also forwarded to the listener.
     */
    private void handleFrameEvent(ElementData data) {
        if (data.getHeight() == ErrorCode.Code601) {
            recordStartTime = SystemClock.elapsedRealtime();
            frameStatsTracker.update(); // 区域统计
        } else {
            if (recordStartTime == 0) {
                recordStartTime = SystemClock.elapsedRealtime();
            }
            // The append is a read-modify-write on a String, so it runs under the lock to keep
            // concurrent events from losing entries.
            stateLock.lock();
            startTimeLine = startTimeLine + data.getHeight() + ":" + (SystemClock.elapsedRealtime() - recordStartTime) + "|";
            stateLock.unlock();

            NullSafeOps.safeMapPut(errorCodeCounts, data.getHeight(), 1);
        }
        if (data.getHeight() == ErrorCode.Code504) {
            eventDispatcher.dispatchEvent(data);
        }
    }

    /**
     * Mirrors handleFrameEvent for the stop phase: CodeA602 resets the stop baseline, and other
     * codes extend the stop timeline. CodeE606 finishes the stop report and forwards the result.
     */
    private void handleAudioEvent(ElementData data) {
        if (data.getHeight() == ErrorCode.CodeA602) {
            stopStartTime = SystemClock.elapsedRealtime();
            frameStatsTracker.update(); //  区域统计
        } else {
            if (stopStartTime == 0) {
                stopStartTime = SystemClock.elapsedRealtime();
            }
            stateLock.lock();
            stopTimeLine = stopTimeLine + data.getHeight() + ":" + (SystemClock.elapsedRealtime() - stopStartTime) + "|";
            stateLock.unlock();
        }
        if (data.getHeight() == ErrorCode.CodeE606) {
            // Must run before setParams, because it fills resultFloats and errorCode, which the
            // next lines read.
            reportRecordStop();
            data.setParams(resultFloats);
            if (errorCode != 0) {
                eventDispatcher.dispatchEvent(new ElementData(ElementData.StateFlag.Flag3, errorCode));
            } else {
                eventDispatcher.dispatchEvent(data);
            }
        }
    }

    /**
     * Forwards the event, then tries the one-time result report with the event's code.
     */
    private void handleEventAndReport(ElementData data) {
        eventDispatcher.dispatchEvent(data);
        reportRecordResult(data.getHeight());
    }

    /**
     * Records the code as the stop error. Only CodeNeg6004 also completes the stop report and
     * forwards the event with the results attached.
     */
    private void handleStateEvent(ElementData data) {
        errorTracker.setStopError(data.getHeight());
        if (data.getHeight() == ElementData.ErrorCode.CodeNeg6004) {
            reportRecordStop();
            data.setParams(resultFloats);
            eventDispatcher.dispatchEvent(data);
        }
    }

    /**
     * Records the code as the running error, forwards it and tries the one-time result report.
     */
    private void handleStateEventAndReport(ElementData data) {
        errorTracker.setRunningError(data.getHeight());
        eventDispatcher.dispatchEvent(data);
        reportRecordResult(data.getHeight());

    }

    private void handleErrorEvent(ElementData data) {
        errorTracker.setRunningException(data.getHeight());
    }

    /**
     * Drops a sample whose pts is below recordStartTime multiplied by 1,000,000, so pts is
     * compared in units a million times finer than milliseconds. While recordStartTime is 0, every
     * sample passes. For each stage code, only the first sample that passes sets that stage's
     * first time, and every sample that passes is handed on to the fps analyzer.
     */
    private void recordEventTime(int code, long pts) {
        if (pts < recordStartTime * 1000000L) {
            return;
        }
        if (code == ElementData.ErrorCode.Code1103) {
            if (encodeFirstTime == 0) {
                encodeFirstTime = SystemClock.elapsedRealtime();
            }
        } else if (code == ElementData.ErrorCode.Code1102) {
            if (renderFirstTime == 0) {
                renderFirstTime = SystemClock.elapsedRealtime();
            }
        } else if (code == ElementData.ErrorCode.Code1101) {
            if (captureFirstTime == 0) {
                captureFirstTime = SystemClock.elapsedRealtime();
            }
        } else if (code == ElementData.ErrorCode.Code1201) {
            if (audioCaptureFirstTime == 0) {
                audioCaptureFirstTime = SystemClock.elapsedRealtime();
            }
        } else if (code == ElementData.ErrorCode.Code1202) {
            if (audioEncodeFirstTime == 0) {
                audioEncodeFirstTime = SystemClock.elapsedRealtime();
            }
        }
        // 区间统计
        fpsStatsAnalyzer.recordFrame(code, pts);
    }

    /**
     * Builds the string tags with brand, model and event_type. The provider's string stats are
     * added afterwards, so they overwrite any of these keys they share.
     */
    private Map<String, String> createStringParams(String eventType) {
        Map<String, String> params = new HashMap<>();
        NullSafeOps.safeMapPut(params, "brand", Build.BRAND);
        NullSafeOps.safeMapPut(params, "model", Build.MODEL);
        NullSafeOps.safeMapPut(params, "event_type", eventType);
        if(extraInfoProvider != null){
            Map<String,String> stringMap = extraInfoProvider.getStringStats();
            if(stringMap != null){
                params.putAll(stringMap);
            }
        }
        return params;
    }

    /**
     * Keeps insertion order with the provider's float stats first. use_new_record is put last, so
     * it is always 1 even if the provider sent that key.
     */
    private Map<String, Float> createFloatParams() {
        Map<String, Float> params = new LinkedHashMap<>();
        if(extraInfoProvider != null ){
            Map<String,Float> floatMap = extraInfoProvider.getFloatStats();
            if(floatMap != null) {
                params.putAll(floatMap);
            }
        }
        NullSafeOps.safeMapPut(params, "use_new_record", 1.0f);
        return params;
    }

    /**
     * Maps the audio record mode to a name. Any value not listed, 0 included, gives
     * SYSTEM_RECORD_MODE. Mode 4 is also the value resolveErrorCode treats as having no audio.
     */
    private String getRecordModeName(int recordMode) {
        switch (recordMode) {
            case 5:
                return "AUDIO_COMMENT_MODE";
            case 4:
                return "NO_AUDIO_MODE";
            case 3:
                return "AUTO_RECORD_MODE";
            case 1:
                return "EFFECT_RECORD_MODE";
            case 2:
                return "AUDIO_FILE_PLAY_RECORD_MODE";
            default:
                return "SYSTEM_RECORD_MODE";
        }
    }

    /**
     * Sends one tracker report for each region the fps analyzer returns for the window from
     * recordStartTime to stopStartTime. Each report starts from the provider stats and is then
     * overlaid with the region stats, the frame tracker averages and the metricsCollector values,
     * with later putAll calls overwriting earlier keys.
     */
    private void reportRecordStop() {
        if (stopped) {
            return;
        }

        Map<String, RegionStats> statsMaps = fpsStatsAnalyzer.analyze(recordStartTime, captureFirstTime, renderFirstTime, encodeFirstTime, stopStartTime);
        for (String tag : statsMaps.keySet()) {
            Map<String, Float> customMetrics = createFloatParams();
            Map<String, String> params = createStringParams("recordStop");
            Map<String, Float> regionMetrics = ((RegionStats) NullSafeOps.safeMapGet(statsMaps, tag)).buildStats();

            customMetrics.putAll(regionMetrics);
            customMetrics.putAll(frameStatsTracker.getAverages(tag));
            customMetrics.putAll(metricsCollector.buildFloatParams(tag));

            params.putAll(metricsCollector.buildStickerRegionParams(tag));
            if (recordConfig != null) {
                NullSafeOps.safeMapPut(params, "record_audio_mode", recordConfig.getAudioRecordConfig() == null ? "default" :
                        getRecordModeName(recordConfig.getAudioRecordConfig().recordMode));
                NullSafeOps.safeMapPut(customMetrics, "record_muxer_type", recordConfig.getVideoEncodeConfig() == null ? -1 : (float) recordConfig.getVideoEncodeConfig().muxerType);
            }
            // Adds timelines, first-frame offsets, lux, the final error classification and extra
            // stats, and sends the one-time result summary before this region's stop report.
            if (tag == "whole") {
                NullSafeOps.safeMapPut(customMetrics, "video_stats_duration", UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(regionMetrics, "video_duration")));
                String process1 = startTimeLine;
                String process2 = stopTimeLine;
                NullSafeOps.safeMapPut(params, "start_time_line", process1);
                NullSafeOps.safeMapPut(params, "stop_time_line", process2);

                // Video offsets are written only when all three video stages produced a frame. For
                // example, a start at 1000 ms and a first capture at 1080 ms give
                // capture_first_diff 80.
                if (captureFirstTime != 0 && renderFirstTime != 0 && encodeFirstTime != 0) {
                    NullSafeOps.safeMapPut(customMetrics, "capture_first_diff", (float) (captureFirstTime - recordStartTime));
                    NullSafeOps.safeMapPut(customMetrics, "render_first_diff", (float) (renderFirstTime - recordStartTime));
                    NullSafeOps.safeMapPut(customMetrics, "encode_first_diff", (float) (encodeFirstTime - recordStartTime));
                }
                // Audio offsets need both audio stages to have produced a frame.
                if (!(audioEncodeFirstTime == 0 || audioCaptureFirstTime == 0)) {
                    NullSafeOps.safeMapPut(customMetrics, "audio_capture_first_diff", (float) (audioCaptureFirstTime - recordStartTime));
                    NullSafeOps.safeMapPut(customMetrics, "audio_encode_first_diff", (float) (audioEncodeFirstTime - recordStartTime));
                }

                // A missing metric is stored as -1 in the results passed back with the stop event.
                NullSafeOps.safeMapPut(resultFloats, "capture_avg_fps", customMetrics.containsKey("video_capture_fps") ? UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(customMetrics, "video_capture_fps")) : -1f);
                NullSafeOps.safeMapPut(resultFloats, "render_avg_fps", customMetrics.containsKey("video_render_fps") ? UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(customMetrics, "video_render_fps")) : -1f);
                NullSafeOps.safeMapPut(resultFloats, "video_duration_ms", customMetrics.containsKey("video_duration") ? UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(customMetrics, "video_duration")) : -1f);
                float maxLux;
                float minLux;
                float avgLux;
                // Without a config or effect config the lux values come from LightUtils.
                if (recordConfig != null && recordConfig.getEffectConfig() != null && recordConfig.getEffectConfig().luxStats != null) {
                    maxLux = recordConfig.getEffectConfig().luxStats.maxLux;
                    minLux = recordConfig.getEffectConfig().luxStats.minLux;
                    avgLux = recordConfig.getEffectConfig().luxStats.getAvgLux();
                    // Read stats are removed from LightUtils here. stopMonitor removes them again
                    // if they still exist.
                    LightUtils.removeStats(recordConfig.getEffectConfig().luxStats);
                } else {
                    maxLux = LightUtils.getSecondaryLux();
                    minLux = LightUtils.getSampleLux();
                    avgLux = LightUtils.getAverageLux();
                }
                // Lux is reported only when all three values are non-negative.
                if (!(maxLux < 0 || minLux < 0 || avgLux < 0)) {
                    NullSafeOps.safeMapPut(customMetrics, "video_min_lux", minLux);
                    NullSafeOps.safeMapPut(customMetrics, "video_max_lux", maxLux);
                    NullSafeOps.safeMapPut(customMetrics, "video_avg_lux", avgLux);
                }

                // A stop error from the tracker wins. Only when there is none and the duration
                // falls below the minimum is a failure code derived. For example, with a threshold
                // of 1500 and 900 ms elapsed, the code becomes CodeNeg6005, which resolveErrorCode
                // leaves unchanged.
                errorCode = errorTracker.getStopError();
                float durationSec = 0.0f;
                if (customMetrics.containsKey("video_duration")) {
                    durationSec = UnboxGuard.unboxFloat((Float) NullSafeOps.safeMapGet(customMetrics, "video_duration"));
                }
                if (errorCode == 0 && durationSec < minVideoDurationSec) {
                    errorCode = ErrorCode.CodeNeg6006;
                    long duration = SystemClock.elapsedRealtime() - recordStartTime;
                    if (duration < durationThresholdMs) {
                        errorCode = ErrorCode.CodeNeg6005;
                    }
                    errorCode = resolveErrorCode(errorCode);
                }
                NullSafeOps.safeMapPut(customMetrics, "error_code", (float) errorCode);
                NullSafeOps.safeMapPut(customMetrics, "running_error_code", (float) errorTracker.getRunningError());
                if(recordConfig != null && recordConfig.getRecordOptions() != null) {
                    NullSafeOps.safeMapPut(customMetrics, "egl_version", (float) recordConfig.getRecordOptions().eglVersion);
                }
                NullSafeOps.safeMapPut(customMetrics, "running_error_exception", (float) errorTracker.getRunningException());
                customMetrics.putAll(this.extraStatsFloats);
                // Runs before the stop report is sent, and does nothing if a result was already
                // reported.
                reportRecordResult(errorCode);

                params.putAll(ExposureRecordUtil.getFixedExposureRecords());
            }
            reportToTracker("reportRecordStop", params, customMetrics);
        }
    }

    /**
     * Refines only CodeNeg6006. The audio check counts as passed when there is no config, no audio
     * config, or mode 4. If Code505 was seen, the code stays CodeNeg6006. Otherwise, a missing
     * Code502 gives CodeNeg6007, and Code502 seen with Code503 missing for an audio mode gives
     * CodeNeg6008.
     */
    private int resolveErrorCode(int errorCode) {
        if (errorCode == ErrorCode.CodeNeg6006) {
            boolean isCaptureError = errorCodeCounts.containsKey(ErrorCode.Code505);
            boolean isEncodeError = errorCodeCounts.containsKey(ErrorCode.Code502);
            boolean isAudioError = true;
            if (recordConfig != null && recordConfig.getAudioRecordConfig() != null && recordConfig.getAudioRecordConfig().recordMode != 4) {
                isAudioError = errorCodeCounts.containsKey(ErrorCode.Code503);
            }
            if (!isCaptureError) {
                if (!isEncodeError) {
                    errorCode = ErrorCode.CodeNeg6007;
                } else if (!isAudioError) {
                    errorCode = ErrorCode.CodeNeg6008;
                }
            }
        }
        return errorCode;
    }

    /**
     * Builds the one-time summary. A nonzero code adds whole-region fps stats computed up to now,
     * and any failure there is logged and skipped. CodeNeg6005 is reported as exception_code with
     * error_code 0, and every other code goes in error_code.
     */
    private void reportRecordResult(int errorCode) {
        if (!reportedFlag.getAndSet(true)) {
            Map<String, Float> metrics = createFloatParams();
            Map<String, String> params = createStringParams("recordResult");
            if (errorCode != 0) {
                try {
                    // The window ends at the current time rather than stopStartTime, because the
                    // stop phase may not have been reached.
                    Map<String, RegionStats> statsMaps = fpsStatsAnalyzer.analyze(recordStartTime, captureFirstTime, renderFirstTime, encodeFirstTime, SystemClock.elapsedRealtime());
                    Map<String, Float> floatMap = ((RegionStats) NullSafeOps.safeMapGet(statsMaps, "whole")).buildStats();
                    metrics.putAll(floatMap);
                } catch (Exception ex) {
                    Logger.i(logTag, "reportRecordResult", ex);
                }
            }
            metrics.putAll(metricsCollector.buildCodecParams());
            params.putAll(metricsCollector.buildWholeRegionParams());
            // Overwrites any video_duration from the region stats with the milliseconds elapsed
            // since the start.
            if (recordStartTime > 0) {
                NullSafeOps.safeMapPut(metrics, "video_duration", (float) (SystemClock.elapsedRealtime() - recordStartTime));
            }
            if (errorCode == ErrorCode.CodeNeg6005) {
                NullSafeOps.safeMapPut(metrics, "exception_code", (float) errorCode);
                NullSafeOps.safeMapPut(metrics, "error_code", 0.0f);
            } else {
                NullSafeOps.safeMapPut(metrics, "exception_code", 0.0f);
                NullSafeOps.safeMapPut(metrics, "error_code", (float) errorCode);
            }
            reportToTracker("reportRecordResult", params, metrics);
        }
    }

    /**
     * Routes by the width flag. Null events and unknown flags are dropped. A Flag7 event carries
     * the stage code in its height and the pts in its timestamp, and a Flag8 event carries extra
     * stats to merge.
     */
    public void dispatchEvent(ElementData data) {
        if (data == null) {
            return;
        }
        if (data.getWidth() == ElementData.StateFlag.Flag1) {
            handleFrameEvent(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag2) {
            handleAudioEvent(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag3) {
            handleEventAndReport(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag4) {
            handleStateEvent(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag5) {
            handleStateEventAndReport(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag6) {
            handleErrorEvent(data);
        } else if (data.getWidth() == ElementData.StateFlag.Flag7) {
            recordEventTime(data.getHeight(), data.getTimestamp());
        } else if (data.getWidth() == ElementData.StateFlag.Flag8) {
            extraStatsFloats.putAll(data.getParams());
            extraStatsStrings.putAll(data.getExtras());
        }
    }

    /**
     * Values passed to reportRecordReject. Only typeFour also triggers error classification and a
     * result report.
     */
    public static class RejectType {
        public static int typeOne = 1;
        public static int typeTwo = 2;
        public static int typeThree = 3;
        public static int typeFour = 4;
        public static int typeFive = 5;
        public static int typeSix = 6;
    }

    /**
     * After this call reportRecordStop returns at once and the dispatcher is disabled. Lux stats
     * tied to the effect config are released.
     */
    public void stopMonitor() {
        stopped = true;
        eventDispatcher.disable();
        if (recordConfig != null && recordConfig.getEffectConfig() != null && recordConfig.getEffectConfig().luxStats != null) {
            LightUtils.removeStats(recordConfig.getEffectConfig().luxStats);
        }
    }

    /**
     * The config is also passed to metricsCollector, whose params appear in later reports.
     */
    public void setRecordConfig(RecordParams config) {
        this.recordConfig = config;
        this.metricsCollector.updateFromConfig(config);
    }

    /**
     * Always sends a reject report. For typeFour, the code is classified the same way as on a
     * failed stop, but without consulting the stop error. If recording never started, the elapsed
     * time is 0, so with the default threshold the code is CodeNeg6005.
     */
    public void reportRecordReject(int type) {
        Map<String, String> params = createStringParams("rejectRecord");
        Map<String, Float> customParams = createFloatParams();
        NullSafeOps.safeMapPut(customParams, "reject_type", (float) type);
        reportToTracker("reportRecordReject", params, customParams);
        long recordTime = 0;
        if (recordStartTime > 0) {
            recordTime = SystemClock.elapsedRealtime() - recordStartTime;
        }
        if (type == RejectType.typeFour) {
            int errorCode1 = ErrorCode.CodeNeg6006;
            if (recordTime < durationThresholdMs) {
                errorCode1 = ErrorCode.CodeNeg6005;
            }
            errorCode1 = resolveErrorCode(errorCode1);
            eventDispatcher.dispatchEvent(new ElementData(StateFlag.Flag3, errorCode1));
            reportRecordResult(errorCode1);
        }
    }

    /**
     * Logs every string param and every metric not in metricKeys, then submits the report. Any
     * Throwable is logged and not rethrown, so reporting never breaks the caller.
     */
    public void reportToTracker(String eventName, Map<String, String> params, Map<String, Float> metrics) {
        try {
            StringBuilder logBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                logBuilder.append("\n" + entry.getKey() + ":" + entry.getValue());
            }
            for (Map.Entry<String, Float> entry : metrics.entrySet()) {
                if (!metricKeys.contains(entry.getKey())) {
                    logBuilder.append("\n" + entry.getKey() + ":" + entry.getValue());
                }
            }
            Logger.i(logTag, eventName + ":" + logBuilder.toString());
            CustomReport customReport = new CustomReport.CustomReportBuilder().
                    setReportId(trackEventId).
                    setExtras(params).
                    setFloatFields(metrics).
                    build();
            ITracker.PMMReport().report(customReport);
        } catch (Throwable throwable) {
            Logger.e(logTag, throwable);
        }
    }

    /**
     * The cast throws ClassCastException for anything that is not an ElementData.
     */
    @Override
    public void receiveData(Object data) {
        ElementData event = (ElementData) data;
        dispatchEvent(event);
    }
}
