/*
 * Runs a native image-quality check on video frames through a lazily prepared SDK, held in a
 * process-wide singleton. Each detectImageQuality call advances one setup step under one lock. It
 * first requests the module load on a worker thread, then waits for pnnLoaded and modelPath, then
 * initialises the SDK, then waits for paiReady. It returns 1 until all these steps pass and only
 * then detects. Initialising schedules releaseTask, which rechecks every two minutes and frees the
 * SDK after more than five idle minutes, so the next call starts the init step again.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ApiMarker;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.PnnManagerShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.SessionStarter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageQualityDetectManager {
  private static volatile ImageQualityDetectManager instance = null;
  /**
   * Delay in ms between the idle checks that releaseTask runs, which is two minutes.
   */
  private static int releaseCheckDelayMs = 2 * 60 * 1000;
  /**
   * Idle time in ms after which releaseTask frees the SDK, which is five minutes; the test is a
   * strict greater-than.
   */
  private static int idleReleaseMs = 5 * 60 * 1000;
  private final String tag = "ImageQualityDetectManager";
  /**
   * Returned while detection is not ready, and also passed to the native call as its type
   * argument.
   */
  private final int defaultDetectType = 1;
  private boolean pnnLoadRequested = false;
  private boolean pnnLoaded = false;
  private long pnnLoadStartTime;
  private SessionStarter pnnManager;
  private Context context;
  private boolean paiReady = false;
  private String modelPath;
  private ImageQualityUtil imageQualityUtil = new ImageQualityUtil();
  /**
   * Guards the setup flags and the lastDetect fields; detectImageQuality and releaseTask both hold
   * it, so the SDK cannot be released while runDetect is running.
   */
  private ReentrantLock lock = new ReentrantLock(false);
  private long lastDetectTime;
  private int lastDetectType;
  /**
   * Set by the first call that reaches the init step and cleared only by releaseTask, so
   * initPaiSdk runs once per cycle; after a failed init, calls keep returning 1 until an idle
   * release clears this flag.
   */
  private AtomicBoolean initRequested = new AtomicBoolean(false);

  /**
   * Every early return unlocks first, so a new branch must do the same or the lock stays held.
   * Returns 1 while a step is pending, 3, 4 or 5 for detector codes 0, 1 and 2, and 0 when
   * runDetect cannot detect.
   */
  public int detectImageQuality(VideoFrame frame, int[] outValue, int detectType) {
    this.lock.lock();
    // Runs before lastDetectTime and lastDetectType are overwritten, because it measures against
    // the previous call.
    checkDetectTypeChange(detectType);
    this.lastDetectTime = SystemClock.elapsedRealtime();
    this.lastDetectType = detectType;

    int result;
    // Only the first call starts the asynchronous load, and it returns at once; later calls move
    // on to the readiness checks.
    if (!this.pnnLoadRequested) {
      this.pnnLoadRequested = true;
      this.loadPaiModule();
      this.lock.unlock();
      result = defaultDetectType;
      Logger.w(this.tag, "avpai# detectImageQuality fail not ready, start load pnn");
      return result;
    }

    if (!this.pnnLoaded) {
      this.lock.unlock();
      result = defaultDetectType;
      Logger.w(this.tag, "avpai# detectImageQuality fail not ready, is loading pnn");
      return result;
    }

    if (this.modelPath == null) {
      this.lock.unlock();
      result = defaultDetectType;
      Logger.w(this.tag, "avpai# detectImageQuality fail not ready, pnn loaded fail, path is null");
      return result;
    }

    // init paiSDK once until it is released again.
    if (!this.initRequested.getAndSet(true)) {
      this.initPaiSdk();
      this.lock.unlock();
      result = defaultDetectType;
      Logger.w(this.tag, "avpai# detectImageQuality fail not ready, start init pai sdk");
      return result;
    }

    if (!this.paiReady) {
      this.lock.unlock();
      result = defaultDetectType;
      Logger.w(this.tag, "avpai# detectImageQuality fail not ready, pai sdk not ready");
      return result;
    }

    result = this.runDetect(frame, outValue);
    this.lock.unlock();
    return result;
  }

  private Runnable releaseTask = new Runnable() {
    public void run() {
      long idleTime = SystemClock.elapsedRealtime() - ImageQualityDetectManager.this.lastDetectTime;
      Logger.i(ImageQualityDetectManager.this.tag, "execute runnable " + idleTime + "ms");

      ImageQualityDetectManager.this.lock.lock();
      // If the last call was 6 minutes ago, 360000 > 300000, so the SDK is freed and the task is
      // not rescheduled; if it was 3 minutes ago, the check runs again 2 minutes later.
      if (idleTime > (long)ImageQualityDetectManager.idleReleaseMs) {
        ImageQualityDetectManager.this.paiReady = false;
        ImageQualityDetectManager.this.initRequested.set(false);
        Logger.i(ImageQualityDetectManager.this.tag, "release paiSDK  idle for " + idleTime + "ms");
        ImageQualityDetectManager.this.imageQualityUtil.release();
      } else {
        ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", ImageQualityDetectManager.this.releaseTask, (long)ImageQualityDetectManager.releaseCheckDelayMs);
      }
      ImageQualityDetectManager.this.lock.unlock();
    }
  };

  /**
   * Callback handed to pnnManager.start; it ignores both arguments.
   */
  private ApiMarker pnnListener = (success, extra) -> {};

  /**
   * Called with the lock held. Schedules releaseTask whether or not init succeeded, and reports
   * the elapsed ms only on success.
   */
  private void initPaiSdk() {
    long T = SystemClock.elapsedRealtime();
    if (this.imageQualityUtil.init(this.modelPath)) {
      this.paiReady = true;
      T = SystemClock.elapsedRealtime() - T;
      Logger.i(this.tag, "avpai# init paiSDK cost = " + T);
      this.reportInitCost(T);
    } else {
      this.paiReady = false;
      Logger.i(this.tag,"avpai# init paiSDK fail");
    }
    // schedule the check that releases the SDK once it has been idle long enough.
    ThreadPool.getInstance().delayTask(ThreadBiz.AVSDK, "ThreadPoolImpl#postDelayed", this.releaseTask, (long)releaseCheckDelayMs);
  }

  /**
   * Works on a duplicate so that rewinding does not move the frame's buffer. Passes height, width,
   * type 1, the backing array and the stride to the native detector, and stores its run time in ms
   * in outValue[0].
   */
  private int runDetect(VideoFrame frame, int[] outValue) {
    if (frame.getBuffer() == null) {
      return 0;
    } else {
      ByteBuffer byteBuffer = frame.getBuffer().duplicate();
      if (this.paiReady && byteBuffer != null) {
        byteBuffer.rewind();
        byte[] data = byteBuffer.array();
        long t2 = SystemClock.elapsedRealtime();
        int detectResult = this.imageQualityUtil.detectQuality(frame.getHeight(), frame.getWidth(), defaultDetectType, data, frame.getStride(), 0);
        t2 = SystemClock.elapsedRealtime() - t2;
        outValue[0] = (int) t2;
        Logger.i(this.tag, "avpai# picQualityDetect type = " + detectResult + ", cost = " + t2);
        // Any other code, including the -1 that detectQuality returns when there is no SDK handle,
        // gives 0.
        switch (detectResult) {
          case 0:
            return 3;
          case 1:
            return 4;
          case 2:
            return 5;
          default:
            return 0;
        }
      } else {
        return 0;
      }
    }
  }

  /**
   * Creates the manager and fetches the app context on a worker thread, so the calling thread is
   * not blocked; if either is null, only a log line is written.
   */
  private void loadPaiModule() {
    Logger.i(this.tag, "avpai# loadPaiModule start");
    ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "ImageQualityDetectManager#picQualityDetect", new Runnable() {
      public void run() {
        ImageQualityDetectManager.this.pnnManager = PnnManagerShell.createPnnManager();
        ImageQualityDetectManager.this.context = AVCommonShell.getInstance().getContext();
        if (ImageQualityDetectManager.this.pnnManager != null && ImageQualityDetectManager.this.context != null) {
          Logger.i(ImageQualityDetectManager.this.tag, "avpai# start load pai module");
          ImageQualityDetectManager.this.pnnLoadStartTime = SystemClock.elapsedRealtime();
          ImageQualityDetectManager.this.pnnManager.start(ImageQualityDetectManager.this.context, ImageQualityDetectManager.this.pnnListener, 2);
        } else {
          Logger.i(ImageQualityDetectManager.this.tag, "avpai# pnnManager unavailable");
        }

      }
    });
  }

  private void checkDetectTypeChange(int detectType) {
    // lastDetectType is 0 before the first call, so the first call reports nothing; a switch from
    // type 1 to type 2 reports the ms since the previous call.
    if (this.lastDetectType != 0) {
      if (detectType != this.lastDetectType) {
        long interval = SystemClock.elapsedRealtime() - this.lastDetectTime;
        this.reportDetectInterval(interval);
      }
    }
  }

  /**
   * Sends the init time as the float field init_pai_cost under event_type picDetect; any failure
   * while building or sending is logged and swallowed.
   */
  private void reportInitCost(long cost) {
    Map<String, String> reportPvList = new HashMap();
    NullSafeOps.safeMapPut(reportPvList, "event_type", "picDetect");
    Map<String, Float> reportValueList = new HashMap();
    NullSafeOps.safeMapPut(reportValueList, "init_pai_cost", (float)cost);

    try {
      Logger.i(this.tag, "report_init_pai_sdk_cost 90469, stringMap: " + reportPvList.toString() + " ,floatMap: " + reportValueList.toString());
      CustomReport customReportParams = (new CustomReport.CustomReportBuilder()).setReportId(90469L).setExtras(reportPvList).setFloatFields(reportValueList).build();
      ITracker.PMMReport().report(customReportParams);
    } catch (Throwable e) {
      Logger.e(this.tag, e);
    }
  }

  /**
   * Same report id, extras and error handling as reportInitCost, with the interval in the field
   * pic_detect_interval.
   */
  private void reportDetectInterval(long cost) {
    Map<String, String> reportPvList = new HashMap();
    NullSafeOps.safeMapPut(reportPvList, "event_type", "picDetect");
    Map<String, Float> reportValueList = new HashMap();
    NullSafeOps.safeMapPut(reportValueList, "pic_detect_interval", (float)cost);

    try {
      Logger.i(this.tag, "report_pic_detect_interval 90469, stringMap: " + reportPvList.toString() + " ,floatMap: " + reportValueList.toString());
      CustomReport customReportParams = (new CustomReport.CustomReportBuilder()).setReportId(90469L).setExtras(reportPvList).setFloatFields(reportValueList).build();
      ITracker.PMMReport().report(customReportParams);
    } catch (Throwable e) {
      Logger.e(this.tag, e);
    }

  }

  private ImageQualityDetectManager() {
  }

  /**
   * Double-checked locking; instance is volatile, so a thread that sees it as non-null also sees a
   * fully built object.
   */
  public static ImageQualityDetectManager getInstance() {
    if (instance == null) {
      synchronized(ImageQualityDetectManager.class) {
        if (instance == null) {
          instance = new ImageQualityDetectManager();
        }
      }
    }

    return instance;
  }
}
