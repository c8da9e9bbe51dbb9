/*
 * Wraps a native OCR engine from the phone_ocr library behind an opaque handle, which nativeInit
 * creates and release disposes; a zero handle marks the engine unusable. Recognition calls hold
 * the instance lock and return null for a zero handle. They throw IllegalArgumentException when
 * checkImageSize fails, and when native code throws they log the message and return null. Upload
 * outcomes arrive through DataUtils' provider, take the same lock, and reach native code only
 * while the handle is nonzero, so outcomes arriving after release are dropped.
 */
package com.dorridex.ocr;

import android.content.res.AssetManager;
import android.util.Log;

import com.dorridex.ocr.abConfig.DataUtils;

public class PhoneOcr {
    private long handle;

    public PhoneOcr(AssetManager assetManager, String ocrDictPath) {
        // Ensures a trailing slash, so "models" becomes "models/"; a null path throws
        // NullPointerException at endsWith.
        if (!ocrDictPath.endsWith("/"))
            ocrDictPath = ocrDictPath + "/";
        handle = nativeInit(assetManager, ocrDictPath);
    }

    /**
     * Unlike the recognize methods, this runs without checking the handle.
     */
    public synchronized void resetMultiFrame() {
        nativeMultiFrameReset();
    }

    public void uploadImage(final String key, byte[] images){
        DataUtils.uploadImage(key, images, new UploadImageListener() {
            @Override
            public void onUploadSuccess(String url) {
                // Locking the instance keeps the callback from interleaving with release or a
                // recognition, and the handle is reread under that lock before the key and result
                // are forwarded.
                synchronized (PhoneOcr.this) {
                    if (isHandleValid(getHandle(PhoneOcr.this))) {
                        PhoneOcr.reportUploadSuccess(PhoneOcr.this, getHandle(PhoneOcr.this), key, url);
                    }
                }
            }

            @Override
            public void onUploadFailed(String reason) {
                synchronized (PhoneOcr.this) {
                    if (isHandleValid(getHandle(PhoneOcr.this))) {
                        PhoneOcr.reportUploadFailed(PhoneOcr.this,getHandle(PhoneOcr.this), key, reason);
                    }
                }
            }
        });
    }

    /**
     * Reads the field without locking; the upload callbacks call it only while holding the
     * instance lock.
     */
    public static long getHandle(PhoneOcr ocr) {
        return ocr.handle;
    }

    public static void reportUploadSuccess(PhoneOcr ocr, long handle, String k ,String v) {
        ocr.nativeOnUploadSuccess(handle,k, v);
    }

    public static void reportUploadFailed(PhoneOcr ocr, long handle, String k ,String v) {
        ocr.nativeOnUploadFailed(handle,k, v);
    }


    public synchronized native void nativeMultiFrameReset();

    private synchronized native void nativeDispose(long handle);

    private synchronized native long nativeInit(AssetManager assetManager, String ocrDictPath);

    private synchronized native void nativeSetDebugFile(String debugFileName);

    private synchronized native void nativeOnUploadSuccess(long handle, String key, String value);

    private synchronized native void nativeOnUploadFailed(long handle, String key, String value);

    private synchronized native OcrResult nativeRecognizeAll(long handle, byte[] image,
                                                             long cameraHandle, int channel,
                                                             int rows, int cols);

    private synchronized native OcrResult nativeRecongizeBarcode(long handle, byte[] image,
                                                                 long cameraHandle, int channel,
                                                                 int rows, int cols);

    private synchronized native OcrResult nativeRecognizeContinously(long handle, byte[] lastImage,
                                                                     byte[] image,
                                                                     long cameraHandle, int channel,
                                                                     int rows, int cols,
                                                                     boolean waybillOn);

    private synchronized native OcrResult nativeRecognizeAllWithImgtag(long handle, byte[] image,
                                                                  long cameraHandle, int channel,
                                                                  int rows, int cols, String imgtag);


    public boolean isHandleValid(long handle) {
        return 0 != handle;
    }

    /**
     * Passes imgtag unchanged to the tagged native call. Returns null for a zero handle, and also
     * when native code throws, after logging the message under the recognizeAll tag.
     */
    public synchronized OcrResult recognizeAll(byte[] image,
                                               long cameraHandle,
                                               int channel,
                                               int rows, int cols, String imgtag) {

        if (!isHandleValid(handle))
            return null;

        if (!checkImageSize(image, cameraHandle, channel, rows, cols)) {
            throw new IllegalArgumentException("Illegal data format");
        }

        OcrResult result = null;
        try {
            result = nativeRecognizeAllWithImgtag(handle, image, cameraHandle, channel, rows, cols, imgtag);
        } catch (Exception e) {
            Log.e("recognizeAll", e.getMessage());
        }

        return result;
    }

    /**
     * Same guards and null-on-failure behavior as recognizeAll, but calls the barcode native
     * method.
     */
    public synchronized OcrResult recognizeBarcode(byte[] image,
                                                   long cameraHandle,
                                                   int channel,
                                                   int rows, int cols) {
        if (!isHandleValid(handle))
            return null;

        if (!checkImageSize(image, cameraHandle, channel, rows, cols)) {
            throw new IllegalArgumentException("Illegal data format");
        }

        OcrResult result = null;
        try {
            result = nativeRecongizeBarcode(handle, image, cameraHandle, channel, rows, cols);
        } catch (Exception e) {
            Log.e("recognizeBarcode", e.getMessage());
        }

        return result;
    }

    // The last argument selects the pixel format; the byte count must match it.
    private boolean checkImageSize(byte[] image, long cameraHandle, int channel, int rows,
                                   int cols) {
        // Beyond this null test the array is not inspected; the size rules compare cameraHandle
        // with channel times rows.
        if (image == null) {
            return false;
        }

        // For cols 0 or 1, cameraHandle must equal channel × rows × 3, so 640 and 480 require
        // 921600.
        if (cols == 0 || cols == 1) {
            if (cameraHandle == channel * rows * 3) {
                return true;
            }
        } else if (cols == 2 || cols == 3) {
            // For cols 2 or 3, the factor is 3 / 2 with integer division: 640 and 480 require
            // 460800, while 3 and 3 require 27 / 2 = 13.
            if (cameraHandle == channel * rows * 3 / 2) {
                return true;
            }
        } else if (cols == 4 || cols == 5) {
            // For cols 4 or 5, the factor is 4, so 640 and 480 require 1228800.
            if (cameraHandle == channel * rows * 4) {
                return true;
            }
        }

        // Any other cols value, or a mismatch in any branch, fails the check.
        return false;
    }

    /**
     * Zeroing the handle after disposal makes repeat calls no-ops; afterwards recognize calls
     * return null and upload callbacks skip native code.
     */
    public synchronized void release() {
        if (0 != handle) {
            nativeDispose(handle);
            handle = 0;
        }
    }

    static {
        // Runs once at class initialization, before any constructor; if the library cannot be
        // loaded, loadLibrary throws UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("phone_ocr");
        Log.d("PhoneOcr", "Load libphone_ocr.so succeed");
    }


}
