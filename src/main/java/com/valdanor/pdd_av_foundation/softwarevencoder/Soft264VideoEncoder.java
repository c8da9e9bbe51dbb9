/*
 * Java front end to a native H.264 software encoder loaded from two shared libraries. Library
 * loading is lazy and shared across instances under the class lock. Each open variant loads the
 * libraries first, then asks native code to create an encoder with either a bitrate or a CRF
 * rate-control setup. Callers open once, feed frames through encode, may adjust settings with
 * updateConfig, updateConfigForCrf, setColorSpace or intraRefresh, and finish with close. Only the
 * open methods, setColorSpace and close check that the libraries are loaded; the other calls go
 * straight to native code.
 */
package com.valdanor.pdd_av_foundation.softwarevencoder;

import com.valdanor.station.util.SoLoaderUtil;

import java.util.Arrays;
import java.util.List;

public class Soft264VideoEncoder {
    private static final String TAG = "SoftwareVideoEncoder";
    /**
     * Returned as is by getSoListNeeded, so every caller shares this one list.
     */
    private static List<String> mSoList = Arrays.asList("soft264");

    public static List<String> getSoListNeeded() {
        return mSoList;
    }

    private static boolean isLibrariesLoaded = false;

    /**
     * On failure the flag stays false and the next call tries loading again; success is remembered
     * for the rest of the process.
     */
    public static boolean isLibrariesLoaded() {
        synchronized (Soft264VideoEncoder.class) {
            if (isLibrariesLoaded) return true;
            try {
                SoLoaderUtil.loadSo("soft264");
                SoLoaderUtil.loadSo("soft264_native_encoder");
                isLibrariesLoaded = true;
            } catch (Throwable e) {
                isLibrariesLoaded = false;
            }
            return isLibrariesLoaded;
        }
    }

    /**
     * Values for setColorSpace, passed to native code unchanged.
     */
    public static int COLOR_SPACE_601FULL = 0;
    public static int COLOR_SPACE_601VIDEO = 1;
    public static int COLOR_SPACE_709FULL = 2;
    public static int COLOR_SPACE_709VIDEO = 3;

    /**
     * Zeroed at the start of every open and on close; nonzero only after an open whose native call
     * returned a handle.
     */
    private long nativeEncoderPtr;

    private native long x264NativeEncoderOpen(int w, int h, int fps_num, int fps_den, int bitrate, int max_bitrate, int buffer_size, int threads, int keyrate, boolean use_h8bp);

    private native long x264NativeEncoderOpenWithCrf(int w, int h, int fps_num, int fps_den, int cfr_crf, int max_bitrate, int buffer_size, int threads);

    private native long x264NativeEncoderOpenWithCrf2(int w, int h, int fps_num, int fps_den, int cfr_crf, int max_bitrate, int buffer_size, int threads, int keyrate);

    private native int x264NativeEncoderEncode(byte[] data, long pts, boolean is_keyframe, byte[] output, long[] sizes);

    private native int x264NativeEncoderClose();

    private native void x264NativeEncoderIntraRefresh();

    private native int x264SetColorSpace(int colorspace);

    private native int x264NativeEncoderUpdateConfig(int bitrate, int max_bitrate, int buffer_size, int keyrate);

    private native int x264NativeEncoderUpdateConfigForCrf(int cfr_crf, int max_bitrate, int buffer_size, int keyrate);

    public Soft264VideoEncoder() {
    }

    public boolean open(int width, int height, int fps_num, int fps_den, int bitrate, int max_bitrate, int buffer_size) {
        // Cleared first so a failed library load leaves no handle from an earlier open; this
        // overload passes 0 threads, keyrate -1 and use_h8bp false.
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        nativeEncoderPtr = x264NativeEncoderOpen(width, height, fps_num, fps_den, bitrate, max_bitrate, buffer_size, 0, -1, false);
        return nativeEncoderPtr != 0;
    }

    public boolean open(int width, int height, int fps_num, int fps_den, int bitrate, int max_bitrate, int buffer_size, int threads) {
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        // Same as the shorter overload but with the caller's thread count.
        nativeEncoderPtr = x264NativeEncoderOpen(width, height, fps_num, fps_den, bitrate, max_bitrate, buffer_size, threads, -1, false);
        return nativeEncoderPtr != 0;
    }

    public boolean open(int width, int height, int fps_num, int fps_den, int bitrate, int max_bitrate, int buffer_size, int threads, int keyrate, boolean use_high8bp) {
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        nativeEncoderPtr = x264NativeEncoderOpen(width, height, fps_num, fps_den, bitrate, max_bitrate, buffer_size, threads, keyrate, use_high8bp);
        return nativeEncoderPtr != 0;
    }

    /**
     * Passes 0 threads; this native entry takes no keyrate.
     */
    public boolean openWithCrf(int width, int height, int fps_num, int fps_den, int cfr_crf, int max_bitrate, int buffer_size) {
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf(width, height, fps_num, fps_den, cfr_crf, max_bitrate, buffer_size, 0);
        return nativeEncoderPtr != 0;
    }

    public boolean openWithCrf(int width, int height, int fps_num, int fps_den, int cfr_crf, int max_bitrate, int buffer_size, int threads) {
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf(width, height, fps_num, fps_den, cfr_crf, max_bitrate, buffer_size, threads);
        return nativeEncoderPtr != 0;
    }

    public boolean openWithCrf(int width, int height, int fps_num, int fps_den, int cfr_crf, int max_bitrate, int buffer_size, int threads, int keyrate) {
        nativeEncoderPtr = 0;
        if (!isLibrariesLoaded()) return false;
        // Only this CRF variant goes through the second native entry, the one that accepts
        // keyrate.
        nativeEncoderPtr = x264NativeEncoderOpenWithCrf2(width, height, fps_num, fps_den, cfr_crf, max_bitrate, buffer_size, threads, keyrate);
        return nativeEncoderPtr != 0;
    }

    public boolean setColorSpace(int colorSpace) {
        if (!isLibrariesLoaded()) return false;
        int result = x264SetColorSpace(colorSpace);
        // Native status 0 means success; any other code becomes false.
        return result == 0 ? true : false;
    }

    public int encode(byte[] yuv_data, long pts, boolean keyframe, byte[] output, long[] sizes) {
        // The keyframe flag is passed through here; the four-argument overload below always passes
        // false.
        return x264NativeEncoderEncode(yuv_data, pts, keyframe, output, sizes);
    }

    public void close() {
        // Reads the flag directly rather than calling isLibrariesLoaded, so closing never triggers
        // a library load.
        if (isLibrariesLoaded) {
            x264NativeEncoderClose();
        }
        nativeEncoderPtr = 0;
    }

    public int encode(byte[] yuv_data, long pts, byte[] output, long[] sizes) {
        return x264NativeEncoderEncode(yuv_data, pts, false, output, sizes);
    }

    public boolean updateConfig(int bitrate, int max_bitrate, int buffer_size, int keyrate) {
        int result = x264NativeEncoderUpdateConfig(bitrate, max_bitrate, buffer_size, keyrate);
        // Bitrate-mode counterpart of updateConfigForCrf; returns true only when native code
        // returns 0.
        return result == 0 ? true : false;
    }

    public boolean updateConfigForCrf(int cfr_crf, int max_bitrate, int buffer_size, int keyrate) {
        int result = x264NativeEncoderUpdateConfigForCrf(cfr_crf, max_bitrate, buffer_size, keyrate);
        return result == 0 ? true : false;
    }

    public void intraRefresh() {
        x264NativeEncoderIntraRefresh();
        return;
    }
}
