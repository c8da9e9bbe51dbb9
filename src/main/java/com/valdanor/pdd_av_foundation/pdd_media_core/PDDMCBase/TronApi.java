/*
 * Exposes native image and buffer helpers, each guarded by a lazy one-time load of the native
 * libraries. Every public wrapper first calls loadTronLib, which goes through loadLibrariesOnce
 * with the default loader. If loading fails, the wrapper returns an error value (-1, -2 or false)
 * or simply returns, and the native method is not called. Loading state lives in two volatile
 * statics: a loaded flag, and a failure code that records which library step was in progress when
 * loading stopped. The three conversion wrappers also pass their input and output arrays to
 * DataDumper around the native call.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.util.Log;

import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.DataDumper;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;
import com.valdanor.station.util.SoLoaderUtil;

import java.nio.ByteBuffer;

public class TronApi {
    public static final int LOAD_CPP_FAILED = 2;
    public static final int LOAD_YUV_FAILED = 3;
    public static final int LOAD_TRONAV_FAILED = 4;
    public static final int LOAD_AUDIOENGINE_FAILED = 5;
    public static final int LOAD_TRONKIT_FAILED = 6;
    private static final String TAG = "TronApi";
    /**
     * Set true only after every library in loadLibrariesOnce has loaded; volatile so the
     * unsynchronized fast-path reads see the update.
     */
    private static volatile boolean sIsLibLoaded = false;
    /**
     * Zero before any attempt and after success; otherwise one of the LOAD_*_FAILED codes, naming
     * the step that was in progress when loading stopped, whether by a false return or a thrown
     * error.
     */
    private static volatile int sLoadFailedCode = 0;
    /**
     * Default loader, used by loadTronLib and whenever a caller passes null; it delegates to
     * SoLoaderUtil.
     */
    private static final NativeLibLoader sLocalLibLoader = new NativeLibLoader() {
        @Override
        public void loadLibrary(String libName) {
            SoLoaderUtil.loadSo(libName);
        }
    };

    /**
     * Returns -1 when the native libraries cannot be loaded; otherwise returns the native result
     * for the given buffer geometry.
     */
    public static int avgYVal(ByteBuffer buffer, int width, int height, int stride) {
        if (!loadTronLib()) {
            return -1;
        }
        return _avgYVal(buffer, width, height, stride);
    }

    /**
     * The native call writes its results into res; the return value only separates load failure
     * (-1) from a completed call (0), not the outcome of the computation.
     */
    public static int calcPSNR(int width, int height, byte[] bytes1, byte[] bytes2, double[] res) {
        if (!loadTronLib()) {
            return -1;
        }
        _calcPSNR(width, height, bytes1, bytes2, res);
        return 0;
    }

    /**
     * Returns -2 rather than the -1 used by other wrappers when the libraries are not loaded; the
     * source and destination arrays are handed to DataDumper before and after the conversion.
     */
    public static int convertI420ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse) {
        if (!loadTronLib()) {
            Logger.e(TAG, " not load");
            return -2;
        }
        DataDumper.dump(srcData, "TronApisrc");
        int r = _convertI420ToRGBA(srcData, dstData, width, height, srcStride, dstStride, format, mode, reverse);
        DataDumper.dump(dstData, "TronApidst");
        return r;
    }

    /**
     * Same load check, dumps and -2 convention as convertI420ToRGBA, with the NV12 native
     * conversion.
     */
    public static int convertNv12ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse) {
        if (!loadTronLib()) {
            Logger.e(TAG, " not load");
            return -2;
        }
        DataDumper.dump(srcData, "TronApisrc");
        int r = _convertNv12ToRGBA(srcData, dstData, width, height, srcStride, dstStride, format, mode, reverse);
        DataDumper.dump(dstData, "TronApidst");
        return r;
    }

    /**
     * Same load check, dumps and -2 convention as convertI420ToRGBA, with the NV21 native
     * conversion.
     */
    public static int convertNv21ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse) {
        if (!loadTronLib()) {
            Logger.e(TAG, " not load");
            return -2;
        }
        DataDumper.dump(srcData, "TronApisrc");
        int r = _convertNv21ToRGBA(srcData, dstData, width, height, srcStride, dstStride, format, mode, reverse);
        DataDumper.dump(dstData, "TronApidst");
        return r;
    }

    /**
     * Returns silently when loading fails, so dstData is left untouched and the caller gets no
     * signal.
     */
    public static void convertRGBAToI420(byte[] srcData, byte[] dstData, int width, int height, int stride) {
        if (!loadTronLib()) {
            return;
        }
        _convertRGBAToI420(srcData, dstData, width, height, stride);
    }

    /**
     * Like convertRGBAToI420, a load failure returns without copying and without any signal.
     */
    public static void copyToByteArray(ByteBuffer src, byte[] target, int srcOffset, int copySize, int desOffset) {
        if (!loadTronLib()) {
            return;
        }
        _copyToByteArray(src, target, srcOffset, copySize, desOffset);
    }

    /**
     * Returns -1 on load failure; otherwise returns the native method's result.
     */
    public static int getHvccExtradata(byte[] vps, byte[] sps, short spsLen, byte[] pps, short ppsLen, byte[] hvcc, short hvccMaxLen) {
        if (!loadTronLib()) {
            return -1;
        }
        return _getHvccExtradata(vps, sps, spsLen, pps, ppsLen, hvcc, hvccMaxLen);
    }

    /**
     * Reports the code left by the last load attempt; read it after loadTronLib returns false to
     * see which step stopped.
     */
    public static int getLoadFailedCode() {
        return sLoadFailedCode;
    }

    /**
     * The volatile fast path avoids locking once loaded. The synchronized read waits for a load in
     * progress on another thread to finish before answering.
     */
    public static boolean isTronAvLoaded() {
        if (sIsLibLoaded) {
            return true;
        }
        synchronized (TronApi.class) {
            return sIsLibLoaded;
        }
    }

    /**
     * Loads the libraries in a fixed order under the class lock: c++_shared, then tronav, yuv,
     * audio_engine and tronkit. Before each step the failure code is set to that step's code, so
     * an exception or a false return leaves it pointing at the step that stopped. Later calls skip
     * the lock but still call TronAvLoader.loadTronav.
     */
    public static boolean loadLibrariesOnce(NativeLibLoader libLoader) {
        if (sIsLibLoaded) {
            // Called even when already loaded, because loadTronav always runs fetchTronavx, which
            // can retry the tronavx library.
            TronAvLoader.loadTronav();
            return true;
        }
       synchronized (TronApi.class) {
           if (!sIsLibLoaded) {
               try {
                   NativeLibLoader loader = libLoader;
                   // A null loader falls back to the default loader.
                   if (loader == null) {
                       loader = sLocalLibLoader;
                   }
                   sLoadFailedCode = LOAD_CPP_FAILED;
                   loader.loadLibrary("c++_shared");
                   sLoadFailedCode = LOAD_TRONAV_FAILED;
                   // loadTronav catches its own errors and returns false, so this path leaves the
                   // lock early with the code still LOAD_TRONAV_FAILED.
                   if (!TronAvLoader.loadTronav()) {
                       Logger.i(TAG, "tronav lib load failed");
                       return false;
                   }
                   sLoadFailedCode = LOAD_YUV_FAILED;
                   // A false return here exits with LOAD_YUV_FAILED left in place.
                   if (!YuvLoader.loadYuv()) {
                       Logger.i(TAG, "yuv lib load failed");
                       return false;
                   }
                   sLoadFailedCode = LOAD_AUDIOENGINE_FAILED;
                   loader.loadLibrary("audio_engine");
                   sLoadFailedCode = LOAD_TRONKIT_FAILED;
                   loader.loadLibrary("tronkit");
                   Logger.i(TAG, "lib load succ");
                   // The flag is set only after the last library loads, and the code is then
                   // cleared to 0.
                   sIsLibLoaded = true;
                   sLoadFailedCode = 0;
               } catch (Throwable th) {
                   Logger.w(TAG, Log.getStackTraceString(th));
               }
           }
           return sIsLibLoaded;
       }
    }

    /**
     * Entry point for every wrapper; after success, repeat calls skip the lock but still run
     * TronAvLoader.loadTronav.
     */
    public static boolean loadTronLib() {
        return loadLibrariesOnce(sLocalLibLoader);
    }

    /**
     * Returns false both when loading fails and when the native check returns false, so callers
     * cannot tell the two apart.
     */
    public static boolean overThreshold(ByteBuffer buffer, int height, int width, int stride, int threshold) {
        if (!loadTronLib()) {
            return false;
        }
        return _overThreshold(buffer, height, width, stride, threshold);
    }

    private static native int _avgYVal(ByteBuffer byteBuffer, int width, int height, int stride);

    private static native void _calcPSNR(int width, int height, byte[] bytes1, byte[] bytes2, double[] res);

    private static native int _convertI420ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse);

    private static native int _convertNv12ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse);

    private static native int _convertNv21ToRGBA(byte[] srcData, byte[] dstData, int width, int height, int srcStride, int dstStride, int format, int mode, boolean reverse);

    private static native void _convertRGBAToI420(byte[] srcData, byte[] dstData, int width, int height, int stride);

    private static native void _copyToByteArray(ByteBuffer src, byte[] target, int srcOffset, int copySize, int desOffset);

    private static native int _getHvccExtradata(byte[] vps, byte[] sps, short spsLen, byte[] pps, short ppsLen, byte[] hvcc, short hvccMaxLen);

    private static native boolean _overThreshold(ByteBuffer buffer, int width, int height, int stride, int threshold);
}
