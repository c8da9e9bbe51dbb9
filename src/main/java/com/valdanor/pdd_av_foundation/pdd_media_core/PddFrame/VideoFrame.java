/*
 * Describes one video frame. Depending on the constructor, its pixels come as a texture id, a
 * ByteBuffer or a byte array, together with size, stride, timestamp and optional face-detection
 * results. A frame built from a ByteBufferPool.BufferEntry stores that entry's key as its hash,
 * which is the handle that ByteBufferPool.releaseBuffer takes. Stages record named times with
 * putMark, and getCostMap turns start and stop pairs into per-stage durations. Only the mark
 * methods and getCostMap are synchronized; all other fields are set and read without locking.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFrame extends BaseFrame {

    private int format;
    private boolean mirrored;

    private int width;
    private int height;

    private int stride;
    private int index;

    private ByteBuffer buffer;
    private byte[] bytes;

    /**
     * Stays -1 for frames built from a buffer or byte array unless setTextureId is called.
     */
    private int textureId = -1;

    /**
     * Protected, which also gives package access, so FrameDropBuffer reads it directly when
     * computing gaps.
     */
    protected long timestampNanos;

    /**
     * Holds the Runnable passed to the constructors, or null for frames built without one.
     */
    private final Runnable releaseCallback;

    private int renderCount = 0;

    /**
     * Key of the pool entry the buffer came from; null for other frames unless setHash is called.
     */
    private Integer hash = null;
    /**
     * These lists start empty, and the setters replace the reference, so a null passed in is
     * returned as null.
     */
    private List<RectF> faceRects = new ArrayList<>();
    private List<Float> faceConfidences = new ArrayList<>();

    private List<Float> faceAngles = new ArrayList<>();

    private String tag;

    private boolean renderEnabled = true;

    private boolean faceDetected;

    private float[] transformMatrix;

    /**
     * -1 means no brightness has been set.
     */
    private float brightness = -1.0f;

    /**
     * Named times that getCostMap reads. If setMarks passes null, putMark does nothing and every
     * lookup falls back to its default.
     */
    private Map<String, Long> marks = new HashMap<>();

    private VideoFrame sourceFrame;

    private DetectOutput detectOutput;


    /**
     * A texture frame with no callback; buffer and bytes stay null.
     */
    public VideoFrame(int format, int textureId, boolean mirrored, int width, int height, int stride, long timestampNanos, float[] transformMatrix) {
        this(format, textureId, mirrored, width, height, stride, timestampNanos, transformMatrix, null);
    }

    public VideoFrame(int format, int textureId, boolean mirrored, int width, int height, int stride, long timestampNanos, float[] transformMatrix, Runnable call) {
        this.frameType = 0;
        this.format = format;
        this.textureId = textureId;
        this.mirrored = mirrored;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestampNanos = timestampNanos;
        this.transformMatrix = transformMatrix;
        this.releaseCallback = call;
    }

    /**
     * Wraps the entry's buffer and keeps its key, so getHash returns the handle for releaseBuffer.
     */
    public VideoFrame(int format, ByteBufferPool.BufferEntry bufferEntry, int width, int height, int stride, long timestampNanos) {
        this(format, bufferEntry.buffer, width, height, stride, timestampNanos, null);
        this.hash = bufferEntry.key;
    }


    public VideoFrame(int format, ByteBuffer buffer, int width, int height, int stride, long timestampNanos) {
        this(format, buffer, width, height, stride, timestampNanos, null);
    }

    public VideoFrame(int format, ByteBuffer buffer, int width, int height, int stride, long timestampNanos, Runnable call) {
        this.frameType = 0;
        this.format = format;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestampNanos = timestampNanos;
        this.releaseCallback = call;
    }


    /**
     * A byte-array frame: getBytes returns this same array rather than a copy, and getBuffer
     * returns null.
     */
    public VideoFrame(int format, byte[] data, int width, int height, int stride, long timestampNanos) {
        this.format = format;
        this.bytes = data;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestampNanos = timestampNanos;
        this.releaseCallback = null;
    }


    /**
     * A missing key, a null map or a null stored value all yield defaultValue.
     */
    private long getMarkValue(String name, long defaultValue) {
        long result = defaultValue;
        if (this.marks != null && NullSafeOps.safeMapGet(this.marks, name) != null) {
            result = UnboxGuard.unboxLong((Long) NullSafeOps.safeMapGet(this.marks, name));
        }
        return result;
    }

    public void setSourceFrame(VideoFrame sourceFrame) {
        this.sourceFrame = sourceFrame;
    }

    public DetectOutput getDetectOutput() {
        return this.detectOutput;
    }

    public void setDetectOutput(DetectOutput output) {
        this.detectOutput = output;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String text) {
        this.tag = text;
    }

    private float scale;

    public synchronized void setMarks(Map<String, Long> marks) {
        this.marks = marks;
    }

    /**
     * Returns the live map, so callers outside the lock can change it.
     */
    public synchronized Map<String, Long> getMarks() {
        return this.marks;
    }

    public synchronized void putMark(String name, long value) {
        if (marks != null) {
            NullSafeOps.safeMapPut(marks, name, value);
        }
    }

    /**
     * Each cost is stop minus start, with a missing stop read as -1 and a missing start as 0.
     * Marks detect_start 100 and detect_stop 130 give 30, no detect marks give -1, and a start
     * with no stop gives a negative value. open_face_detect and camera_id are copied through with
     * a default of 0.
     */
    public synchronized Map<String, Long> getCostMap() {
        HashMap<String, Long> costmap = new HashMap<>();
        long detect_cost = getMarkValue("detect_stop", -1) - getMarkValue("detect_start", 0);
        long render_cost = getMarkValue("render_stop", -1) - getMarkValue("render_start", 0);
        long mix_cost = getMarkValue("mix_stop", -1) - getMarkValue("mix_start", 0);
        long effect_cost = getMarkValue("effect_stop", -1) - getMarkValue("effect_start", 0);
        long effect_init_cost = getMarkValue("effect_init_stop", -1) - getMarkValue("effect_init_start", 0);
        long effect_rungl_cost = getMarkValue("effect_rungl_stop", -1) - getMarkValue("effect_rungl_start", 0);
        long external_cost = getMarkValue("external_stop", -1) - getMarkValue("external_start", 0);
        long render_buffer_cost = getMarkValue("render_buffer_out", -1) - getMarkValue("render_buffer_in", 0);
        long encode_buffer_cost = getMarkValue("encode_buffer_out", -1) - getMarkValue("encode_buffer_in", 0);
        long cpu_buffer_cost = getMarkValue("cpu_buffer_out", -1) - getMarkValue("cpu_buffer_in", 0);
        long nv21_loader_cost = getMarkValue("nv21_loader_stop", -1) - getMarkValue("nv21_loader_start", 0);
        long copy_yuv_cost = getMarkValue("copy_yuv_stop", -1) - getMarkValue("copy_yuv_start", 0);
        long open_face_detect = getMarkValue("open_face_detect", 0);
        // Converts the timestamp from nanoseconds to milliseconds; the difference is an age only
        // if that timestamp counts from the same base as SystemClock.elapsedRealtime.
        long total_cost = SystemClock.elapsedRealtime() - this.timestampNanos / 1000000;
        long camera_id = getMarkValue("camera_id", 0);
        NullSafeOps.safeMapPut(costmap, "detect_cost", detect_cost);
        NullSafeOps.safeMapPut(costmap, "render_cost", render_cost);
        NullSafeOps.safeMapPut(costmap, "mix_cost", mix_cost);
        NullSafeOps.safeMapPut(costmap, "effect_cost", effect_cost);
        NullSafeOps.safeMapPut(costmap, "effect_init_cost", effect_init_cost);
        NullSafeOps.safeMapPut(costmap, "effect_rungl_cost", effect_rungl_cost);
        NullSafeOps.safeMapPut(costmap, "external_cost", external_cost);
        NullSafeOps.safeMapPut(costmap, "render_buffer_cost", render_buffer_cost);
        NullSafeOps.safeMapPut(costmap, "encode_buffer_cost", encode_buffer_cost);
        NullSafeOps.safeMapPut(costmap, "cpu_buffer_cost", cpu_buffer_cost);
        NullSafeOps.safeMapPut(costmap, "nv21_loader_cost", nv21_loader_cost);
        NullSafeOps.safeMapPut(costmap, "copy_yuv_cost", copy_yuv_cost);
        NullSafeOps.safeMapPut(costmap, "open_face_detect", open_face_detect);
        NullSafeOps.safeMapPut(costmap, "total_cost", total_cost);
        NullSafeOps.safeMapPut(costmap, "camera_id", camera_id);
        return costmap;
    }


    public void setRenderCount(int count) {
        this.renderCount = count;
    }

    public int getRenderCount() {
        return this.renderCount;
    }

    public void setFaceDetected(boolean yes) {
        faceDetected = yes;
    }

    public void setRenderEnabled(boolean yes) {
        this.renderEnabled = yes;
    }

    public void setBrightness(float value) {
        this.brightness = value;
    }

    public float getBrightness() {
        return this.brightness;
    }

    public int getFormat() {
        return this.format;
    }

    public void setTextureId(int value) {
        this.textureId = value;
    }

    /**
     * Stays -1 until setOutputTextureId is called.
     */
    private int outputTextureId = -1;
    public void setOutputTextureId(int value) {
        this.outputTextureId = value;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getTextureId() {
        return this.textureId;
    }

    public int getOutputTextureId() {
        return this.outputTextureId;
    }

    public int getStride() {
        return this.stride;
    }

    /**
     * The camera builds its frames with the rotation in degrees where the constructors name
     * stride (the image readers pass it there, and the detector and recorder read it back through
     * getStride), so this is the same value.
     */
    public int getRotation() {
        return this.stride;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * For a buffer frame, copies its full capacity from position 0 into a new array, then rewinds
     * so the position is left at 0. Returns null when the frame has neither bytes nor a buffer.
     */
    public byte[] getBytes() {
        if (this.bytes != null) {
            return this.bytes;
        }
        if (this.buffer != null) {
            this.buffer.rewind();
            int size = this.buffer.capacity();
            byte[] data = new byte[size];
            this.buffer.get(data);
            this.buffer.rewind();
            return data;
        }
        return null;
    }

    public long getTimestampNanos() {
        return this.timestampNanos;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public Integer getHash() {
        return this.hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }

    /**
     * Stores the list by reference, so later changes by the caller show through getFaceRects.
     */
    public void setFaceRects(List<RectF> rects) {
        this.faceRects = rects;
    }
    public void setFaceConfidences(List<Float> values) {
        this.faceConfidences = values;
    }
    public void setFaceAngles(List<Float> values) {
        this.faceAngles = values;
    }
    public List<RectF> getFaceRects() {
        return this.faceRects;
    }
    public List<Float> getFaceConfidences() {
        return this.faceConfidences;
    }
    public List<Float> getFaceAngles() {
        return this.faceAngles;
    }
    public void setScale(float value) {
        this.scale = value;
    }
}
