/*
 * Drives an Android MediaCodec hardware encoder (AVC when options.mode is 0, otherwise HEVC) whose
 * input is a Surface drawn by a GlRecorderInput, and passes encoded frames, a format config frame
 * and an end-of-stream frame to downstream listeners. isRecordParamsValid builds the format,
 * creates the codec and surface and hands them to the recorder input. canStart starts the codec
 * and queues an EncodeThread. canSwitch stops input and either cancels or sends end of stream.
 * Each incoming frame may have its timestamp rescaled, goes to the recorder input, and bumps a
 * counter under stateLock that wakes the encode thread to drain output. The thread releases the
 * codec when it exits.
 */
package com.valdanor.video_record_core.encode;

import static com.valdanor.video_record_core.base.data.ElementData.ErrorCode.*;
import static com.valdanor.video_record_core.base.data.ElementData.Flag.*;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.CodecQuery;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.RecordOptions;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.VideoEncodedFrame;
import com.valdanor.video_record_core.psnr.FrameData;
import com.valdanor.video_record_core.psnr.PsnrManager;
import com.valdanor.video_record_core.util.RecordAbility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fields are shared between caller threads and the encode thread; running and the timestamp
 * anchors are volatile, while pendingInputFrames is guarded by stateLock.
 */
public class HardwareVideoEncoder extends BaseElement {

  private SmartExecutor executor;
  private String baseTag = "";
  private RecordOptions recordOptions;
  private final String threadName = "AVSDK#BaseMediaEncoder";
  private MediaCodec mediaCodec;

  private EncodeThread encodeThread;
  private Surface inputSurface;
  private GlRecorderInput recorderInput;
  /**
   * Tolerance used to decide whether options.speed differs from 1.0.
   */
  final float epsilon = 0.001F;

  private PsnrManager psnrManager;

  /**
   * Read by both the encode thread loop and drainOutput; cleared on cancel, on an end-of-stream
   * output buffer, or when a failed end-of-stream gives up.
   */
  private volatile boolean running = false;

  /**
   * Once true, the encode thread stops waiting for frames and drains continuously.
   */
  private boolean eosSent = false;

  private boolean firstFrameSeen = false;

  private String mimeType;

  private boolean firstFrameGenerated = false;

  private boolean variableFrameRate = false;

  /**
   * options.frameRate times speed, written into the output format when timestamps are rescaled;
   * for example 30 at speed 0.5 gives 15.
   */
  private int targetFrameRate = 15;

  /**
   * Zero means the rescaling has not been anchored yet; the first rescaled frame sets it.
   */
  private volatile long baseRealtimeNanos;

  private volatile long adjustedTimestamp;

  private ReentrantLock stateLock = new ReentrantLock();

  private Condition stateCondition = stateLock.newCondition();

  /**
   * One count per onFrame call; the encode thread consumes one per drain pass.
   */
  private int pendingInputFrames;

  /**
   * Lets drainOutput stop polling and emit a synthetic end-of-stream frame when
   * signalEndOfInputStream threw.
   */
  private boolean eosFailed = false;

  /**
   * Milliseconds of consecutive dequeue failures tolerated before reporting; 3000 if the
   * configuration value cannot be parsed.
   */
  private int illegalStatusMaxDuration =
      ConfigParser.parseInt(
          Configuration.getInstance()
              .getConfiguration("camera.hw_illega_status_max_dur", "3000"),
          3000);
  /**
   * Start of the current streak of dequeue failures; zero means no streak.
   */
  private long dequeueErrorStartMs = 0;

  /**
   * Milliseconds without output after which reportOutputTimeout may mark recording unsupported;
   * 4000 by default.
   */
  private int noOutputMaxDuration =
      ConfigParser.parseInt(
          Configuration.getInstance()
              .getConfiguration("camera.hw_no_out_data_max_dur", "4000"),
          4 * 1000);

  /**
   * Zero until element data whose getHeight equals Code402 arrives.
   */
  private long lastOutputTimeMs;

  private boolean configFrameSent;

  /**
   * Never reset, so the timeout check in reportOutputTimeout runs at most once per instance.
   */
  private AtomicBoolean timeoutReported = new AtomicBoolean(false);

  private long firstFramePts;

  /**
   * Registers as a listener of the recorder input so its element data flows through onElementData.
   */
  public HardwareVideoEncoder(String tag) {
    this.name = tag + "#HwVideoEncoder";
    this.baseTag = tag;
    recorderInput = new GlRecorderInput(tag);
    recorderInput.addListener(this);
  }

  /**
   * eosSent is set before signalling, so the encode thread drains even when the codec is null or
   * the signal throws; on a throw eosFailed lets drainOutput emit its own end-of-stream frame.
   */
  private void sendEndOfStream() {
    Logger.d(name, "sending EOS to encoder");
    eosSent = true;
    if (mediaCodec != null) {
      try {
        mediaCodec.signalEndOfInputStream();
      } catch (Exception e) {
        notifyListeners(new ElementData(Flag4, CodeNeg4008));
        Logger.e(name, "signalEndOfInputStream " + Log.getStackTraceString(e));
        eosFailed = true;
      }
    }
  }

  /**
   * release runs in finally so the codec and surface are freed even when stop throws; in that case
   * Code406 is skipped and CodeNeg4009 is reported instead.
   */
  private void releaseCodec() {
    Logger.i(name, "releaseMediaCodec");
    if (mediaCodec != null) {
      try {
        try {
          mediaCodec.stop();
        } finally {
          mediaCodec.release();
          if (inputSurface != null) inputSurface.release();
        }
        notifyListeners(new ElementData(Flag2, ElementData.ErrorCode.Code406));
      } catch (Exception e) {
        notifyListeners(new ElementData(Flag4, CodeNeg4009));
        Logger.e(name, "releaseMediaCodec " + Log.getStackTraceString(e));
      }
    }
  }

  /**
   * Maps a frame time onto elapsedRealtimeNanos scaled by speed, so both are treated in the same
   * unit. Example at speed 2.0: first pts 1,000,000,000 anchors base R; a pts of 1,500,000,000
   * becomes R + 500,000,000 / 2 = R + 250,000,000.
   */
  private long adjustTimestamp(long originalPts) {
    if (variableFrameRate) {
      if (baseRealtimeNanos == 0) {
        baseRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        firstFramePts = originalPts;
      }
      float speed = recordOptions.speed;
      adjustedTimestamp = (long) ((originalPts - firstFramePts) / speed) + baseRealtimeNanos;
    } else {
      adjustedTimestamp = originalPts;
    }
    return (adjustedTimestamp);
  }

  /**
   * Clears the anchors so a new session re-anchors on its first frame.
   */
  private void resetTimestamps() {
    baseRealtimeNanos = 0;
    adjustedTimestamp = 0;
    firstFramePts = 0;
  }

  /**
   * Marks recording unsupported only when output has been silent longer than noOutputMaxDuration
   * and neither a config frame nor an encoded frame was ever produced; skipped if lastOutputTimeMs
   * is still zero.
   */
  private void reportOutputTimeout() {
    if (!timeoutReported.getAndSet(true)) {
      if (lastOutputTimeMs > 0) {
        long duration = SystemClock.elapsedRealtime() - lastOutputTimeMs;
        if (duration > noOutputMaxDuration) {
          if (!configFrameSent && !firstFrameGenerated) {
            RecordAbility.setUnsupported();
          }
        }
      }
    }
  }

  private void updateLastOutputTime(ElementData data) {
    if (data.getHeight() == Code402) {
      lastOutputTimeMs = android.os.SystemClock.elapsedRealtime();
    }
  }

  /**
   * Created only when options.muted is set. The third argument is frames per key-frame interval,
   * since sourceCount is also the I-frame interval in seconds; for example 2 × 30 = 60.
   */
  private void initPsnrMonitor(RecordOptions options) {
    if (options.muted) {
      psnrManager = new PsnrManager();
      psnrManager.setEncodeSize(
          options.resolution.getWidth(),
          options.resolution.getHeight(),
          options.sourceCount * options.frameRate);
      psnrManager.setOutputType(options.angle);
    }
  }

  /**
   * Any Throwable from creation, configuration or surface creation releases what was built and
   * returns false.
   */
  private boolean initCodec(RecordOptions options) {
    MediaFormat format = buildMediaFormat(options);
    try {
      mediaCodec = MediaCodec.createEncoderByType(mimeType);
      mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      inputSurface = mediaCodec.createInputSurface();
      return true;
    } catch (Throwable e) {
      Logger.e(name, "init fail: " + Log.getStackTraceString(e));
      try {
        if (mediaCodec != null) mediaCodec.release();
        if (inputSurface != null) inputSurface.release();
      } catch (Throwable e1) {
        Logger.e(name, "force release 1: " + Log.getStackTraceString(e));
      }
      return false;
    }
  }

  /**
   * Reports Code401 on success; on failure releases the codec and surface and returns false.
   */
  private boolean startCodec() {
    try {
      mediaCodec.start();
      notifyListeners(new ElementData(Flag1, Code401));
      return true;
    } catch (Throwable e) {
      Logger.e(name, "start fail: " + Log.getStackTraceString(e));
      try {
        if (mediaCodec != null) mediaCodec.release();
        if (inputSurface != null) inputSurface.release();
      } catch (Throwable e1) {
        Logger.e(name, "force release 2: " + Log.getStackTraceString(e));
      }
      return false;
    }
  }

  /**
   * Also sets variableFrameRate and targetFrameRate as a side effect, so it must run before frames
   * arrive.
   */
  private MediaFormat buildMediaFormat(RecordOptions options) {
    Logger.i(name, "configFormat" + options.mode);
    int videoWidth = options.resolution.getWidth();
    int videoHeight = options.resolution.getHeight();
    // Encoders need even dimensions
    if ((videoWidth & 1) == 1) {
      videoWidth += 1;
    }
    if ((videoHeight & 1) == 1) {
      videoHeight += 1;
    }

    MediaFormat format = MediaFormat.createVideoFormat(mimeType, videoWidth, videoHeight);
    format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // A positive bufferCount is used directly as the bit rate; otherwise it is threshold ×
    // frameRate × width × height on the unrounded size, e.g. 0.1 × 30 × 1280 × 720 = 2,764,800.
    if (options.bufferCount <= 0) {
      format.setInteger(
          MediaFormat.KEY_BIT_RATE,
          (int)
              (options.threshold
                  * options.frameRate
                  * options.resolution.getWidth()
                  * options.resolution.getHeight()));
    } else {
      format.setInteger(MediaFormat.KEY_BIT_RATE, options.bufferCount);
    }
    format.setInteger(MediaFormat.KEY_FRAME_RATE, options.frameRate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, options.sourceCount);

    // The profile and level lookup happens only when options.enabled is set; otherwise nums is
    // null and the fallback below applies.
    int[] nums =
        mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)
            ? (options.enabled ? CodecQuery.getAvcProfileLevel(mimeType) : null)
            : (options.enabled ? CodecQuery.getHevcProfileLevel(mimeType) : null);

    if (nums != null && nums.length == 2) {
      Logger.i(
          name,
          "profile:%x (%d) level:%x (%d)",
          Integer.valueOf(NullSafeOps.arrayGet(nums, 0)),
          Integer.valueOf(NullSafeOps.arrayGet(nums, 0)),
          Integer.valueOf(NullSafeOps.arrayGet(nums, 1)),
          Integer.valueOf(NullSafeOps.arrayGet(nums, 1)));
      format.setInteger(MediaFormat.KEY_PROFILE, NullSafeOps.arrayGet(nums, 0));
      format.setInteger(MediaFormat.KEY_LEVEL, NullSafeOps.arrayGet(nums, 1));
    } else {

      Logger.i(name, "profile base level is empty");
      if (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
        format.setInteger(MediaFormat.KEY_PROFILE, 1);
        format.setInteger(MediaFormat.KEY_LEVEL, 1);
      } else {
        format.setInteger(MediaFormat.KEY_PROFILE, 1);
        format.setInteger(MediaFormat.KEY_LEVEL, 1);
      }
    }

    // options.paused selects constant bit rate; otherwise variable.
    if (options.paused) {
      Logger.i(name, "use BITRATE_MODE_CBR");
      format.setInteger(
          MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
    } else {
      Logger.i(name, "use BITRATE_MODE_VBR");
      format.setInteger(
          MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
    }

    // For example speed 0.5 at 30 fps enables rescaling with a target rate of 15.
    if (Math.abs(options.speed - 1.0f) >= epsilon) {
      variableFrameRate = true;
      targetFrameRate = (int) (options.frameRate * options.speed);
    } else {
      variableFrameRate = false;
    }
    Logger.i(name, "getVideoMediaCodec:" + format.toString());
    return format;
  }

  /**
   * Polls output with a 10 ms timeout. Before end of stream it returns after more than five empty
   * polls so the encode thread can wait for frames. After a successful end-of-stream signal it
   * keeps polling until the end-of-stream buffer or a cleared running flag. After a failed signal
   * it gives up on the sixth empty poll and emits a synthetic end-of-stream frame.
   */
  private void drainOutput() {
    ByteBuffer[] encoderOutputBuffers = mediaCodec.getOutputBuffers();
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    int retryCount = 0;

    while (running) {
      int encoderStatus = -1;
      try {
        encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
        dequeueErrorStartMs = 0;
      } catch (IllegalStateException e) {
        Logger.e(name, "dequeueOutputBuffer failed ", e);
        if (dequeueErrorStartMs == 0) {
          dequeueErrorStartMs = android.os.SystemClock.elapsedRealtime();
        }
        long currentTime = android.os.SystemClock.elapsedRealtime();
        // After failures that span more than illegalStatusMaxDuration, reports CodeNeg4013, marks
        // recording forbidden and restarts the streak.
        if (currentTime - dequeueErrorStartMs > illegalStatusMaxDuration) {
          notifyListeners(new ElementData(Flag5, CodeNeg4013));
          dequeueErrorStartMs = 0;
          RecordAbility.setForbidden();
        }
      }
      if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!eosSent) {
          retryCount++;
          if (retryCount > 5) {
            break;
          }
        } else if (eosFailed) {
          retryCount++;
          if (retryCount > 5) {
            dispatchFrame(createEosFrame());
            running = false;
            break;
          }
        }
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        encoderOutputBuffers = mediaCodec.getOutputBuffers();
      } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat format = mediaCodec.getOutputFormat();
        if (format != null) {
          // Downstream sees the sped-up rate rather than the configured capture rate.
          if (variableFrameRate) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, targetFrameRate);
          }
          MediaFrame mediaFrame = createConfigFrame(format);
          if (mediaFrame != null) {
            dispatchFrame(mediaFrame);
          }
        }
      } else if (encoderStatus < 0) {
      } else {
        ByteBuffer outputBuffer = encoderOutputBuffers[encoderStatus];
        if (outputBuffer == null) {
          notifyListeners(new ElementData(Flag5, CodeNeg4010));
          throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
        }
        // Codec-config buffers only reach the PSNR monitor and are not dispatched; the config
        // travels in the frame built on INFO_OUTPUT_FORMAT_CHANGED.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
          if (psnrManager != null) {
            FrameData frameData = new FrameData(outputBuffer, bufferInfo.presentationTimeUs, 1);
            psnrManager.decodeFrame(frameData);
          }
        } else {
          if (psnrManager != null) {
            FrameData frameData = new FrameData(outputBuffer, bufferInfo.presentationTimeUs, 0);
            // Matches the whole flags value, so combined flags fall to type 4, and a buffer with
            // only the end-of-stream flag keeps type 0 and is skipped.
            switch (bufferInfo.flags) {
              case MediaCodec.BUFFER_FLAG_KEY_FRAME:
                frameData.type = 2;
                break;
              case MediaCodec.BUFFER_FLAG_CODEC_CONFIG:
                frameData.type = 1;
                break;
              case MediaCodec.BUFFER_FLAG_END_OF_STREAM:
                break;
              default:
                frameData.type = 4;
                break;
            }
            if (frameData.type != 0) {
              psnrManager.decodeFrame(frameData);
            }
          }
          // Presentation time is reported converted from microseconds to nanoseconds.
          notifyListeners(
              new ElementData(Flag7, Code1103, bufferInfo.presentationTimeUs * 1000L));
          MediaFrame mediaFrame = null;
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mediaFrame = createEosFrame();
          } else {
            mediaFrame = extractEncodedFrame(outputBuffer, bufferInfo);
          }
          if (mediaFrame != null) {
            dispatchFrame(mediaFrame);
          }
        }

        // Safe to return now because extractEncodedFrame copied the payload.
        mediaCodec.releaseOutputBuffer(encoderStatus, false);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          running = false;
          break;
        }
      }
    }
  }

  /**
   * Copies the encoded bytes into a new heap buffer with offset 0, because the codec buffer is
   * returned right after. A direct buffer is positioned at the offset and bulk-read; a heap buffer
   * is array-copied. The first call also reports Code403.
   */
  private MediaFrame extractEncodedFrame(ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
    if (buf == null) return null;
    if (!firstFrameGenerated) {
      firstFrameGenerated = true;
      Logger.i(name, "gen fst encoded video frame");
      notifyListeners(new ElementData(Flag1, ElementData.ErrorCode.Code403));
    }
    ((Buffer) buf).rewind();
    byte[] newData = new byte[bufferInfo.size];
    if (buf.isDirect()) {
      ((Buffer) buf).position(bufferInfo.offset);
      buf.get(newData, 0, bufferInfo.size);
    } else {
      System.arraycopy(buf.array(), bufferInfo.offset, newData, 0, bufferInfo.size);
    }

    ByteBuffer newBuf = ByteBuffer.wrap(newData);
    ((Buffer) buf).rewind();
    ((Buffer) newBuf).rewind();
    MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
    newInfo.offset = 0;
    newInfo.size = bufferInfo.size;
    newInfo.flags = bufferInfo.flags;
    newInfo.presentationTimeUs = bufferInfo.presentationTimeUs;
    return new VideoEncodedFrame(newBuf, newInfo);
  }

  /**
   * configFrameSent feeds the check in reportOutputTimeout.
   */
  private MediaFrame createConfigFrame(MediaFormat fmt) {
    Logger.i(name, "gen config frame");
    configFrameSent = true;
    return new VideoEncodedFrame(fmt);
  }

  private MediaFrame createEosFrame() {
    Logger.i(name, "gen eos frame");
    return new VideoEncodedFrame();
  }

  @Override
  public void onElementData(ElementData inputElementData) {
    updateLastOutputTime(inputElementData);
    notifyListeners(inputElementData);
  }

  /**
   * Rescales the frame timestamp in place before the recorder input draws it. The counter is
   * bumped even for a null frame, so any call wakes the encode thread.
   */
  @Override
  public void onFrame(MediaFrame mediaFrame) {
    if (!firstFrameSeen) {
      firstFrameSeen = true;
    }

    if (variableFrameRate && mediaFrame != null) {
      long oldTimestamp = mediaFrame.timestamp;
      long newTimestamp = adjustTimestamp(oldTimestamp);
      mediaFrame.timestamp = newTimestamp;
    }

    if (mediaFrame != null) {
      recorderInput.onFrame(mediaFrame);
    }

    stateLock.lock();
    try {
      pendingInputFrames++;
      stateCondition.signalAll();
    } finally {
      stateLock.unlock();
    }
  }

  /**
   * Order matters: the codec and surface must exist and be stored on the options before
   * recorderInput validates the same params. If that validation fails, the codec is released here.
   * Status 0 marks the element ready for canStart.
   */
  @Override
  public boolean isRecordParamsValid(RecordParams params) {
    resetTimestamps();
    if (params.getRecordOptions() == null) {
      notifyListeners(new ElementData(Flag3, CodeNeg4001));
      return false;
    }
    recordOptions = params.getRecordOptions();
    if (recordOptions.mode == 0) {
      mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    } else {
      mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
    }
    initPsnrMonitor(recordOptions);
    if (!initCodec(recordOptions)) {
      notifyListeners(new ElementData(Flag3, CodeNeg4002));
      return false;
    }
    recordOptions.surface = inputSurface;
    recordOptions.psnrMeter = psnrManager;
    if (!recorderInput.isRecordParamsValid(params)) {
      try {
        if (mediaCodec != null) mediaCodec.release();
        if (inputSurface != null) inputSurface.release();
      } catch (Throwable e) {
        Logger.e(name, "force release 3: " + Log.getStackTraceString(e));
      }
      notifyListeners(new ElementData(Flag3, CodeNeg4003));
      return false;
    }
    executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.BaseMediaEncoder);
    encodeThread = new EncodeThread();
    setStatus(0);
    return true;
  }

  @Override
  public boolean isIndexedValueValid(IndexedValue value) {
    if (!recorderInput.isIndexedValueValid(value)) {
      return false;
    }
    return true;
  }

  /**
   * Requires status 0. It starts the codec, then the recorder input, and releases the codec if the
   * input cannot start. running is set before the thread is queued so its loop does not exit at
   * once.
   */
  @Override
  public boolean canStart() {
    if (status.get() != 0) {
      Logger.e(
          name,
          "start fail status:"
              + (String) NullSafeOps.mapGet(statusNames, Integer.valueOf(status.get())));
      notifyListeners(new ElementData(Flag3, CodeNeg4004));
      return false;
    }
    // With no codec the start step is skipped rather than failing.
    if (mediaCodec != null && !startCodec()) {
      notifyListeners(new ElementData(Flag3, CodeNeg4012));
      return false;
    }
    if (!recorderInput.canStart()) {
      releaseCodec();
      notifyListeners(new ElementData(Flag3, CodeNeg4005));
      return false;
    }
    if (psnrManager != null) {
      psnrManager.start(
          recordOptions.mode != 0
              ? MediaFormat.MIMETYPE_VIDEO_HEVC
              : MediaFormat.MIMETYPE_VIDEO_AVC);
    }
    setStatus(1);
    // running is set before the encode thread is queued, and the thread releases the codec when
    // it exits.
    running = true;
    if (executor != null) {
      executor.execute(threadName, encodeThread);
    }

    return true;
  }

  /**
   * Stops input and reports PSNR statistics first. Then, under the lock, it either cancels or
   * sends end of stream and signals, so a waiting encode thread wakes to exit or drain. Status 2
   * is set here; the thread sets 3 after releasing the codec.
   */
  @Override
  public boolean canSwitch(boolean isCanceled) {
    reportOutputTimeout();

    recorderInput.canStop();
    if (psnrManager != null) {
      notifyListeners(
          new ElementData(
              Flag8, Code11, psnrManager.getStatistics(), null));
      psnrManager.stop();
    }

    stateLock.lock();
    try {
      if (isCanceled) {
        running = false;
      } else {
        sendEndOfStream();
      }
      stateCondition.signalAll();
    } finally {
      stateLock.unlock();
    }
    notifyListeners(new ElementData(Flag2, Code405));
    setStatus(2);
    return true;
  }

  @Override
  public void consume(Object mediaFrame) {
    onFrame((MediaFrame) mediaFrame);
  }

  @Override
  public void receiveData(Object elementData) {
    onElementData((ElementData) elementData);
  }

  private class EncodeThread implements Runnable {

    @Override
    public void run() {
      Logger.i(name, "encode thread begin");
      while (running) {
        boolean hasInput = false;
        stateLock.lock();
        try {
          // Takes one pending count per pass; since one drainOutput call may emit output for
          // several frames, counts can outnumber drained buffers.
          hasInput = pendingInputFrames > 0;
          if (hasInput) {
            pendingInputFrames--;
          }
        } finally {
          stateLock.unlock();
        }
        // The condition is re-checked under the lock so that a signal arriving between the two
        // lock sections is not missed.
        if (!hasInput && !eosSent) {
          stateLock.lock();
          try {
            if (pendingInputFrames == 0 && !eosSent && running) {
              // No timeout; only onFrame or canSwitch wake it.
              stateCondition.await();
            }
          } catch (InterruptedException e) {
            Logger.e(name, e);
            break;
          } finally {
            stateLock.unlock();
          }
        } else {
          try {
            drainOutput();
          } catch (RuntimeException e) {
            Logger.e(name, "drainOutput " + Log.getStackTraceString(e));
            break;
          }
        }
      }
      // Reached on every way out of the loop, so the codec is always released and status 3 set
      // when the thread ends.
      releaseCodec();
      setStatus(3);
      Logger.i(name, "encode thread end");
    }
  }
}
