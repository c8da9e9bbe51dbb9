/*
 * Hands incoming video frames to a GlRecorderInput, which receives an ImageReader surface through
 * the shared record options, then turns each RGBA image from that reader into a YUV byte array and
 * encodes it with a software H.264 encoder on a pooled thread. isRecordParamsValid must run first:
 * it builds the reader, opens the encoder and sets status 0. canStart then sets status 1 and
 * submits EncodeLoop, and canStop or canSwitch tears everything down to status 3. The image
 * listener adds RawFrame items to pendingFrames and notifies frameLock, while EncodeLoop takes
 * them under encoderLock. Output leaves through dispatchFrame: one format frame carrying SPS/PPS,
 * then the encoded frames, then an empty frame on stop.
 */
package com.valdanor.video_record_core.encode;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EncodedFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ConfigParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.config.ColorConverter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadUtils2;
import com.valdanor.pdd_av_foundation.softwarevencoder.Soft264VideoEncoder;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.SmartExecutor;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.video_record_core.base.BaseElement;
import com.valdanor.video_record_core.base.data.ElementData;
import com.valdanor.video_record_core.base.data.IndexedValue;
import com.valdanor.video_record_core.base.data.config.RecordOptions;
import com.valdanor.video_record_core.base.data.config.RecordParams;
import com.valdanor.video_record_core.base.data.frame.MediaFrame;
import com.valdanor.video_record_core.base.data.frame.VideoEncodedFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class SwVideoEncoder extends BaseElement {

    private String sessionKey = "";
    private RecordOptions recordOptions;
    /**
     * Preset read from the configuration key camera.sw_preset, with 3 as the default.
     * isRecordParamsValid copies it into recordOptions.gopSize, so that field carries this value
     * to the encoder and into the format.
     */
    private final int defaultPreset = ConfigParser.parseIntOrDefault(Configuration.getInstance().getConfiguration("camera.sw_preset", "3"), 3);
    private GlRecorderInput frameProcessor;

    private Soft264VideoEncoder encoder;
    private boolean hasBFrame;
    private SmartExecutor executor;
    private EncodeLoop encodeTask;
    private final String logTag = "AVSDK#BaseMediaEncoder";
    /**
     * Tolerance for treating recordOptions.speed as normal speed. For example, 1.0005 counts as
     * 1.0, while 1.01 turns variable rate on.
     */
    final float speedEpsilon = 0.001f;
    /**
     * Frame rate written into the output format when variable rate is on. isRecordParamsValid sets
     * it to frameRate times speed, so 30 fps at speed 0.5 gives 15.
     */
    private int fallbackFps = 15;
    /**
     * Filled by the image listener on the preprocessing handler thread and drained by EncodeLoop
     * on the executor thread, which is why it is a concurrent queue.
     */
    private Queue<RawFrame> pendingFrames = new ConcurrentLinkedQueue<>();
    //处理第一帧
    private AtomicBoolean firstFrameSent = new AtomicBoolean(false);
    /**
     * Volatile because canSwitch clears it from another thread, and EncodeLoop and drainFrames
     * poll it to know when to exit.
     */
    private volatile boolean running = false;
    /**
     * Makes toEncodedFrame send the Flag1/Code403 notice only for the first encoded frame.
     */
    private boolean formatSent = false;
    /**
     * Held around drainFrames and around encoder.close in canSwitch, so the encoder is not closed
     * while a frame is being encoded.
     */
    private ReentrantLock encoderLock = new ReentrantLock();
    /**
     * Monitor that EncodeLoop waits on while the queue is empty; the image listener and canSwitch
     * notify it.
     */
    Object frameLock = new Object();

    private ImageReader imageReader;
    private Surface surface;
    private PddHandler encodeHandler;
    private ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // only accept images while running
                    if(status.get() != 1) {
                        return;
                    }
                    Image image = reader.acquireNextImage();
                    if (image == null) {
                        Logger.i(name, "image is empty");
                        return;
                    }
                    try {
                        Image.Plane[] planes = image.getPlanes();
                        int width = image.getWidth();
                        long timestamp = image.getTimestamp();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Counts the padding bytes at the end of each row beyond the packed
                        // pixels. For example, width 720, pixelStride 4 and rowStride 2944 give
                        // 64. It is passed to the copy together with a packed row length of
                        // width*4 bytes.
                        int rowStripe = rowStride - pixelStride * width;
                        // Sizes come from the even-rounded resolution the reader was created with.
                        // At 1280x720 the RGBA buffer is 3686400 bytes and the YUV buffer is
                        // 1382400 bytes (width*height*3/2).
                        byte[] rgb = new byte[recordOptions.resolution.getHeight() * recordOptions.resolution.getWidth() * 4];
                        byte[] yuvData = new byte[recordOptions.resolution.getHeight() * recordOptions.resolution.getWidth() * 3 / 2];
                        TronApi.copyToByteArray(planes[0].getBuffer(), rgb, recordOptions.resolution.getHeight(), recordOptions.resolution.getWidth() * 4, rowStripe);
                        ColorConverter.convertRgbaToYuv(rgb, yuvData, recordOptions.resolution.getWidth(), recordOptions.resolution.getHeight(), 0);
                        RawFrame buffer = new RawFrame();
                        buffer.data = yuvData;
                        // Stores the Image timestamp unchanged; drainFrames divides it by 1000
                        // before passing it to the encoder.
                        buffer.timestampUs = timestamp;
                        pendingFrames.add(buffer);
                        // Wakes EncodeLoop if it is waiting on an empty queue.
                        synchronized (frameLock) {
                            frameLock.notifyAll();
                        }
                    } catch (IllegalStateException ex) {
                        Logger.e(name, "onImageAvailable " + ex.getMessage());
                        return;
                    } finally {
                        image.close();
                    }
                }
            };

    /**
     * Encodes queued RawFrames while running and is called only from EncodeLoop with encoderLock
     * held. For each frame it allocates an output array of width*height*3/2 bytes and a 12-slot
     * status array, which the encoder fills and fillFrameInfo reads. A negative return only logs
     * and drops that frame.
     */
    private void drainFrames() {
        while (running && !pendingFrames.isEmpty()) {
            RawFrame buffer = pendingFrames.poll();
            if (buffer == null) {
                continue;
            }
            final EncodedFrame outFrame = new EncodedFrame();
            // Carries hasBFrame, which createMediaFormat later writes out as has-b-frame.
            outFrame.setCodecConfig(hasBFrame);
            long[] outStatus = new long[12];
            byte[] data = new byte[recordOptions.resolution.getWidth() * recordOptions.resolution.getHeight() * 3 / 2];
            int byteLength = encoder.encode(buffer.data, buffer.timestampUs / 1000, data, outStatus);
            if (byteLength < 0) {
                Logger.i(name, "byteLength :" + byteLength);
            } else {
                fillFrameInfo(outStatus, data, outFrame);
                //第一次获取 csd数据
                if (outFrame.getSpsBuffer() != null && outFrame.getPpsBuffer() != null) {
                    if (!firstFrameSent.getAndSet(true)) {
                        MediaFormat format = createMediaFormat(outFrame);
                        MediaFrame formatFrame = formatFrame(format);
                        dispatchFrame(formatFrame);
                    }
                }
                // Copies only the encoded bytes into a direct buffer of exact size and rewinds it
                // to position 0. setData must come before createBufferInfo, which takes the sample
                // size from this buffer's capacity.
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(byteLength);
                byteBuffer.put(data, 0, byteLength);
                ((Buffer) byteBuffer).rewind();
                outFrame.setData(byteBuffer);
                MediaFrame videoEncodedFrame = toEncodedFrame(byteBuffer, createBufferInfo(outFrame));

                dispatchFrame(videoEncodedFrame);
            }
        }
    }

    /**
     * Encode worker run on the pooled executor. It drains while the queue has frames and otherwise
     * waits on frameLock. The emptiness and running checks are repeated inside the monitor, so a
     * frame queued or a stop issued after the outer check is not missed. An interrupt ends the
     * loop, and leaving the loop sets status 3.
     */
    private class EncodeLoop implements Runnable {
        @Override
        public void run() {
            Logger.i(name, "encode thread begin");
            // running is set in canStart before this loop is submitted, so a stop that comes
            // first is not undone here.
            while (running) {
                if (!pendingFrames.isEmpty()) {
                    encoderLock.lock();
                    try {
                        drainFrames();
                    } finally {
                        encoderLock.unlock();
                    }
                } else {
                    synchronized (frameLock) {
                        try {
                            if (running && pendingFrames.isEmpty()) {
                                frameLock.wait();
                            }
                        } catch (InterruptedException ex) {
                            Logger.e(name, ex);
                            break;
                        }
                    }
                }
            }
            setStatus(3);
            Logger.i(name, "encode thread end");
        }
    }

    /**
     * Registers itself as a listener of the GL input, so that stage's element data reaches
     * onElementData and is forwarded on.
     */
    public SwVideoEncoder(String sessionKey) {
        this.name = sessionKey + "#SwVideoEncoder";
        this.sessionKey = sessionKey;
        this.frameProcessor = new GlRecorderInput(sessionKey);
        frameProcessor.addListener(this);
    }

    /**
     * hasBFrame is true for any gopSize except 3, 7 and 11; here gopSize holds the configured
     * preset, so preset 3 means no B-frames and preset 5 means B-frames. Returns false when
     * openWithCrf reports failure.
     */
    private boolean openEncoder() {
        hasBFrame = recordOptions.gopSize != 3 && recordOptions.gopSize != 7 && recordOptions.gopSize != 11;
        boolean result = encoder.openWithCrf(2, recordOptions.resolution.getWidth(),
                recordOptions.resolution.getHeight(),
                recordOptions.frameRate, recordOptions.crf,recordOptions.bitrateKbps,
                recordOptions.gopSize);//CRF 模式
        Logger.i(name, "open h264 encoder width: " + recordOptions.resolution.getWidth() + " height: "
                + recordOptions.resolution.getHeight() + " fps :" + recordOptions.frameRate +
                " crf: " + recordOptions.crf + " maxBitrate: "+recordOptions.bitrateKbps+
                " preset: " + recordOptions.gopSize);
        if (!result) {
            Logger.w(name, "open h264 encoder failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the AVC format sent downstream once, from the first frame that has SPS and PPS. These
     * go into csd-0 and csd-1, and the software encoder settings go under custom keys. With
     * variable rate, the frame-rate key is overwritten with fallbackFps.
     */
    private MediaFormat createMediaFormat(EncodedFrame outFrame) {
        MediaFormat format =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, recordOptions.resolution.getWidth(), recordOptions.resolution.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, recordOptions.frameRate);
        format.setInteger("soft-max-bit-rate", recordOptions.bitrateKbps);
        format.setInteger("soft-crf", recordOptions.crf);
        format.setInteger("soft-preset", recordOptions.gopSize);
        format.setInteger("has-b-frame", outFrame.getCodecConfig() ? 1 : 0);
        format.setByteBuffer("csd-0", outFrame.getSpsBuffer());
        format.setByteBuffer("csd-1", outFrame.getPpsBuffer());
        if (variableRate) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fallbackFps);
        }
        return format;
    }

    /**
     * Returns null only for null data. Each call also notifies listeners with the presentation
     * time multiplied by 1000, so 33000 becomes 33000000.
     */
    private MediaFrame toEncodedFrame(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        if (data == null) {
            return null;
        }
        if (!formatSent) {
            formatSent = true;
            ElementData formatElementData = new ElementData(ElementData.StateFlag.Flag1, ElementData.ErrorCode.Code403);
            notifyListeners(formatElementData);
        }
        ElementData statusElementData = new ElementData(ElementData.StateFlag.Flag7, ElementData.ErrorCode.Code1103,
                bufferInfo.presentationTimeUs * 1000);
        notifyListeners(statusElementData);
        return new VideoEncodedFrame(data, bufferInfo);
    }

    private MediaFrame formatFrame(MediaFormat format) {
        return new VideoEncodedFrame(format);
    }

    private MediaFrame emptyEncodedFrame() {
        return new VideoEncodedFrame();
    }

    //动态帧率
    private volatile long baseTimestamp;
    private volatile long ptsNs;
    private volatile long startRealtimeNs;
    private boolean variableRate = false;
    /**
     * Maps source timestamps onto an elapsed-realtime timeline scaled by speed. The first call
     * fixes startRealtimeNs and baseTimestamp, and later calls add offset divided by speed. At
     * speed 2.0, with the first frame at 1000000000 and a later one at 1500000000, the result is
     * startRealtimeNs + 250000000.
     */
    private long adjustTimestamp(long timestampNs) {
        if (variableRate) {
            if (startRealtimeNs == 0) {
                startRealtimeNs = SystemClock.elapsedRealtimeNanos();
                baseTimestamp = timestampNs;
            }
            long offset = timestampNs - baseTimestamp;
            ptsNs = startRealtimeNs + (long) (offset / recordOptions.speed);
        } else {
            ptsNs = timestampNs;
        }
        return ptsNs;
    }

    /**
     * Reads the encoder's status slots: 0 is the timestamp, 1 the key-frame flag, 5 the quality
     * scaled by 1/10000 (8500 gives 0.85) and 10 the decode time. Slots 6 to 9 give the start and
     * length of SPS and PPS inside data. They are copied out only when both lengths are non-zero;
     * for example, start 0 and length 12 take bytes 0 to 11.
     */
    private void fillFrameInfo(long[] status, byte[] data, EncodedFrame outFrame) {
        outFrame.setTimestamp(NullSafeOps.safeLongArrayGet(status, 0));
        outFrame.setKeyFrame(NullSafeOps.safeLongArrayGet(status, 1) == 1);
        if (NullSafeOps.safeLongArrayGet(status, 7) != 0 && NullSafeOps.safeLongArrayGet(status, 9) != 0) {
            int spsStart = (int) NullSafeOps.safeLongArrayGet(status, 6);
            int lengthSps = (int) NullSafeOps.safeLongArrayGet(status, 7);
            int ppsStart = (int) NullSafeOps.safeLongArrayGet(status, 8);
            int lengthPps = (int) NullSafeOps.safeLongArrayGet(status, 9);
            byte[] spsBytes = Arrays.copyOfRange(data, spsStart, lengthSps + spsStart);
            byte[] ppsBytes = Arrays.copyOfRange(data, ppsStart, lengthPps + ppsStart);
            outFrame.setSpsBuffer(ByteBuffer.wrap(spsBytes));
            outFrame.setPpsBuffer(ByteBuffer.wrap(ppsBytes));
        }

        outFrame.setQuality(1.0f * NullSafeOps.safeLongArrayGet(status, 5) / 10000);
        outFrame.setDecodeTime(NullSafeOps.safeLongArrayGet(status, 10));
    }

    /**
     * The frame's data must already be set, since size is its capacity. Key frames get
     * BUFFER_FLAG_KEY_FRAME from Lollipop on and the sync flag before that. Presentation time
     * comes from the decode-time slot, not from the timestamp slot.
     */
    public MediaCodec.BufferInfo createBufferInfo(EncodedFrame outFrame) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        if (outFrame.getKeyFrame()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }
        } else {
            bufferInfo.flags = 0;
        }
        bufferInfo.presentationTimeUs = outFrame.getDecodeTime();
        bufferInfo.offset = 0;
        bufferInfo.size = outFrame.getData().capacity();
        return bufferInfo;
    }

    @Override
    public void onElementData(ElementData data) {
        notifyListeners(data);
    }


    @Override
    public void onFrame(MediaFrame frame) {
        // Drops all input unless status is 1, which canStart sets.
        if(status.get() != 1) {
            return;
        }
        // only video frames are forwarded
        if (frame != null && frame.type == 1) {
            // Rewrites the frame's own timestamp before the GL input sees it.
            if (variableRate) {
                frame.timestamp = adjustTimestamp(frame.timestamp);
            }
            frameProcessor.onFrame(frame);
        }
    }

    /**
     * Rounds both dimensions down to even (721x405 becomes 720x404) and writes the result back
     * into the shared options. Each failure path reports its own error code, and after the reader
     * is built each one releases it; an encoder open failure also sets status 4. Success leaves
     * status 0, with the executor and EncodeLoop ready for canStart.
     */
    @Override
    public boolean isRecordParamsValid(RecordParams params) {
        if (params == null || params.getRecordOptions() == null) {

            ElementData elementData = new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4001);
            notifyListeners(elementData);
            return false;
        }


        recordOptions = params.getRecordOptions();
        int newWidth = (recordOptions.resolution.getWidth() >> 1) << 1;
        int newHeight = (recordOptions.resolution.getHeight() >> 1) << 1;
        recordOptions.resolution = new Size(newWidth,newHeight);

        // Releases any reader and looper from an earlier call before creating new ones.
        releaseImageReader();
        // RGBA_8888 with at most five images outstanding; the listener closes each image it
        // acquires.
        imageReader =
                ImageReader.newInstance(recordOptions.resolution.getWidth(),recordOptions.resolution.getHeight(), PixelFormat.RGBA_8888, 5);
        HandlerThread thread = ThreadUtils2.createHandlerThread(SubThreadBiz.VideoEncodePreprocessor);
        encodeHandler = HandlerBuilder.generate(ThreadBiz.AVSDK, thread.getLooper()).build();
        imageReader.setOnImageAvailableListener(imageListener, encodeHandler.getOriginHandler());
        surface = imageReader.getSurface();
        // Set before frameProcessor.isRecordParamsValid, which receives the same options object.
        recordOptions.surface = surface;
        // Replaces whatever gopSize the caller supplied with the configured preset.
        recordOptions.gopSize = defaultPreset;

        if (!frameProcessor.isRecordParamsValid(params)) {
            releaseImageReader();
            ElementData elementData = new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4003);
            notifyListeners(elementData);
            return false;
        }

        encoder = new Soft264VideoEncoder();
        boolean openResult = openEncoder();
        if (!openResult) {
            setStatus(4);
            releaseImageReader();
            ElementData elementData = new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4011);
            notifyListeners(elementData);
            return false;
        }

        // For example, a speed of 2.0 turns variable rate on and sets fallbackFps to frameRate*2.
        if (Math.abs(recordOptions.speed - 1.0f) >= speedEpsilon) {
            variableRate = true;
            fallbackFps = (int) (recordOptions.frameRate * recordOptions.speed);
        } else {
            variableRate = false;
        }

        executor = ThreadPool.getInstance().getSmartExecutor(SubThreadBiz.BaseMediaEncoder);
        encodeTask = new EncodeLoop();
        setStatus(0);
        return true;
    }

    @Override
    public boolean isIndexedValueValid(IndexedValue value) {
        return true;
    }

    /**
     * Starts only from status 0. Status 1 is set before running and the loop is submitted, so the
     * listener and onFrame start accepting input. If the executor is null, it still returns true
     * but no loop runs.
     */
    @Override
    public boolean canStart() {

        if (status.get() != 0) {
            Logger.e(name, "start fail status:" + NullSafeOps.safeHashMapGet(statusNames, status.get()));
            ElementData elementData = new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4004);
            notifyListeners(elementData);
            return false;
        }

        if (!frameProcessor.canStart()) {
            ElementData elementData = new ElementData(ElementData.StateFlag.Flag3, ElementData.ErrorCode.CodeNeg4005);
            notifyListeners(elementData);
            return false;
        }
        setStatus(1);

        if (executor != null) {
            running = true;
            executor.execute("AVSDK#BaseMediaEncoder", encodeTask);
        }
        return true;
    }

    @Override
    public boolean canStop() {
        return canSwitch(false);
    }

    /**
     * Tears down in order. Status 2 makes onFrame and the listener reject new input. The empty
     * frame follows the last encoded output downstream, and running=false lets the loop exit. The
     * encoder closes under encoderLock after any drain in progress, and the notify wakes a waiting
     * loop. isFirst is not used, and frames still queued are not encoded.
     */
    @Override
    public boolean canSwitch(boolean isFirst) {
        setStatus(2);
        frameProcessor.canStop();
        dispatchFrame(emptyEncodedFrame());
        running = false;

        encoderLock.lock();
        try {
            if (encoder != null) {
                encoder.close();
            }
        } finally {
            encoderLock.unlock();
        }
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        if (surface != null)
            surface.release();
        if (encodeHandler != null) {
            encodeHandler.getLooper().quit();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        setStatus(3);
        ElementData elementData = new ElementData(ElementData.StateFlag.Flag2, ElementData.ErrorCode.Code406);
        notifyListeners(elementData);
        return true;
    }

    /**
     * Quits the preprocessing handler's looper and closes the reader. isRecordParamsValid calls it
     * before rebuilding and on its failure paths.
     */
    private void releaseImageReader() {
        if (encodeHandler != null) {
            encodeHandler.getLooper().quit();
        }
        if (imageReader != null) {
            imageReader.close();
        }
    }

    /**
     * YUV bytes converted from one image, with that image's timestamp, passed from the listener to
     * the encode loop.
     */
    public static class RawFrame {
        byte[] data;
        long timestampUs;
    }

    /**
     * Entry point for items from upstream; the cast assumes every item is a MediaFrame.
     */
    @Override
    public void consume(Object item) {
        onFrame((MediaFrame) item);
    }

    /**
     * Entry point for status data; the cast assumes every item is an ElementData.
     */
    @Override
    public void receiveData(Object data) {
        onElementData((ElementData) data);
    }
}
