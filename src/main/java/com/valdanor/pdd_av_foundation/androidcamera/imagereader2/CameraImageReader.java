/*
 * Receives camera images from an ImageReader, turns each into a VideoFrame and hands it to the
 * current FrameListener, while collecting timing statistics. JPEG images are copied into a direct
 * buffer. Other formats go through FastImageReader and become either a pooled buffer tagged with
 * its pool index (passthrough) or a byte array, optionally cropped to fit the display. Image
 * timestamps are mapped onto the elapsedRealtime clock by an offset learned from the first 30
 * frames. collectStats reports the values gathered since its last call and resets them, and
 * setFrameListener, clearFrameListener and close throw unless called on the handler's looper
 * thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.imagereader2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.androidcamera.analyzer.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.imagereader.FastImageReader;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CameraImageReader {

    private final String tag = "CameraImageReader_" + NullSafeOps.safeObjectHashCode(this);
    private final PddHandler handler;
    private final ImageReader imageReader;
    private final int width;
    private final int height;
    private final int rotation;
    private final int format;
    private final boolean passthrough;

    private FastImageReader converter;
    private FrameListener frameListener;

    // 渲染画面适配真实屏幕

    private int displayWidth, displayHeight;
    private boolean enablePicFitScreen = false;

    /**
     * Zero means unset; updateStats fills the first and last values on the first converted frame,
     * timestamps and elapsed times in nanoseconds, while the max gaps and times are in
     * milliseconds.
     */
    private long firstTimestamp;
    private long firstElapsed;
    private long lastTimestamp;
    private long lastElapsed;
    private long maxImageGap;
    private long maxCallbackGap;
    private long maxProcessTime;
    private RunningErrorAnalyzer errorCallback;
    private Context context;
    private boolean skipFrameDetect = false;

    public CameraImageReader(Context context, int width, int height, int rotation, int format, PddHandler handler,
                             boolean passthrough, boolean enableFitScreen, RunningErrorAnalyzer callback, boolean skipFrameDetect) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
        this.handler = handler;
        this.passthrough = passthrough;

        // The reader holds at most two images at once, so each acquired image must be closed
        // before more can be acquired.
        imageReader = ImageReader.newInstance(width, height, format, 2);
      Logger.i("CameraImageReader", "CameraImageReader: width=%d, height=%d, format=%d", width, height, format);
        imageReader.setOnImageAvailableListener(imageListener, handler.getOriginHandler());

        converter = new FastImageReader(this.passthrough);

        displayWidth = CameraUtils.getDisplayWidth(this.context);
        displayHeight = CameraUtils.getDisplayHeight(this.context);
        this.enablePicFitScreen = enableFitScreen;
        this.errorCallback = callback;
        this.skipFrameDetect = skipFrameDetect;
        Logger.i(tag, "enablePicFitScreen: " + this.enablePicFitScreen + " displayWidth: " + displayWidth +
                " displayHeight: " + displayHeight);
    }

    private long totalEstimateDiff;
    private long frameCount;

    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images, so frames arriving faster than they
            // are handled are skipped; null means none is ready.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }

            if (frameListener != null) {
                VideoFrame videoFrame;
                if (reader.getImageFormat() == ImageFormat.JPEG) {
                    // The plane buffer belongs to the Image, which is closed at the end of this
                    // callback, so the JPEG bytes are copied into a buffer the frame owns.
                    ByteBuffer jpgData = image.getPlanes()[0].getBuffer();
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(jpgData.remaining());
                    byteBuffer.put(jpgData);
                    byteBuffer.rewind();
                    // JPEG frames take the current elapsedRealtime in nanoseconds as their
                    // timestamp and skip the stats and timestamp correction.
                    videoFrame = new VideoFrame(4, byteBuffer, image.getWidth(),
                            image.getHeight(), rotation, SystemClock
                            .elapsedRealtime() * 1000000L);
                } else {
                    try {
                        converter.update(image, skipFrameDetect);
                    } catch (Throwable e) {
                        Logger.e(tag, "read fail:" + Log.getStackTraceString(e));
                        image.close();
                        if (errorCallback != null) {
                            errorCallback.onOom();
                        }
                        return;
                    }

                    updateStats(image);

                    long nowNs = SystemClock.elapsedRealtime() * 1000000;
                    long timestampNanos = correctTimestamp(image.getTimestamp());

                    // Summed so collectStats can report the mean gap between corrected timestamps
                    // and the moment each frame was handled.
                    totalEstimateDiff += timestampNanos - nowNs;
                    ++frameCount;

                    long start = System.currentTimeMillis();
                    if (passthrough) {
                        videoFrame = new VideoFrame(1, converter.getBuffer(),
                                converter.getWidth(), converter.getHeight(), rotation, timestampNanos);
                        videoFrame.setHash(converter.getPoolIndex());
                    } else {
                        // Cropping needs the option on and both display sizes positive; otherwise
                        // the full converted image is used.
                        if (enablePicFitScreen && displayWidth > 0 && displayHeight > 0) {
                            CameraUtils.CropRect cropRect = CameraUtils.computeCropRect(rotation, converter.getWidth(),
                                    converter.getHeight(), displayWidth, displayHeight);
                            byte[] croppedBuffer = CameraUtils.cropNv21(converter.getBytes(), converter.getWidth(),
                                    converter.getHeight(), cropRect.left, cropRect.top, cropRect.width, cropRect.height);

                            videoFrame = new VideoFrame(1, croppedBuffer, cropRect.width, cropRect.height, rotation,
                                    timestampNanos);
                        } else {
                            videoFrame = new VideoFrame(1, converter.getBytes(),
                                    converter.getWidth(), converter.getHeight(), rotation, timestampNanos);
                        }
                    }
                    // Only frame construction and cropping are timed here, not the conversion
                    // above.
                    maxProcessTime = Math.max(maxProcessTime, System.currentTimeMillis() - start);
                }
                frameListener.onFrame(videoFrame);
            }
            image.close();
        }
    };

    private static int frameTimeWindow = 30;
    private LinkedList<Long> timestampDiffs = new LinkedList<Long>();
    private long averageDiff = 0;
    private boolean averageReady = false;
    private long lastCorrectedTime = 0;

    /**
     * Until the offset is ready, this returns the current elapsedRealtime in ns and records now
     * minus image time. At the 30th sample the list is sorted and entries 6 to 21, from
     * (int)(30*0.25-1) to (int)(30*0.75-1), are averaged, dropping the extremes. After that it
     * returns image time plus the offset, e.g. 100,000,000 + 5,000,000 = 105,000,000, but falls
     * back to the current time when that sum would not exceed the previous result.
     */
    private long correctTimestamp(long imageTimestamp) {
        long estimate = SystemClock.elapsedRealtime() * 1000000;
        if (averageReady) {
            if (imageTimestamp + averageDiff > lastCorrectedTime) {
                estimate = imageTimestamp + averageDiff;
            }
        } else {
            timestampDiffs.add(estimate - imageTimestamp);
            if (NullSafeOps.safeLinkedListSize(timestampDiffs) >= frameTimeWindow) {
                Collections.sort(timestampDiffs);
                int start = Math.max((int) (frameTimeWindow * 0.25 - 1), 0);
                int end = Math.max((int) (frameTimeWindow * 0.75 - 1), 0);
                long sum = 0;
                for (int i = start; i <= end; ++i) {
                    sum += UnboxGuard.unboxLong(NullSafeOps.safeLinkedListGet(timestampDiffs, i));
                }
                averageDiff = sum / (end - start + 1);
                // Once set, averageReady stays true, so the offset is learned only once per
                // instance.
                averageReady = true;
            }
        }
        lastCorrectedTime = estimate;
        return estimate;
    }

    private void updateStats(Image image) {
        if (firstElapsed == 0L) {
            firstElapsed = SystemClock.elapsedRealtime() * 1000000;
            lastElapsed = firstElapsed;
        }

        if (firstTimestamp == 0L) {
            firstTimestamp = image.getTimestamp();
            lastTimestamp = firstTimestamp;
        }

        // Milliseconds between this callback and the previous one on the elapsedRealtime clock.
        maxImageGap = Math.max(maxImageGap, SystemClock.elapsedRealtime() - lastElapsed / 1000000);
        lastElapsed = SystemClock.elapsedRealtime() * 1000000;
        // Gap between consecutive image timestamps in ms; on the first frame lastTimestamp was
        // just set, giving 0.
        long gap = (image.getTimestamp() - lastTimestamp) / 1000000;
        maxCallbackGap = Math.max(maxCallbackGap, gap);
        lastTimestamp = image.getTimestamp();
    }

    private void checkThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }


    public void setFrameListener(FrameListener listener) {
        checkThread();

        frameListener = listener;
    }

    public void clearFrameListener() {
        checkThread();

        frameListener = null;
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }


    public void close() {
        checkThread();

        imageReader.close();
    }

    public Map<String, Float> collectStats() {
        HashMap<String, Float> stats = new HashMap<String, Float>();
        // Drift between the image clock and elapsedRealtime since the first frame, in ms: if image
        // time led elapsed time by 2,000,000 ns at first and by 5,000,000 ns now, the value is
        // 3.0.
        NullSafeOps.safeMapPut(stats, "img_pts_diff", (lastTimestamp - lastElapsed - (firstTimestamp - firstElapsed)) / 1000000f);
        if (frameCount > 0) {
            // Integer division happens before the cast, so the mean is truncated to whole ms; the
            // frameCount check avoids dividing by zero.
            NullSafeOps.safeMapPut(stats, "estimate_pts_diff", (float) (totalEstimateDiff / frameCount / 1000000L));
        }
        NullSafeOps.safeMapPut(stats, "max_img_gap", (float) maxImageGap);
        NullSafeOps.safeMapPut(stats, "max_callback_gap", (float) maxCallbackGap);
        NullSafeOps.safeMapPut(stats, "max_process_time", (float) maxProcessTime);
        // Only per-window values reset; first and last values stay, so img_pts_diff keeps
        // measuring from the first frame.
        totalEstimateDiff = 0L;
        frameCount = 0;

        maxImageGap = 0;
        maxCallbackGap = 0;
        maxProcessTime = 0;
        return stats;
    }
}
