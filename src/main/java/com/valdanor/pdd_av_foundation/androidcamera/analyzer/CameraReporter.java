/*
 * Collects camera pipeline health metrics and sends them as custom reports under report id 90469,
 * logging each payload first. Lifecycle events enter through reportNodeEvent. An openStop with
 * openSuccess above zero starts a repeating timer on a dedicated handler thread. Each tick
 * refreshes effect values from a weakly held CameraInfoProvider and runs reportStreamEvents, and
 * closeStart or closeStop stops the timer. Timer start, stop and each tick's report run under the
 * instance lock, while the frame counters and stream index are atomics. Most one-off reports are
 * static methods that build their own maps and go through sendEvent.
 */
package com.valdanor.pdd_av_foundation.androidcamera.analyzer;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraInfoProvider;
import com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsTracker;
import com.valdanor.pdd_av_foundation.androidcamera.stats.FaceStats;
import com.valdanor.pdd_av_foundation.androidcamera.util.FeatureFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ExposureRecordUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch.AnalysisResult;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitch.StatsSnapshot;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.FeatureSwitchShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CameraReporter {
  //* 分块统计分析的段数*/
  private static final int RANGE_SEG_COUNT = 5;
  /**
   * Optional stats source set through setExtraStats; when present, its stream stats are merged
   * into each periodic report and its face stats into the closeStop report.
   */
  private FaceStats extraStats = null;
  /**
   * Refreshed from the provider's getFloatValue on every timer tick; reported as
   * camera_exposure_scale only when above zero.
   */
  private float exposureScale = 0.0f;
  /**
   * Refreshed from the provider's getName on every tick; when non-empty it is sent as
   * camera_sticker_path and blocks the e_sticker_name fallback in reportStreamEvents.
   */
  private String stickerPath = "";

  /**
   * Only effect float keys in this set are written to the periodic log; the effect floats
   * themselves are never added to the sent float map.
   */
  private static final HashSet<String> effectKeyWhitelist = new HashSet<>(Arrays.asList(
          "effect_total_time",
          "effect_algo_time",
          "effect_hand_detect_time",
          "face_detect_avg_Time",
          "effect_render_time",
          "lut_process_time",
          "rdSkinBeautyTime",
          "face_adjust_time",
          "style_effect_time",
          "common_sticker_time",
          "gesture_sticker_time",
          "gift_sticker_time",
          "big_eye_intensity",
          "face_lifting_intensity",
          "whiten_intensity",
          "smooth_skin_intensity",
          "e_style_effect_intensity",
          "useFaceMask",
          "use240DenseModel",
          "facialFeatureReshape"
  ));

  /**
   * Extra payload carried by a NodeEvent; the insertion-ordered maps are merged verbatim into the
   * report only for the record event names and paphosInit.
   */
  public static class EventData {
    public Map<String, String> stringData = new LinkedHashMap<>();
    public Map<String, Float> floatData = new LinkedHashMap<>();
  }

  /**
   * One lifecycle event passed to reportNodeEvent. Fields a constructor leaves untouched keep
   * their defaults, so for example duration -1 is sent as -1.0 when the event's report reads it.
   */
  public static class NodeEvent {
    public NodeEvent(String name, String executor) {
      this.eventName = name;
      this.executor = executor;
    }

    /**
     * Success form: fixes openSuccess to 1, which makes an openStop built this way start the
     * periodic timer.
     */
    public NodeEvent(String name, String executor, int duration, int totalDuration,
                     int retryCount, int count, float waitIndex) {
      this.eventName = name;
      this.executor = executor;
      this.openSuccess = 1;
      this.duration = duration;
      this.retryCount = retryCount;
      this.totalDuration = totalDuration;
      this.unclosedCameraCount = count;
      this.waitIndex = waitIndex;
    }

    /**
     * Failure form: openSuccess stays 0, so an openStop built this way reports its error codes as
     * tags and floats but leaves the timer stopped.
     */
    public NodeEvent(String name, String executor, int errorCode, int errorSubCode, int totalDuration,
                     int retryCount, int count) {
      this.eventName = name;
      this.executor = executor;
      this.errorCode = errorCode;
      this.errorSubCode = errorSubCode;
      this.openSuccess = 0;
      this.retryCount = retryCount;
      this.totalDuration = totalDuration;
      this.unclosedCameraCount = count;
    }

    /**
     * Carries cameraUsedDuration, which reportNodeEvent reads only for closeStart.
     */
    public NodeEvent(String name, String executor, int cameraUsedDuration) {
      this.eventName = name;
      this.executor = executor;
      this.cameraUsedDuration = cameraUsedDuration;
    }

    /**
     * Attaches extra data; executor keeps its default value.
     */
    public NodeEvent(String name, EventData eventData) {
      this.eventName = name;
      this.extraDataHolder = eventData;
    }

    public String eventName;
    public String executor = "outter";
    public int errorCode = 0;
    public int errorSubCode = 0;
    public int frameIndex = -1;
    public int preloadResult = -1;
    public int openCameraId = -1;
    public int duration = -1;
    public int totalDuration = -1;
    public int openSuccess = 0;
    public int retryCount = 0;
    public int cameraUsedDuration = -1;
    public int unclosedCameraCount = 0;
    public float waitIndex = -1.0f;
    public EventData extraDataHolder = null;
  }

  /**
   * 帧率统计
   */
  private float captureFps;
  /**
   * Rounded average fps cached from the last periodic report, and zeroed by resetStreamStats.
   */
  private float renderFps;
  private float detectFps;

  /**
   * 上报结构化
   */
  private Map<String, String> effectStrings;
  /**
   * Snapshot maps taken from the provider on each tick and read under effectLock in
   * reportStreamEvents; null until a provider has been seen.
   */
  private Map<String, Float> effectFloats;

  /**
   * handlerThread & handler & Runnable
   */
  private final HandlerThread reportThread;
  /**
   * Null when the report thread could not be created; startReportTimer and stopReportTimer then do
   * nothing, so no periodic reports are sent.
   */
  private PddHandler reportHandler;
  /**
   * True while the periodic report is not scheduled. The runnable reposts itself only while this
   * is false, and it is read and written under the instance lock.
   */
  private boolean reportPaused = true;
  /**
   * encodeOut fps 预留字段
   */
  private AtomicBoolean encodeOutPending = new AtomicBoolean(true);

  /**
   * 获取底层camera数据
   */
  private WeakReference<CameraInfoProvider> listenerRef;

  /**
   * 上报stream serial number
   */
  private AtomicInteger streamIndex = new AtomicInteger(0);

  /**
   * 连续capture fps为0的次数
   */
  private AtomicInteger captureZeroFpsCount = new AtomicInteger(0);
  /**
   * Counts consecutive periodic reports whose average fps was exactly zero, like the capture
   * counter above; any non-zero average resets it.
   */
  private AtomicInteger encodeZeroFpsCount = new AtomicInteger(0);

    /**
     * onDrawFrame 状态
     */
  private AtomicBoolean onDrawFrameFlag = new AtomicBoolean(false);

  /**
   * video delay
   */
  private int videoDelay = -1;

  /**
   * 帧率统计
   */
  private AtomicLong reportStoppedAt = new AtomicLong(0);
  /**
   * Set by stopReportTimer just before its final flush, so appendFrameStats reads channels with
   * getReport instead of finishAndReport; cleared on the next timer start.
   */
  private boolean reopening = false;

  /**
   * CPU和内存
   */
  private float cpuUsageSum = 0.0f;
  StatsSnapshot memoryTotals = new StatsSnapshot();  // 内存统计数据集合
  private int sampleCount = 0;              // 采样次数

  /**
   * 录像统计
   */
  private boolean recording = false;

  private int pendingCount = 0;

  /**
   * media record是否优化使用内存的临时cache
   */
  private boolean mediaRecordUseMemCache = false;

  /**
   * 渲染是否暂停
   */
  private boolean renderPaused = false;

  /**
   * extra
   */
  private Map<String, Float> extraFloats = new HashMap<>();

  /**
   * autoFps
   */
  private CameraStatsTracker cameraSource;
  private AutoFpsStats autoFpsSource;

  /**
   *  周期上报统计
   */
  private Runnable reportRunnable = new Runnable() {
    // Runs on the report thread. Provider values are refreshed before the lock is taken; if the
    // provider has been collected, the previous values stay in use.
    @Override
    public void run() {
      CameraInfoProvider listener = listenerRef != null ? listenerRef.get() : null;
      if (listener != null) {
        effectFloats = listener.getFloatParams();
        effectStrings = listener.getStringParams();
        exposureScale = listener.getFloatValue();
        stickerPath = listener.getName();
        mediaRecordUseMemCache = listener.isEnabled();
        renderPaused = listener.isSupported();
        extraFloats = listener.getRangeParams();
      }

      // The report and the reschedule share the lock with start and stop. The paused flag is
      // checked after the report, so a stop that lands during a tick prevents the repost.
      synchronized (CameraReporter.this) {
        reportStreamEvents();
        if (reportHandler != null && !reportPaused) {
          reportHandler.postDelayed("CameraReporter_90469#runOnReportThread", reportRunnable, reportIntervalMs);
        }
      }
    }
  };

  /**
   * 上报时间间隔
   */
  private int reportIntervalMs = NumberUtils2.parseInt(AbTest.getStringValue("camera_report_stream_interval", "6000"), 6000);


  /**
   * Creates the dedicated report thread and binds a handler to its looper; dispose and
   * disposeSafely end that thread.
   */
  public CameraReporter(CameraStatsTracker stats, AutoFpsStats autoFpsStats) {
    cameraSource = stats;
    autoFpsSource = autoFpsStats;
    reportThread = ThreadUtils2.createSubBizThread(SubThreadBiz.CameraReporter);
    if (reportThread != null) {
      reportHandler = HandlerBuilder.generate(ThreadBiz.AVSDK,
              reportThread.getLooper()).build();
    } else {
      reportHandler = null;
      Logger.i(TAG, "thread is null");
    }
  }

  private synchronized void startReportTimer() {
    if (reportHandler != null) {
      // Stores the start time; stopReportTimer compares against it to decide whether a final flush
      // is due.
      reportStoppedAt.set(SystemClock.elapsedRealtime());
      // Dropping queued callbacks first keeps a repeated start from leaving two ticks scheduled.
      reportHandler.removeCallbacksAndMessages(null);
      reportHandler.postDelayed("CameraReporter_90469#runOnReportThread", reportRunnable, reportIntervalMs);
      reportPaused = false;
      reopening = false;
    }
  }

  private synchronized void stopReportTimer() {
    if (reportHandler != null) {
      reportHandler.removeCallbacksAndMessages(null);
      if (!reportPaused) {
        // getAndSet(0) limits the flush to once per start. Example: started at 10000 ms and
        // stopped at 13500 ms gives 3500 > 2000, so a last report is sent; stopped at 11000 ms,
        // nothing is sent.
        long stopped = reportStoppedAt.getAndSet(0);
        long current = SystemClock.elapsedRealtime();
        if (stopped > 0 && current - stopped > 2000L) {
          reopening = true;
          reportStreamEvents();
        }
      }

      // Set even when the timer was already paused, so the runnable will not repost if a tick is
      // mid-flight.
      reportPaused = true;
    }
  }

  /**
   * Copies every float collected by the preview format into the report map, overwriting same-named
   * keys, and returns them as newline-prefixed log text; returns an empty string when
   * previewFormat is null.
   */
  private String appendEffectFloats(Map<String, Float> floats, FrameAnalyzerSet previewFormat) {
    StringBuilder sb = new StringBuilder();
    if (previewFormat != null) {
      Map<String, Float> previewEffectFloats = previewFormat.collectAll();

      for (String key : previewEffectFloats.keySet()) {
        Float value = (Float) NullSafeOps.safeMapGet(previewEffectFloats, key);
        safeMapPut(floats, key, value);
        sb.append("\n" + key + " = " + value);
      }
    }

    return sb.toString();
  }

  /**
   * Reads one frame-rate channel and writes its average fps and five range buckets into floats
   * under a prefix. It also updates the cached fps and zero-fps counters and returns one log line.
   */
  private String appendFrameStats(Map<String, Float> floats, int stream, FrameRateAnalyzer channel) {
    StringBuilder sb = new StringBuilder();
    String prefix = "";
    // Stream codes map to prefixes 0 capture, 1 detect, 2 render, 3 encodeOut, 4 encodeIn and 5
    // pts; any other code leaves the prefix empty.
    switch (stream) {
      case 0: {
        prefix = "capture";
        break;
      }

      case 1: {
        prefix = "detect";
        break;
      }

      case 2: {
        prefix = "render";
        break;
      }

      case 4: {
        prefix = "encodeIn";
        break;
      }

      case 3: {
        prefix = "encodeOut";
        break;
      }

      case 5: {
        prefix = "pts";
        break;
      }
    }
    sb.append(prefix + ":");
    if (channel != null) {
      HashMap<String, ArrayList<Float>> report;
      // During the final flush from stopReportTimer the channel is only read, not finished.
      if (reopening) {
        report = channel.getReport();
      } else {
        report = channel.finishAndReport();
      }
      // The average is the first element of the fps list; a missing or empty list leaves it at 0,
      // which also counts toward the zero-fps streak below.
      float avgFps = 0;
      if (NullSafeOps.safeHashMapGet(report, "fps") != null && NullSafeOps.safeArrayListSize((ArrayList<Float>) NullSafeOps.safeHashMapGet(report, "fps")) > 0) {
        avgFps = UnboxGuard.unboxFloat((Float) NullSafeOps.safeArrayListGet((ArrayList<Float>) NullSafeOps.safeHashMapGet(report, "fps"), (int) 0));
      }
      // Example: 29.96 * 10 = 299.6, which rounds to 300 and gives 30.0 after dividing by 10. Only
      // the cached fields and setPreviewFps get the rounded value; the map keeps the raw average.
      float avgFpsRounded = Math.round(avgFps * 10.0f) / 10.0f; // keep number to 1 decimal place
      ArrayList<Float> counts;
      if (NullSafeOps.safeHashMapGet(report, "counts") != null) {
        counts = (ArrayList<Float>) NullSafeOps.safeHashMapGet(report, "counts");
      } else {
        counts = new ArrayList<>();
      }
      ArrayList<Float> durations;
      if (NullSafeOps.safeHashMapGet(report, "durations") != null) {
        durations = (ArrayList<Float>) NullSafeOps.safeHashMapGet(report, "durations");
      } else {
        durations = new ArrayList<>();
      }
      safeMapPut(floats, prefix + "_avg_fps", avgFps);
      sb.append("fps = " + avgFps);
      sb.append(", counts = " + counts);
      sb.append(", durations = " + durations);
      // Buckets are emitted only when both lists hold exactly RANGE_SEG_COUNT entries. For capture
      // the keys run from capture_la_range_frame_count to capture_le_range_frame_duration; any
      // other list size leaves the bucket keys out.
      ArrayList<String> labels = new ArrayList<String>(Arrays.asList("a", "b", "c", "d", "e"));
      if (NullSafeOps.safeArrayListSize(counts) == RANGE_SEG_COUNT
              && NullSafeOps.safeArrayListSize(durations) == RANGE_SEG_COUNT) {
        for (int i = 0; i < RANGE_SEG_COUNT; i++) {
          safeMapPut(floats, prefix + "_l" + (String) NullSafeOps.safeArrayListGet(labels, i) + "_range_frame_count", (Float) NullSafeOps.safeArrayListGet(counts, i));
          safeMapPut(floats, prefix + "_l" + (String) NullSafeOps.safeArrayListGet(labels, i) + "_range_frame_duration", (Float) NullSafeOps.safeArrayListGet(durations, i));
        }
      }
      // Only capture and encodeIn keep zero-fps streaks. Detect and render only cache their
      // rounded fps, and encodeOut and pts change nothing beyond the map.
      if (stream == 0) {
        this.captureFps = avgFpsRounded;
        if (cameraSource != null) {
          cameraSource.setPreviewFps(avgFpsRounded);
        }
        // Example: three ticks at 0 fps and then one at 24 fps give counts 1, 2, 3 and then 0.
        if (avgFps == 0) {
          captureZeroFpsCount.getAndIncrement();
        } else {
          captureZeroFpsCount.set(0);
        }
        safeMapPut(floats, "capture_zero_fps_count", ((float) captureZeroFpsCount.get()));
        sb.append(", capture_zero_fps_count = " + captureZeroFpsCount.get());
      } else if (stream == 2) {
        this.renderFps = avgFpsRounded;
      } else if (stream == 1) {
        this.detectFps = avgFpsRounded;
      } else if (stream == 4) {
        if (avgFps == 0) {
          encodeZeroFpsCount.getAndIncrement();
        } else {
          encodeZeroFpsCount.set(0);
        }
        safeMapPut(floats, "encodeIn_zero_fps_count", ((float) encodeZeroFpsCount.get()));
        sb.append(", encodeIn_zero_fps_count = " + encodeZeroFpsCount.get());
      }
    }
    return sb.toString();
  }

  private static final String TAG = "CameraReporter_90469";

  /**
   * Builds and sends one periodic stream report. Common maps come first, then system stats, camera
   * state, lux, light samples and provider extras. The log table is built from the maps at that
   * point. Frame stats and preview-format floats are added afterwards and are logged only through
   * their own returned text. Extra stream stats are added last and are not logged at all.
   */
  private void reportStreamEvents() {

    Map<String, String> stringMap = buildStrings("stream");
    Map<String, Float> floatMap = buildFloats();
    StringBuilder stringTable = new StringBuilder();
    // cpu_usage is -1 when no analysis result is available.
    AnalysisResult stats = FeatureSwitchShell.getInstance().getAnalysisResult();
    safeMapPut(floatMap, "cpu_usage", stats != null ? stats.gain : -1f);
    safeMapPut(floatMap, "video_delay", (float) videoDelay);
    StatsSnapshot st = FeatureSwitchShell.getInstance().getStats();
    if (st != null) {
      safeMapPut(floatMap, "camera_javaHeap", (float)st.meanValue);
      safeMapPut(floatMap, "camera_nativeHeap", (float)st.maxValue);
      safeMapPut(floatMap, "camera_code", (float)st.minValue);
      safeMapPut(floatMap, "camera_stack", (float)st.varianceValue);
      safeMapPut(floatMap, "camera_graphics", (float)st.peakValue);
      safeMapPut(floatMap, "camera_privateOther", (float)st.floorValue);
      safeMapPut(floatMap, "camera_system", (float)st.ceilValue);
      safeMapPut(floatMap, "camera_totalPss", (float)st.rangeValue);
      safeMapPut(floatMap, "camera_totalMem", (float)st.ratioValue);
    }

    // While recording, each tick adds to running sums that reportNodeEvent divides by sampleCount
    // at recordFinish. A missing snapshot still counts a sample but adds nothing to the memory
    // sums, and a missing cpu result adds -1.
    if (recording) {
      // 累加采样，用于录制结束时计算平均值
      sampleCount++;
      cpuUsageSum += (stats != null ? stats.gain : -1f);
      if (st != null) {
        memoryTotals.meanValue += st.meanValue;
        memoryTotals.maxValue += st.maxValue;
        memoryTotals.minValue += st.minValue;
        memoryTotals.varianceValue += st.varianceValue;
        memoryTotals.peakValue += st.peakValue;
        memoryTotals.floorValue += st.floorValue;
        memoryTotals.ceilValue += st.ceilValue;
        memoryTotals.rangeValue += st.rangeValue;
        memoryTotals.ratioValue += st.ratioValue;
      }
    }

    safeMapPut(stringMap, "camera_mode", cameraSource != null ? cameraSource.getPreviewMode() : "preview");
    // Uses the preview size unless the source reports an alternate preview, then the picture size.
    // With no source it takes the second branch and writes an empty string.
    if (cameraSource != null && !cameraSource.isAltPreview()) {
      Size rawSize = cameraSource != null ? cameraSource.getPreviewSize() : null;
      safeMapPut(stringMap, "preview_size", rawSize != null ? rawSize.getWidth() + "x" + rawSize.getHeight() : "");
    } else {
      Size rawSize = cameraSource != null ? cameraSource.getPictureSize() : null;
      safeMapPut(stringMap, "preview_size", rawSize != null ? rawSize.getWidth() + "x" + rawSize.getHeight() : "");
    }

    safeMapPut(floatMap, "camera_data_type", (float) (cameraSource != null ? cameraSource.getRotation() : -1));
    // Increments on every periodic report and is reset to 0 by openStop, so the first report after
    // an open carries 0.
    safeMapPut(floatMap, "stream_index", (float) streamIndex.getAndIncrement());
    safeMapPut(floatMap, "fst_camera_frame",
        cameraSource != null && cameraSource.getPreviewTime() > 0 ? 1f : 0f);

    safeMapPut(floatMap, "use_buffer_pool", cameraSource != null && cameraSource.isUseByteBufferPool() ? 1f : 0f);
    safeMapPut(floatMap, "buffer_pool_free_buffer_size",
        (float) (cameraSource != null ? cameraSource.getByteBufferFreeSize() : 0));
    safeMapPut(floatMap, "media_record_use_memroy_cache", mediaRecordUseMemCache ? 1f : 0f);
    safeMapPut(floatMap, "render_paused", renderPaused ? 1f : 0f );
    if (cameraSource != null && cameraSource.isReady()) {
      // getAndSet(false) reports whether setOnDrawFrame(true) happened since the previous tick,
      // clearing the flag each time it is read.
      safeMapPut(floatMap, "on_draw_frame", (onDrawFrameFlag.getAndSet(false) ? 1f : 0f));
    }

    if (autoFpsSource != null) {
      // Auto-fps keys are added only when a frame count above zero is available.
      if (autoFpsSource.getFrameCount() > 0) {
        safeMapPut(floatMap, "camera_real_auto_fps", (float) autoFpsSource.getFrameCount());
        safeMapPut(floatMap, "camera_target_auto_fps", (float) autoFpsSource.getTargetFps());
      }
    }

    if (exposureScale > 0.0f) {
      safeMapPut(floatMap, "camera_exposure_scale", exposureScale);
    }

    if (!TextUtils.isEmpty(stickerPath)) {
      safeMapPut(stringMap, "camera_sticker_path", stickerPath);
    }

    if (cameraSource != null) {
      String SoCName = cameraSource.getDeviceInfo();
      if (TextUtils.isEmpty(SoCName)) {
        safeMapPut(stringMap, "soc_name", "none");
      } else {
        safeMapPut(stringMap, "soc_name", SoCName);
      }

      // Lux keys are sent only for the record and live modes, and only when none of the max, min
      // and average readings is negative; the current reading is not checked.
      if (cameraSource.getPreviewMode() == "record"
              || cameraSource.getPreviewMode() == "live") {
        float maxLux = LightUtils.getMaxLux();
        float minLux = LightUtils.getMinLux();
        float avgLux = LightUtils.getAverageLux();
        float curLux = LightUtils.getLatestLux();
        if (maxLux < 0 || minLux < 0 || avgLux < 0) {
          //do nothing
        } else {
          safeMapPut(floatMap, "camera_min_lux", minLux);
          safeMapPut(floatMap, "camera_max_lux", maxLux);
          safeMapPut(floatMap, "camera_avg_lux", avgLux);
          safeMapPut(floatMap, "camera_cur_lux", curLux);
        }
      }

      safeMapPut(floatMap, "is_black_pic", cameraSource.pickDominantCategory() == 5 ? 1f : 0f);
      safeMapPut(floatMap, "black_det_cost", (float) cameraSource.getLightEnvLevel());
      safeMapPut(floatMap, "flash_mode", (float) cameraSource.getFlashMode());
      // Light samples and then provider extras are merged with putAll, so they overwrite any
      // earlier key of the same name.
      Map<String, Float> lights = cameraSource.getLightEnvSamples();
      if (lights != null) {
        floatMap.putAll(lights);
      }
    }

    if (extraFloats != null) {
      floatMap.putAll(extraFloats);
    }

    stringTable.append("===== reportStreamEvents 90469 ====");
    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
      stringTable.append("\n[reportStreamEvents 90469]" + entry.getKey() + ":" + entry.getValue());
    }

    for (Map.Entry<String, Float> entry : floatMap.entrySet()) {
      stringTable.append("\n[reportStreamEvents 90469]" + entry.getKey() + ":" + entry.getValue());
    }

    // The capture channel is read whenever a source exists. The other channels and the effect
    // floats are read only when the source reports ready, and encodeOut only while
    // encodeOutPending is false.
    if (cameraSource != null) {
      stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 0, cameraSource.getChannelBack()));
      if (cameraSource.isReady()) {
        stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 1, cameraSource.getChannelFront()));
        stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 2, cameraSource.getChannelCenter()));
        stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 4, cameraSource.getChannelTop()));
        stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 5, cameraSource.getChannelSide()));
        if(!encodeOutPending.get()) {
          stringTable.append("\n[reportStreamEvents 90469]" + appendFrameStats(floatMap, 3, cameraSource.getChannelBottom()));
        }
        stringTable.append(appendEffectFloats(floatMap, cameraSource.getPreviewFormat()));
      }
    }

    // Effect values go to the log text only; only the sticker-name fallback reaches the sent maps.
    synchronized (effectLock) {
      if (effectStrings != null) {
        for (String key : effectStrings.keySet()) {
          String value = (String) NullSafeOps.safeMapGet(effectStrings, key);
          stringTable.append("\npddeffect_" + key + ":" + value);
          // The effect's e_sticker_name fills camera_sticker_path only when the provider gave no
          // sticker path and the value is neither empty nor the strings null or empty.
          if (TextUtils.equals(key, "e_sticker_name")
                  && TextUtils.isEmpty(stickerPath)
                  && !TextUtils.isEmpty(value)
                  && !TextUtils.equals(value, "null")
                  && !TextUtils.equals(value, "empty")) {
            safeMapPut(stringMap, "camera_sticker_path", value);
          }
        }
      }
      if (effectFloats != null) {
        // 只输出白名单中的效果字段
        Set<String> whitelist_effectFloats = new HashSet<>();
        whitelist_effectFloats.addAll(effectFloats.keySet());
        whitelist_effectFloats.retainAll(effectKeyWhitelist);

        for (String key : whitelist_effectFloats) {
          stringTable.append("\npddeffect_" + key + ":" + NullSafeOps.safeMapGet(effectFloats, key));
        }
      }
    }

    // These stream stats go into the sent map after the log table is built, so they are sent but
    // never logged.
    if (extraStats != null) {
      floatMap.putAll(extraStats.getStreamStats());
    }

    // sendEvent already catches its own failures; this catch covers the logging call.
    try {
      Logger.i(TAG, stringTable.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Resets the capture, detect, render, encodeIn and encodeOut channels and the preview-format
   * stats, then zeroes the cached fps values. The zero-fps counters keep their values.
   */
  private void resetStreamStats() {
    if (cameraSource != null) {
      cameraSource.getChannelCenter().reset();
      cameraSource.getChannelFront().reset();
      cameraSource.getChannelBack().reset();
      cameraSource.getChannelTop().reset();
      cameraSource.getChannelBottom().reset();
      cameraSource.getPreviewFormat().resetAll();
    }
    captureFps = 0;
    renderFps = 0;
    detectFps = 0;
  }

  /**
   * Payload for reportChangeSizeEvents; each field is sent as a float except the size, which is
   * sent as a string.
   */
  public static class SizeChangeInfo {
    public int width;
    public int height;
    public int cameraId;
    public int cameraType;
    public int success;

    public SizeChangeInfo(int width, int height, int cameraId, int cameraType,
                          int success) {
      this.width = width;
      this.height = height;
      this.cameraId = cameraId;
      this.cameraType = cameraType;
      this.success = success;
    }
  }

  /**
   * Sends a changeSize event with the target size written as WIDTHxHEIGHT, for example 1280x720;
   * changeInfo is dereferenced without a null check.
   */
  public static void reportChangeSizeEvents(SizeChangeInfo changeInfo){
    Map<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "targetSize", changeInfo.width + "x" + changeInfo.height);
    safeMapPut(stringMap, "event_type", "changeSize");
    Map<String, Float> floatMap = new HashMap<>();
    safeMapPut(floatMap, "cameraId", (float) changeInfo.cameraId);
    safeMapPut(floatMap, "cameraType", (float) changeInfo.cameraType);
    safeMapPut(floatMap, "success", (float) changeInfo.success);

    try {
      Logger.i(TAG, "reportChangeSizeEvents 90469, stringMap: "
              + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Adds brand, model and event_type to the caller's own map before sending, so the caller sees
   * those keys afterwards.
   */
  public static void reportBigSizeEvents(Map<String, String> stringMap, Map<String, Float> floatMap){
    safeMapPut(stringMap, "brand", Build.BRAND);
    safeMapPut(stringMap, "model", Build.MODEL);
    safeMapPut(stringMap, "event_type", "bigSize");
    try {
      Logger.i(TAG, "reportBigSizeEvents 90469, stringMap: " + stringMap.toString()
              + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }


  /**
   * Sends counts of classified images and the time spent; the string map carries no event_type.
   */
  public static void reportImageQualityEvents(int normalCount, int blackCount, int blurCount, long cost) {
    Map<String, String> stringMap = new HashMap<>();
    Map<String, Float> floatMap = new HashMap<>();

    safeMapPut(floatMap, "normal_count", (float) normalCount);
    safeMapPut(floatMap, "blur_count", (float) blurCount);
    safeMapPut(floatMap, "black_count", (float) blackCount);
    safeMapPut(floatMap, "image_quality_cost", (float) cost);
    try {
      Logger.i(TAG, "reportImageQualityEvents 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Null maps are replaced with fresh ones, so the event goes out with at least event_type.
   */
  public static void reportAbnormalCaptureEvent(Map<String, String> stringMap, Map<String, Float> floatMap) {
    if (stringMap == null) {
      stringMap = new HashMap<>();
    }
    safeMapPut(stringMap, "event_type", "abnormalCapture");
    if (floatMap == null) {
      floatMap = new HashMap<>();
    }

    try {
      Logger.i(TAG, "reportAbnormalCaptureEvent 90469, stringMap: "
              + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Unlike most static reports this one also passes tag values, so it builds the report itself
   * instead of going through sendEvent. event_type is written into the caller's strings map.
   */
  public static void reportCloseMonitorEvents(Map<String, String> mapTagSet, Map<String, String> strings, Map<String, Float> floats) {
    safeMapPut(strings, "event_type", "closeMonitor");
    try {
      Logger.i(TAG, "CloseMonitorEvents, stringMap: " + strings
              + " ,floatMap: " + floats);
      CustomReport CustomReport = new CustomReport.CustomReportBuilder().
              setReportId(90469L).setTags(mapTagSet)
              .setExtras(strings).setFloatFields(floats).build();
      ITracker.PMMReport().report(CustomReport);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Writes event_type into the caller's map and logs every entry before sending; both maps are
   * iterated, so neither may be null.
   */
  public static void reportRecordMonitor(Map<String, String> strings, Map<String, Float> floats) {
    safeMapPut(strings, "event_type", "recordMonitor");

    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("===== reportRecordMonitor 90469 ====");
      for (Map.Entry<String, String> entry : strings.entrySet()) {
        stringBuilder.append("\n[recordMonitor]" + entry.getKey() + ":" + entry.getValue());
      }

      for (Map.Entry<String, Float> entry : floats.entrySet()) {
        stringBuilder.append("\n[recordMonitor]" + entry.getKey() + ":" + entry.getValue());
      }
      Logger.i(TAG, stringBuilder.toString());
      sendEvent(90469L, strings, floats);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * A null business id is sent as default.
   */
  public static void reportPreload(boolean result, String id) {
    Map<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "event_type", "preload");
    safeMapPut(stringMap, "business_id", id == null ? "default" : id);

    Map<String, Float> floatMap = new HashMap<>();
    safeMapPut(floatMap, "preload_result", result ? 1f : 0f);

    try {
      Logger.i(TAG, "report_preload_event 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Sends a failed operation with the camera state as a float; a null id or operation name becomes
   * default.
   */
  public static void reportOperationFail(String id, String type, float state) {
    Map<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "event_type", "operationFail");
    safeMapPut(stringMap, "business_id", id == null ? "default" : id);
    safeMapPut(stringMap, "operation_name", type == null ? "default" : type);

    Map<String, Float> floatMap = new HashMap<>();
    safeMapPut(floatMap, "camera_state", state);

    try {
      Logger.i(TAG, "report_operation_fail_event 90469, stringMap: "
          + stringMap + " ,floatMap: " + floatMap);
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Same payload as reportOperationFail, sent under event_type operationUnfinished.
   */
  public static void reportOperationUnfinished(String id, String type, float state) {
    Map<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "event_type", "operationUnfinished");
    safeMapPut(stringMap, "business_id", id == null ? "default" : id);
    safeMapPut(stringMap, "operation_name", type == null ? "default" : type);

    Map<String, Float> floatMap = new HashMap<>();
    safeMapPut(floatMap, "camera_state", state);

    try {
      Logger.i(TAG, "report_unfinished_operation_event 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * A null id is sent as the string NULL, unlike the default used by the preload and operation
   * reports.
   */
  public static void reportIllegalBiz(String id) {
    Map<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "event_type", "illegalBiz");
    safeMapPut(stringMap, "business_id", id == null ? "NULL" : id);

    Map<String, Float> floatMap = new HashMap<>();
    try {
      Logger.i(TAG, "report_illegal_biz_event 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Shared sender: stringMap becomes the extras and floatMap the float fields. Any throwable from
   * building or reporting is logged and swallowed.
   */
  public static void sendEvent(long reportId,
                               Map<String, String> stringMap, Map<String, Float> floatMap) {
    try {
      CustomReport CustomReport = new CustomReport.CustomReportBuilder().
              setReportId(reportId).setExtras(stringMap).setFloatFields(floatMap).build();
      ITracker.PMMReport().report(CustomReport);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * quit ends the report looper without running pending messages, so a scheduled tick is dropped.
   */
  public void dispose() {
    Logger.i(TAG, "dispose");
    if(reportThread != null) {
      reportThread.quit();
    }
  }

  /**
   * Smallest float set, used alone for openStart, closeStart and surfaceChanged. Without a source,
   * camera_type and capture_set_fps are 0 and camera_front is -1.
   */
  protected Map<String, Float> buildBaseFloats(){
    LinkedHashMap<String, Float> floatMap = new LinkedHashMap<>();
    safeMapPut(floatMap, "camera_type", cameraSource != null ? cameraSource.getCameraType() : 0f);
    safeMapPut(floatMap, "capture_set_fps", cameraSource != null ? (float) cameraSource.getPreviewWidth() : 0f);
    safeMapPut(floatMap, "camera_front", (float) (cameraSource != null ? cameraSource.getFacing() : -1));
    return floatMap;
  }

  /**
   * Full float set: the base floats, two camera flags and one entry per gray-config name.
   */
  protected Map<String, Float> buildFloats(){
    Map<String, Float> floatMap = buildBaseFloats();
    safeMapPut(floatMap, "is_auto_fps", (float) (cameraSource != null && cameraSource.isAutoFocus() ? 1 : 0));
    safeMapPut(floatMap, "camera_iso", (float) (cameraSource != null ? cameraSource.getFacing() : -1));
    floatMap.putAll(buildConfigFloats());
    return floatMap;
  }

  /**
   * Each name in the gray config becomes a key set to 1 when FeatureFlags enables it, else 0; a
   * null name list yields an empty map.
   */
  protected Map<String, Float> buildConfigFloats() {
    LinkedHashMap<String, Float> floatMap = new LinkedHashMap<>();
    CameraDynamicConfigManager configManager = CameraDynamicConfigManager.getInstance();
    List<String> flags = configManager.getGrayConfig().getNames();
    if (flags != null) {
      Iterator iterator = NullSafeOps.safeIterator(flags);
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        safeMapPut(floatMap, key, (float) (FeatureFlags.isNotifyLiveEnabled(key) ? 1 : 0));
      }

    }
    return floatMap;
  }

  /**
   * Smallest string set: the event type, the business id (default when there is no source) and the
   * raw capture size as WIDTHxHEIGHT, or default when that size is unknown.
   */
  protected  Map<String, String> buildBaseStrings(String event) {
    HashMap<String, String> stringMap = new HashMap<>();
    safeMapPut(stringMap, "event_type", event);
    safeMapPut(stringMap, "business_id", cameraSource != null ? cameraSource.getBusinessId() : "default");
    Size rawSize = cameraSource != null ? cameraSource.getRawSize() : null;
    safeMapPut(stringMap, "capture_set_size", rawSize != null ? rawSize.getWidth() + "x" + rawSize.getHeight() : "default");
    return stringMap;
  }

  /**
   * Adds session_id from the source's output path, then the fixed exposure records, which replace
   * any key of the same name.
   */
  protected Map<String, String> buildStrings(String event){
    Map<String, String> stringMap = buildBaseStrings(event);
    safeMapPut(stringMap, "session_id", cameraSource != null ? cameraSource.getOutputPath() : "");
    stringMap.putAll(ExposureRecordUtil.getFixedExposureRecords());
    return stringMap;
  }

  /**
   * Turns one lifecycle event into a report and drives the periodic timer. openStop with success
   * starts it, and closeStart and closeStop stop it. The two start event names use the base maps
   * only, and every other name gets the full maps.
   */
  public void reportNodeEvent(NodeEvent event) {
    HashMap<String, String> mapTagSet = new HashMap<>();
    Map<String, String> strings;
    Map<String, Float> floats;
    if (event.eventName == "openStart"
            || event.eventName == "closeStart") {
      //启停未完成的底线数据
      strings = buildBaseStrings(event.eventName);
      floats = buildBaseFloats();
    } else {
      strings = buildStrings(event.eventName);
      floats = buildFloats();
    }
    // executor is added to every node report, whichever branch built the maps.
    safeMapPut(strings, "executor", event.executor);

    // Error codes are sent as floats for these three names, and only openStop and closeStop add
    // their own keys below.
    if (event.eventName == "openStop"
            || event.eventName == "closeStop"
            || event.eventName == "error") {
      safeMapPut(floats, "error_code", (float) event.errorCode);
      safeMapPut(floats, "error_sub_code", (float) event.errorSubCode);
      if (event.eventName == "openStop") {
        // Only openStop adds tags, so its error codes are sent both as tags and as floats.
        safeMapPut(mapTagSet, "error_code", String.valueOf(event.errorCode));
        safeMapPut(mapTagSet, "error_sub_code", String.valueOf(event.errorSubCode));
        // Each open, successful or failed, restarts the stream numbering.
        streamIndex.set(0);
        safeMapPut(floats, "preload_result", cameraSource != null ? (float) cameraSource.getOpenMode() : -1);
        safeMapPut(floats, "open_duration", (float) event.duration);
        safeMapPut(floats, "total_open_duration", (float) event.totalDuration);
        safeMapPut(floats, "open_camera_success", (float) event.openSuccess);
        safeMapPut(floats, "retry_count", (float) event.retryCount);
        safeMapPut(floats, "unclosed_camera_cnt", (float) event.unclosedCameraCount);
        // Stats are cleared before the timer starts, so the first tick measures only frames after
        // this open.
        resetStreamStats();
        if(event.openSuccess > 0) {
          // 打开底层相机成功再启动定时任务轮询
          startReportTimer();
        }
      } else if (event.eventName == "closeStop"
              ) {
        safeMapPut(floats, "close_duration", (float) event.duration);
        safeMapPut(floats, "total_close_duration", (float) event.totalDuration);
        safeMapPut(floats, "close_camera_success", (float) event.openSuccess);
        if (extraStats != null) {
          floats.putAll(extraStats.getFaceStats());
        }
        // Stopping before resetStreamStats lets any flush in stopReportTimer still read this
        // session's frame data.
        stopReportTimer();
        if (cameraSource != null) {
          if (cameraSource.getChannelCenter().isExceptionOccurred()) {
            safeMapPut(floats, "camera_error_code", -10005f);
          }
        }
        resetStreamStats();
      }
    }

    // closeStart gathers the session summary: usage time, focus counts, first-frame flags,
    // frame-reporter stats and provider limits.
    if (event.eventName == "closeStart") {
      safeMapPut(floats, "fst_camera_frame",
              cameraSource != null && cameraSource.getPreviewTime() > 0
                      ? 1 : 0f);
      safeMapPut(floats, "camera_used_duration", (float) event.cameraUsedDuration);
      safeMapPut(floats, "focus_count", (float) focusCount);
      safeMapPut(floats, "failed_focus_count", (float) failedFocusCount);
      // Focus counters are per session: they are reported here and then zeroed.
      focusCount = 0;
      failedFocusCount = 0;
      if (cameraSource != null) {
        if (cameraSource.isReady()) {
          safeMapPut(floats, "fst_render_frame", cameraSource.isFirstFrameListened() ? 1 : 0f);
          CameraInfoProvider listener = listenerRef != null ? listenerRef.get() : null;
          safeMapPut(floats, "no_effect_count", (float) (listener != null ? listener.getMode() : 0));
        }
      }
      // getFrameReporter is called without a null check whenever a source exists.
      Map<String, Float> previewFormat = cameraSource != null ? cameraSource.getFrameReporter().getStats() : null;
      if (previewFormat != null) {
        floats.putAll(previewFormat);
      }
      // capture fps 连续超过5次为0
      if(captureZeroFpsCount.get()>5) {
        // Reached after at least six consecutive zero-fps capture reports, for example six ticks
        // in a row at the 6000 ms fallback interval.
        safeMapPut(floats, "camera_error_code", -10004f);
      }
      CameraInfoProvider listener = listenerRef != null ? listenerRef.get() : null;
      if (listener != null) {
        floats.putAll(listener.getLimitParams());
      }
      // Because closeStart pauses the timer, a closeStop that follows it finds the timer paused
      // and sends no extra flush.
      stopReportTimer();
    }

    // Extra data is merged only for these names. soc_name falls back to none, and recordStop also
    // gets the source's picture stats.
    if (event.eventName == "recordStop"
            || event.eventName == "recordFinish"
            || event.eventName == "recordResult"
            || event.eventName == "paphosInit"
            || event.eventName == "recordEvent") {
      if (event.extraDataHolder != null) {
        strings.putAll(event.extraDataHolder.stringData);
        floats.putAll(event.extraDataHolder.floatData);
        if (cameraSource != null) {
          String SoCName = cameraSource.getDeviceInfo();
          if (TextUtils.isEmpty(SoCName)) {
            safeMapPut(strings, "soc_name", "none");
          } else {
            safeMapPut(strings, "soc_name", SoCName);
          }
          if (event.eventName == "recordStop") {
            floats.putAll(cameraSource.getPicStats());
          }
        }
      }
    }

    // Averages the samples gathered while recording. For example, three ticks with cpu 10, 20 and
    // 30 give 60 / 3 = 20; with no samples each average is -1.
    if (event.eventName == "recordFinish") {
      int count = this.sampleCount;
      safeMapPut(floats, "avg_cpu_usage", count > 0 ? (cpuUsageSum / count) : -1f);
      safeMapPut(floats, "avg_camera_javaHeap", count > 0 ? (memoryTotals.meanValue / count) : -1f);
      safeMapPut(floats, "avg_camera_nativeHeap", count > 0 ? (memoryTotals.maxValue / count) : -1f);
      safeMapPut(floats, "avg_camera_graphics", count > 0 ? (memoryTotals.peakValue / count) : -1f);
      safeMapPut(floats, "avg_camera_totalPss", count > 0 ? (memoryTotals.rangeValue / count) : -1f);
    }
    // wait_index carries the event's value, which stays -1.0 unless the success constructor set
    // it.
    if (event.eventName == "openStop"
            || event.eventName == "closeStop"
            || event.eventName == "disposeStop"
            ) {
      safeMapPut(floats, "wait_index", event.waitIndex);
    }

    // Strings and floats are logged as two separate messages.
    StringBuilder sFloatWithoutWhile = new StringBuilder();
    StringBuilder sFloatWhile = new StringBuilder();

    sFloatWithoutWhile.append("===== reportNodeEvents 90469 ====");
    String headMarkTemplate = "[" + event.eventName + "]";
    for (Map.Entry<String, String> entry : strings.entrySet()) {
      sFloatWithoutWhile.append("\n" + headMarkTemplate + entry.getKey() + ":" + entry.getValue());
    }

    for (Map.Entry<String, Float> entry : floats.entrySet()) {
      // record_stop 的视频分段字段不写入日志
      if(event.eventName == "recordStop"
              && (entry.getKey().contains("video_head")
              || entry.getKey().contains("video_middle")
              || entry.getKey().contains("video_tail")
              || entry.getKey().contains("video_whole"))) {
        // Skipped keys are left out of the log only; they are still sent.
        continue;
      }
      sFloatWhile.append("\n" + headMarkTemplate + entry.getKey() + ":" + entry.getValue());
    }

    // Sent directly rather than through sendEvent because the tag set is included.
    try {
      Logger.i(TAG, sFloatWithoutWhile.toString());
      Logger.i(TAG, sFloatWhile.toString());
      CustomReport CustomReport = new CustomReport.CustomReportBuilder().
              setReportId(90469L).setTags(mapTagSet).setExtras(strings).setFloatFields(floats).build();
      ITracker.PMMReport().report(CustomReport);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Does nothing for a null map. Each timing key becomes a float field, with a null value sent as
   * -1.
   */
  public void reportFstFrameEvent(Map<String, Long> timings) {
    if (timings == null) {
      return;
    }
    Map<String, String> strings = buildStrings("fstFrame");
    Map<String, Float> floats = buildFloats();
    safeMapPut(floats, "preload_result", cameraSource != null ? (float) cameraSource.getOpenMode() : -1);
    safeMapPut(floats, "use_buffer_pool", cameraSource != null && cameraSource.isUseByteBufferPool() ? 1f : 0f);
    for (String key : timings.keySet()) {
      safeMapPut(floats, key, (float) (NullSafeOps.safeMapGet(timings, (String) key) != null ? UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(timings, (String) key)) : -1L));
    }

    StringBuilder keys = new StringBuilder();
    keys.append("===== reportFstFrameEvent 90469 ====");
    for (Map.Entry<String, Float> entry : floats.entrySet()) {
      keys.append("\n[reportFstFrameEvent 90469]" + entry.getKey() + ":" + entry.getValue());
    }
    try {
      Logger.i(TAG, keys.toString());
      sendEvent(90469L, strings, floats);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Uses only the base maps and adds the dropped-frame count and the first-render flag.
   */
  public void reportSurfaceChanged(int drop) {
    Map<String, String> stringMap = buildBaseStrings("surfaceChanged");
    Map<String, Float> floatMap = buildBaseFloats();
    safeMapPut(floatMap, "drop_frame_count", (float) drop);
    safeMapPut(floatMap, "fst_render_frame", cameraSource != null && cameraSource.isFirstFrameListened() ? 1 : 0f);
    try {
      Logger.i(TAG, "reportSurfaceChangedEvent 90469, stringMap: "
              + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Tap-focus counters filled by reportActionResult, then read and zeroed by closeStart.
   */
  private int focusCount = 0;
  private int failedFocusCount = 0;

  /**
   * Counts action 14 attempts and failures for the closeStart report, then sends a report only for
   * non-zero results.
   */
  public void reportActionResult(int action, int result) {
    // 14: 点击对焦
    if (action == 14) {
      focusCount++;
      if (result != 0) {
        failedFocusCount++;
      }
    }
    if (result == 0) { // only failed actions
      return;
    }
    Map<String, String> stringMap = buildStrings("actionResult");

    Map<String, Float> floatMap = buildFloats();
    safeMapPut(floatMap, "action_type", (float) action);
    safeMapPut(floatMap, "action_result", (float) result);
    // A zero result has already returned above, so this is 0 in every report sent.
    safeMapPut(floatMap, "action_success", (float) (result == 0 ? 1 : 0));
    try {
      Logger.i(TAG, "reportActionResultEvent 90469, stringMap: "
          + stringMap + " ,floatMap: " + floatMap);
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  public void reportOptimizeRecord(Map<String, Float> extra) {
    Map<String, String> stringMap = buildStrings("optimizeRecord");
    Map<String, Float> floatMap = buildFloats();
    // extra must be non-null; its keys overwrite the common floats.
    floatMap.putAll(extra);

    try {
      Logger.i(TAG, "report_optimize_record 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * The extra keys overwrite the common strings, including event_type if extra contains that key.
   */
  public void reportPaphosForgetStart(Map<String, String> extra) {
    Map<String, String> stringMap = buildStrings("paphos_forget_start");
    Map<String, Float> floatMap = buildFloats();
    stringMap.putAll(extra);
    try {
      Logger.i(TAG, "report_forget_paphos_start 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * The given text is sent as thread_stack_trace alongside the full common maps.
   */
  public void reportGlThreadException(String execeptionInfo) {
    Map<String, String> stringMap = buildStrings("glThreadExcep");
    Map<String, Float> floatMap = buildFloats();
    safeMapPut(stringMap, "thread_stack_trace", execeptionInfo);
    try {
      Logger.i(TAG, "report_gl_thread_exception 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  public void reportPreInitEffect(long preinitCost, long fstDiff) {
    Map<String, String> stringMap = buildStrings("effect_preinit_finish");
    Map<String, Float> floatMap = buildFloats();
    safeMapPut(floatMap, "preinit_cost", (float) preinitCost);
    // A negative fstDiff leaves preinit_fst_frame_diff out of the report.
    if (fstDiff >= 0) {
      safeMapPut(floatMap, "preinit_fst_frame_diff", (float) fstDiff);
    }
    try {
      Logger.i(TAG, "report_preInit_effect 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * still_in_usage is 1 when inUsage is true, else 0.
   */
  public void reportCameraSafety(boolean inUsage) {
    Map<String, String> stringMap = buildStrings("cameraSafety");
    Map<String, Float> floatMap = buildFloats();

    safeMapPut(floatMap, "still_in_usage", (float) (inUsage ? 1 : 0));
    try {
      Logger.i(TAG, "report_camera_safety 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  public void reportPaphosResume(String id) {
    Map<String, String> stringMap = buildStrings("paphosResume");
    Map<String, Float> floatMap = buildFloats();
    // Replaces the source's business id with the given one; null becomes NULL.
    safeMapPut(stringMap, "business_id", id == null ? "NULL" : id);
    try {
      Logger.i(TAG, "report_paphos_resume_event 90469, stringMap: "
          + stringMap.toString() + " ,floatMap: " + floatMap.toString());
      sendEvent(90469L, stringMap, floatMap);
    } catch (Throwable e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * A weak reference keeps the reporter from holding the provider alive; null clears it, and the
   * runnable then keeps its last refreshed values.
   */
  public synchronized void setListener(CameraInfoProvider listener) {
    listenerRef = (listener != null) ? new WeakReference<>(listener) : null;
  }

  /**
   * When set, its face stats join closeStop and its stream stats join each periodic report.
   */
  public void setExtraStats(FaceStats extra) {
    extraStats = extra;
  }

  /**
   * Guards the read of the effect maps in reportStreamEvents.
   */
  private Object effectLock = new Object();

  /**
   * Read and cleared by the next periodic report when the source is ready.
   */
  public void setOnDrawFrame(boolean onDrawFrame) {
    onDrawFrameFlag.set(onDrawFrame);
  }

  /**
   * Sent as video_delay in each periodic report; -1 until set.
   */
  public void setVideoDelay(int avgDelay) {
    videoDelay = avgDelay;
  }

  /**
   * Rounded capture fps from the latest periodic report; 0 after a reset.
   */
  public float getCaptureFps() {
    return this.captureFps;
  }

  /**
   * quitSafely lets messages already due run before the looper ends, so an overdue tick can still
   * report; ticks scheduled for later are dropped.
   */
  public void disposeSafely() {
    Logger.i(TAG, "disposeSafely");
    if(reportThread != null) {
      reportThread.quitSafely();
    }
  }
}
