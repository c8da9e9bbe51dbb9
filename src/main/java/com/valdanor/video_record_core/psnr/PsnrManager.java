/*
 * Measures encoding quality by comparing source frames read back from GL before encoding with the
 * same frames after they pass through the encoder and PsnrVideoDecoder. start creates a work
 * thread, resets the statistics and launches the decoder asynchronously. captureSrcFrame reads
 * RGBA pixels on the calling GL thread, then flips and converts them to I420 on the work thread
 * into srcFrameQueue, while decodeFrame feeds encoded frames to the decoder and buffers them until
 * it runs. Decoded frames arrive through decodeCallback, are matched to source frames by pts and
 * scored with TronApi.calcPSNR. From the tenth decoded frame on, averages and timings are folded
 * into atomic results that getStatistics reports, and the run is marked invalid so work stops.
 * setEncodeSize must precede start because the decoder and every buffer size use its width and
 * height.
 */
package com.valdanor.video_record_core.psnr;

import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.GlUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.base.ColorConverter;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PSNR 统计：对比编码前读取的源帧与解码后的帧
 * 质量类： PSNR 亮度 色度等 数值
 * {@link #getStatistics}
 */

public class PsnrManager {
    /**
     * Encode dimensions set by setEncodeSize; they size the decoder, the readback buffer and the
     * expected decoded I420 length of width*height*3/2.
     */
    private int width;
    private int height;
    private int outputType;

    /**
     * Includes the identity hash so log lines from separate instances can be told apart.
     */
    private final String tag = "PsnrManager#" + SafeCalls.identityHashCode(this);
    // psnr_key_frame_idx
    private final int keyFrameIdx = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.psnr_cal_key_frame_idx", "1"), 1);
    // psnr_pre_cache_cnt
    private final int preCacheCount = ConfigParser.parseInt(Configuration.getInstance().getConfiguration("camera.psnr_pre_cache_cnt", "3"), 3);

    /**
     * Created once by start and released by stop; its looper backs workHandler, on which pixel
     * conversion and PSNR matching run one task at a time.
     */
    private HandlerThread decodeThread;
    private PddHandler workHandler;

    /*
     * 源帧
     */
    private final Queue<FrameData> srcFrameQueue = new ConcurrentLinkedQueue<>();
    /**
     * Counts of source frames captured and decoded frames received since start; both reach ten at
     * most before capture stops or averaging runs.
     */
    private int srcFrameCount = 0;
    private int dstFrameCount = 0;

    // 解码器启动前缓存的编码帧
    private final Queue<FrameData> pendingFrameQueue = new ConcurrentLinkedQueue<>();

    /*
     * 性能数据 耗时队列
     */
    private final Queue<Long> readPixelCostQueue = new ConcurrentLinkedQueue<>();
    /**
     * Per-frame timings in milliseconds; computeAverages drains each queue to produce its average.
     */
    private final Queue<Long> rgbToI420CostQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Long> calcPsnrCostQueue = new ConcurrentLinkedQueue<>();

    /**
     * Per-frame Y, U and V values kept at matching indices; guarded by dataLock because
     * addDstFrame appends on the work thread while start clears them.
     */
    private final ArrayList<Double> yPsnrList = new ArrayList<>();
    private final ArrayList<Double> uPsnrList = new ArrayList<>();
    private final ArrayList<Double> vPsnrList = new ArrayList<>();

    /*
     *原子 结果 指标
     */
    private final AtomicInteger weightedPsnr = new AtomicInteger(0);
    private final AtomicLong avgReadPixelCost = new AtomicLong(0);
    private final AtomicLong avgRgbToI420Cost = new AtomicLong(0);
    private final AtomicLong avgCalcPsnrCost = new AtomicLong(0);
    private final AtomicLong totalCost = new AtomicLong(0);
    /**
     * Set false when the spread of per-frame weighted PSNR exceeds 10; start does not reset it.
     */
    private final AtomicBoolean psnrCorrect = new AtomicBoolean(true);

    /**
     * running is true only between a successful decoder start and stop; invalid ends a run once
     * averages are computed, the decoder fails to start, or a decoded size mismatches.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean invalid = new AtomicBoolean(false);
    /**
     * Set once ten source frames were captured, which stops further readback until the next start.
     */
    private final AtomicBoolean hasEnoughFrames = new AtomicBoolean(false);

    private final ReentrantLock dataLock = new ReentrantLock();
    /**
     * Fair lock that serializes creation and teardown of the work thread between start and stop.
     */
    private final ReentrantLock threadLock = new ReentrantLock(true);

    /*
     *解码 编码后 获取到视频数据
     */
    private final PsnrVideoDecoder psnrVideoDecoder = new PsnrVideoDecoder(tag);

    /**
     * Frames per key-frame interval, combined with keyFrameIdx and preCacheCount to decide when
     * source capture begins.
     */
    private int gopSize = 30;
    /**
     * obtainCount counts obtainSrcFrame calls and keyFrameCount counts type 2 frames seen by
     * decodeFrame; start resets neither.
     */
    private int obtainCount = 0;
    private int keyFrameCount = 0;

    /**
     * Set by start; getStatistics reports 264 for video/avc and 265 for any other value.
     */
    private String mimeType = "video/avc";

    private PsnrDecodeCallback decodeCallback = new PsnrDecodeCallback() {
        @Override
        public void onDecodeData(final ByteBuffer buffer, final long pts, long dataSize) {
            Logger.d(tag, "onDecodeData pts:" + pts);
            // Drops a frame only when the run is both stopped and invalid; addDstFrame repeats the
            // running check on the work thread.
            if (!running.get() && !isAvailable()) {
                Logger.w(tag, "onDecodeData fail isRunning:" + running.get());
                return;
            }

            // A decoded I420 frame must be width*height*3/2 bytes, e.g. 1,382,400 for 720x1280;
            // any other size marks the run invalid because the byte-wise comparison needs equal
            // layouts.
            if (dataSize != width * height * 3 / 2) {
                Logger.w(tag, "size not match:");
                invalid.set(true);
                return;
            }
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // FrameData copies from position to limit, so rewinding makes it copy the
                    // whole decoded frame into its own storage.
                    buffer.rewind();
                    FrameData frame = new FrameData(buffer, pts, width, height, 0);
                    addDstFrame(frame);
                }
            });
        }
    };

    public PsnrManager() {
        Logger.i(tag, "new PsnrManager");
        // Wires decoded output into decodeCallback before any start can launch the decoder.
        psnrVideoDecoder.setPsnrDecodeCallback(decodeCallback);
    }

    /*
     * 过多的先溢出
     */
    private void enqueueSrcFrame(FrameData frame) {
        // Keeps at most ten waiting source frames, dropping the oldest when an eleventh arrives.
        srcFrameQueue.add(frame);
        if (srcFrameQueue.size() > 10) {
            Logger.w(tag, "addSrcFrame get max need poll");
            srcFrameQueue.poll();
        }
    }

    // add dst frame
    private void addDstFrame(FrameData dstFrame) {
        // Runs on the work thread; decoded frames arriving after stop are ignored.
        if (!running.get()) {
            Logger.w(tag, "addDstFrame fail not in running");
            return;
        }

        // Once the run is invalid, leftover source frames are discarded so they hold no memory.
        if (!isAvailable()) {
            srcFrameQueue.clear();
            return;
        }
        dstFrameCount++;
        // Source frames are assumed to be queued in pts order. One older than the decoded frame
        // has no counterpart and is dropped, a newer one is kept for a later decoded frame, and an
        // equal pts is scored and removed.
        while (!srcFrameQueue.isEmpty()) {
            FrameData srcFrame = srcFrameQueue.peek();
            if (srcFrame == null) {
                srcFrameQueue.poll();
                continue;
            }
            if (srcFrame.pts == dstFrame.pts) {
                double[] psnr = new double[3];
                srcFrame.data.rewind();
                // Both frames are copied into arrays sized by their buffer limits, the form
                // calcPSNR takes.
                byte[] bytes = new byte[srcFrame.data.limit()];
                srcFrame.data.get(bytes);
                dstFrame.data.rewind();

                byte[] dstBytes = new byte[dstFrame.data.limit()];
                dstFrame.data.get(dstBytes);

                long start = SystemClock.elapsedRealtime();
                // Only a zero return counts as success; the native call's duration and the three
                // plane values are then recorded under dataLock.
                if (TronApi.calcPSNR(width, height, bytes, dstBytes, psnr) == 0) {
                    long cost = SystemClock.elapsedRealtime() - start;
                    dataLock.lock();
                    calcPsnrCostQueue.add(cost);
                    yPsnrList.add(SafeCalls.getDouble(psnr, 0));
                    uPsnrList.add(SafeCalls.getDouble(psnr, 1));
                    vPsnrList.add(SafeCalls.getDouble(psnr, 2));
                    Logger.i(tag, "calcAvgPsnr y:%f u:%f v:%f %d", SafeCalls.getDouble(psnr, 0), SafeCalls.getDouble(psnr, 1), SafeCalls.getDouble(psnr, 2), SafeCalls.size(yPsnrList));
                    dataLock.unlock();
                } else {
                    Logger.i(tag, "calcAvgPsnr fail");
                }
                srcFrameQueue.poll();
                break;
            } else if (srcFrame.pts >= dstFrame.pts) {
                Logger.i(tag, "calcAvgPsnr break srcPts:" + srcFrame.pts + " dstPts:" + dstFrame.pts);
                break;
            } else {
                Logger.i(tag, "calcAvgPsnr remove srcPts:" + srcFrame.pts + " dstPts:" + dstFrame.pts);
                srcFrameQueue.poll();
            }
        }
        // From the tenth decoded frame on, averages are computed. computeAverages marks the run
        // invalid on every path, so later calls stop at the availability check and the result is
        // produced once per start.
        if (dstFrameCount >= 10) {
            dataLock.lock();
            computeAverages();
            dataLock.unlock();
        }
    }

    // avg psnr
    // psnr 结果计算
    private void computeAverages() {
        // With no matched frame pair there is no result; the run ends and the earlier statistics
        // stay in place.
        if (yPsnrList.isEmpty() || uPsnrList.isEmpty() || vPsnrList.isEmpty()) {
            invalid.set(true);
            return;
        }
        double[] avgPsnr = {0.0, 0.0, 0.0};
        int[] psnr = {0, 0, 0};
        int count = SafeCalls.size(yPsnrList);
        int weightedCount = 0;
        double maxYPsnr = -1;
        double minYPsnr = -1;
        for (int i = 0; i < count; i++) {
            avgPsnr[0] += UnboxGuard.unboxDouble(SafeCalls.get(yPsnrList, i));
            avgPsnr[1] += UnboxGuard.unboxDouble(SafeCalls.get(uPsnrList, i));
            avgPsnr[2] += UnboxGuard.unboxDouble(SafeCalls.get(vPsnrList, i));

            // Per-frame weighted value with luma weighted 6 and each chroma plane 1, over 8; e.g.
            // y 40, u 44, v 44 give (240+44+44)/8 = 41. Its max and min across frames feed the
            // spread check, and -1 means not yet set.
            double tempPsnr = (UnboxGuard.unboxDouble(SafeCalls.get(yPsnrList, i)) * 6 + UnboxGuard.unboxDouble(SafeCalls.get(uPsnrList, i)) + UnboxGuard.unboxDouble(SafeCalls.get(vPsnrList, i))) / 8;
            if (tempPsnr > maxYPsnr || maxYPsnr < 0) {
                maxYPsnr = tempPsnr;
            }

            if (tempPsnr < minYPsnr || minYPsnr < 0) {
                minYPsnr = tempPsnr;
            }
            weightedCount++;
        }
        if (weightedCount > 0) {
            avgPsnr[0] /= weightedCount;
            avgPsnr[1] /= weightedCount;
            avgPsnr[2] /= weightedCount;
            for (int i = 0; i < 3; i++) {
                // Caps each plane average at 99.9.
                if (SafeCalls.getDouble(avgPsnr, i) > 99.9f) {
                    avgPsnr[i] = 99.9f;
                }
            }

        }
        // Rounds each average to tenths as an integer, e.g. 40.26 becomes (int)(40.31*10) = 403.
        psnr[0] = (int) ((SafeCalls.getDouble(avgPsnr, 0) + 0.05) * 10);
        psnr[1] = (int) ((SafeCalls.getDouble(avgPsnr, 1) + 0.05) * 10);
        psnr[2] = (int) ((SafeCalls.getDouble(avgPsnr, 2) + 0.05) * 10);
        // readPixel 等操作的平均耗时
        int readPixelCount = readPixelCostQueue.size();
        // Each cost queue is counted, then drained while summing, so the next run's average starts
        // from an empty queue.
        long costSum = 0;
        while (!readPixelCostQueue.isEmpty()) {
            costSum += UnboxGuard.unboxLong(readPixelCostQueue.poll());
        }
        avgReadPixelCost.set(costSum / readPixelCount);
        int i420Count = rgbToI420CostQueue.size();
        costSum = 0;
        while (!rgbToI420CostQueue.isEmpty()) {
            costSum += UnboxGuard.unboxLong(rgbToI420CostQueue.poll());
        }
        avgRgbToI420Cost.set(costSum / i420Count);
        int psnrCount = calcPsnrCostQueue.size();
        costSum = 0;
        while (!calcPsnrCostQueue.isEmpty()) {
            costSum += UnboxGuard.unboxLong(calcPsnrCostQueue.poll());
        }
        avgCalcPsnrCost.set(costSum / psnrCount);
        totalCost.set(avgReadPixelCost.get() + avgRgbToI420Cost.get() + avgCalcPsnrCost.get());
        // Weights the tenth-precision integers 6:1:1, then integer division by 10 drops the
        // tenths: 403, 440 and 440 give 3298/8 = 412, then 41.
        weightedPsnr.set(((SafeCalls.getInt(psnr, 0) * 6 + SafeCalls.getInt(psnr, 1) + SafeCalls.getInt(psnr, 2)) / 8) / 10);
        double psnrDiff = maxYPsnr - minYPsnr;
        // A spread of more than 10 between the best and worst frame flags the result as not
        // correct.
        if (psnrDiff > 10) {
            psnrCorrect.set(false);
        }
        // Clears the samples and ends the run; the results stay in the atomics for getStatistics.
        yPsnrList.clear();
        uPsnrList.clear();
        vPsnrList.clear();
        invalid.set(true);

        Logger.i(tag, "weightedPsnrAvgResult:" + weightedPsnr.get());
        Logger.i(tag, "avgReadPixelCost:" + avgReadPixelCost.get() + " avgRgbToI420Cost:" + avgRgbToI420Cost.get() + " avgCalcPsnrCost:" + avgCalcPsnrCost.get() + " psnrDiff:" + psnrDiff);
    }

    // 读取当前帧像素 (RGBA)
    private ByteBuffer readPixels(Size size) {
        // Needs a thread with the GL context current. It reads the bound framebuffer from the
        // origin as RGBA at 4 bytes a pixel, so 720x1280 needs 3,686,400 bytes.
        long start = SystemClock.elapsedRealtime();
        if (size != null) {
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(size.getWidth() * size.getHeight() * 4);
            pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, size.getWidth(), size.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            GlUtil.checkGlError("glReadPixels");
            pixelBuffer.rewind();
            long cost = SystemClock.elapsedRealtime() - start;
            if (cost > 30) {
                Logger.i(tag, "getCurrentFrame cost:" + cost);
            }
            // Reads slower than 30 ms are also logged.
            readPixelCostQueue.add(cost);
            return pixelBuffer;
        }
        return null;

    }

    // 在工作线程计算
    private boolean runOnWorkThread(Runnable runnable) {
        // Reads the field once, so a concurrent stop that nulls it cannot slip between the check
        // and the post. A missing handler or dead looper drops the task and returns false.
        PddHandler handler = workHandler;
        if (handler != null && handler.getLooper().getThread().isAlive()) {
            handler.post("PsnrManager#runOnWorkThread", runnable);
            return true;
        } else {
            String m = tag + "#runOnWorkThread";
            Logger.e(tag, m + " fail");
            return false;
        }
    }

    public void start(String mimeType) {
        Logger.i(tag, "start mimeType:" + mimeType);
        this.mimeType = mimeType;
        // Creates the work thread only if none exists, so repeated starts reuse it.
        threadLock.lock();
        if (decodeThread == null) {
            decodeThread = ThreadUtils2.createHandlerThread(SubThreadBiz.GiftMediaCodecADecode);
            workHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, decodeThread.getLooper()).build();
        }
        threadLock.unlock();

        dataLock.lock();
        yPsnrList.clear();
        uPsnrList.clear();
        vPsnrList.clear();
        readPixelCostQueue.clear();
        rgbToI420CostQueue.clear();
        calcPsnrCostQueue.clear();
        srcFrameCount = 0;
        dstFrameCount = 0;
        hasEnoughFrames.set(false);
        dataLock.unlock();

        // The decoder starts off the caller's thread. Until it succeeds, running stays false and
        // decodeFrame buffers frames in pendingFrameQueue; on failure those frames are discarded
        // and the run is invalid.
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "PsnrManager#Start", new Runnable() {
            @Override
            public void run() {
                if (psnrVideoDecoder.start(width, height, mimeType)) {
                    running.set(true);
                    invalid.set(false);
                } else {
                    Logger.e(tag, "psnrVideoDecoder start fail ");
                    running.set(false);
                    invalid.set(true);
                    pendingFrameQueue.clear();
                }
            }
        });
    }

    public void stop() {
        Logger.i(tag, "stop");
        // Cleared first so decodeCallback and addDstFrame reject frames from here on.
        running.set(false);
        ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "PsnrManager#Stop", new Runnable() {
            @Override
            public void run() {
                psnrVideoDecoder.stop();
            }
        });

        threadLock.lock();
        // Removes queued work and quits the looper, which ends the thread. Nulling workHandler
        // makes runOnWorkThread fail until the next start creates a new thread.
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler.getLooper().quit();
            workHandler = null;
        }
        if (decodeThread != null) {
            decodeThread = null;
        }

        threadLock.unlock();
    }

    // 是否可用是否还在计算
    public boolean isAvailable() {
        return !invalid.get();
    }

    // 编码后的帧送入解码器，解码器未启动时先缓存
    public void decodeFrame(FrameData frame) {
        // Type 1 frames always pass; others pass only after more than keyFrameIdx type 2 frames
        // were seen. With keyFrameIdx 1, non-type-1 frames are skipped until the second type 2
        // frame opens the gate.
        if (frame.type == 2) {
            keyFrameCount++;
        }
        if (frame.type == 1 || keyFrameCount > keyFrameIdx) {
            // Before the decoder runs, frames are queued only while the run is still valid.
            if (!running.get()) {
                if (isAvailable()) {
                    pendingFrameQueue.add(frame);
                }
                return;
            }
            if (isAvailable()) {
                // Flushes queued frames first so the decoder receives them in arrival order ahead
                // of the current frame.
                while (!pendingFrameQueue.isEmpty()) {
                    FrameData pendingFrame = pendingFrameQueue.poll();
                    Logger.d(tag, "decodeEncodedFrame pts 2:" + pendingFrame.pts + " type:" + pendingFrame.type);
                    psnrVideoDecoder.decode(pendingFrame);
                }
                Logger.d(tag, "decodeEncodedFrame pts:" + frame.pts + " type:" + frame.type);
                psnrVideoDecoder.decode(frame);
            }
        }
    }

    // 跳过配置的关键帧之前的帧，提前 preCacheCount 帧开始读取源帧
    public void obtainSrcFrame(int type, final long pts) {
        // Post-increment check: with gopSize 30, keyFrameIdx 1 and preCacheCount 3, the first 27
        // calls return and capture starts on the 28th.
        if (obtainCount++ < gopSize * keyFrameIdx - preCacheCount) {
            return;
        }
        Logger.d(tag, "obtainSrcFrame pts:" + pts + "width:" + width + "height:" + height);
        captureSrcFrame(pts);
    }

    public void captureSrcFrame(final long pts) {
        // Capture stops after ten source frames or once the run is invalid.
        if (hasEnoughFrames.get()) {
            return;
        }
        if (!isAvailable()) {
            return;
        }
        // Local copies captured by the runnable fix the copy and flip sizes to the dimensions read
        // at capture time.
        int height = this.height;
        int width = this.width;
        if (srcFrameCount >= 10) {
            hasEnoughFrames.set(true);
            Logger.i(tag, "addSrcFrame fail has enough frame");
            return;
        }
        srcFrameCount++;

        // Readback happens on the caller's thread, which holds the GL context; the flip and colour
        // conversion are deferred to the work thread.
        ByteBuffer pixels = readPixels(new Size(width, height));

        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                byte[] srcData = new byte[width * height * 4];
                pixels.get(srcData);
                // 上下翻转：glReadPixels 的行序自底向上
                byte[] flipBuff = new byte[width * height * 4];
                // Row i of the readback becomes row height-1-i, turning GL's bottom-up rows into
                // top-down order.
                for (int i = 0; i < height; i++) {
                    System.arraycopy(srcData, i * width * 4, flipBuff, (height - i - 1) * width * 4, width * 4);
                }

                // I420 size: a full Y plane plus quarter-size U and V planes, width*height*3/2
                // bytes.
                byte[] rgbBuff = new byte[width * height * 3 / 2];
                ColorConverter.convert(flipBuff, rgbBuff, width, height, 0);
                long cost = SystemClock.elapsedRealtime() - start;
                rgbToI420CostQueue.add(cost);
                // The converted frame joins srcFrameQueue under the encoder pts, for matching in
                // addDstFrame.
                FrameData frame = new FrameData(rgbBuff, pts, PsnrManager.this.width, PsnrManager.this.height, 0);
                enqueueSrcFrame(frame);
            }
        });

    }

    /**
     * Call before start; these values also set the expected decoded size and the point where
     * capture begins.
     */
    public void setEncodeSize(int width, int height, int gopSize) {
        Logger.i(tag, "setEncodeSize width:" + width + " height:" + height + " gopSize:" + gopSize);
        this.width = width;
        this.height = height;
        this.gopSize = gopSize;
    }

    public void setOutputType(int outputType) {
        this.outputType = outputType;
    }

    /**
     * 质量类： PSNR 亮度 色度等 数值
     *
     * @return 统计指标
     */
    public HashMap<String, Float> getStatistics() {
        // The PSNR and cost entries are 0 until computeAverages has run; psnr_max_calc_num mirrors
        // the ten-frame cap.
        HashMap<String, Float> map = new HashMap<>();
        SafeCalls.put(map, "psnr_max_calc_num", 10.0f);
        SafeCalls.put(map, "psnr_weight_result", (float) weightedPsnr.get());
        SafeCalls.put(map, "psnr_readPixel_cost", (float) avgReadPixelCost.get());
        SafeCalls.put(map, "psnr_rgb2I420_cost", (float) avgRgbToI420Cost.get());
        SafeCalls.put(map, "psnr_calcSse_cost", (float) avgCalcPsnrCost.get());
        SafeCalls.put(map, "psnr_total_cost", (float) totalCost.get());
        // Compares by value; true only when the field holds "video/avc".
        SafeCalls.put(map, "psnr_codec_type", "video/avc".equals(mimeType) ? 264.0f : 265.0f);
        SafeCalls.put(map, "open_psnr", 1.0f);
        SafeCalls.put(map, "psnr_correct", psnrCorrect.get() ? 1.0f : 0.0f);
        Logger.i(tag, "getPsnrStatis:" + map.toString());
        return map;
    }
}
