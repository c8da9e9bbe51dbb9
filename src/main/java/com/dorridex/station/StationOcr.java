/*
 * Wraps a native recognition engine behind one handle, created in the constructor and released by
 * dispose, where zero marks an absent or disposed engine. Each public recognize method locks the
 * instance and returns null on a zero handle. It throws IllegalArgumentException when the buffer
 * length does not match width, height and format, then calls the matching native method. The
 * native instance methods are synchronized on the same object, so engine calls on one instance
 * never overlap. uploadImage sends an image through DataUtils and routes the outcome back into the
 * engine under the same lock.
 */
package com.dorridex.station;

import android.content.res.AssetManager;
import android.util.Log;

import com.dorridex.station.abConfig.DataUtils;

import java.util.List;

public class StationOcr {

    /**
     * Volatile so a read sees the value last written, either by the constructor or by dispose.
     */
    private volatile long nativeHandle;

    public StationOcr(String resourceFolderPath, String modelVersion, String basicModelFile, String pipelineFile) {
        // A zero return leaves the object as if disposed: recognize methods return null and
        // multiFrameReset does nothing.
        nativeHandle = nativeInitSeparateComponent(resourceFolderPath, modelVersion, basicModelFile, pipelineFile);
    }

    private synchronized native long nativeInit(AssetManager assetManager, String modelName);
    private synchronized native long nativeInitSeparateComponent(String resourceFolderPath, String modelVersion, String basicModelFile, String pipelineFile);
    private synchronized native long nativeInitComponent(String modelName);
    private synchronized native void nativeDispose(long nativeHandle);
    private synchronized native void nativeSetDebugFile(String debugFile);
    private synchronized native OcrResult nativeRecongizeBarcode(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat);
    private synchronized native OcrResult nativeRecongizeBarcodeForBApp(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat);
    public synchronized native void nativeMultiFrameReset(long nativeHandle);
    private synchronized native OcrResult nativeRecognizePhone(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat, String textRoi, String textRotate, int[] physicLightInfo, boolean slowLightFlag);
    private synchronized native OcrResult nativeRecognizeAllWithImgtag(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat, String img_tag);
    private synchronized native void nativeOnUploadFailed(long nativeHandle, String imageName, String message);
    private synchronized native void nativeOnUploadSuccess(long nativeHandle, String imageName, String cosUrl);
    private synchronized native OcrResult nativeRecognizeAll(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat);
    private synchronized native OcrResult nativeRecognizeGeneralCode(long nativeHandle, byte[] data, long length, int dataWidth, int dataHeight, int dataFormat);
    private synchronized static native List<String> nativeGetBasicModelsFileList();
    private synchronized static native List<String> nativeGetBarcodePipelineFileList();
    private synchronized static native List<String> nativeGetPhonePipelineFileList();
    private synchronized static native List<String> nativeGetPhoneModelFileList();
    private synchronized static native List<String> nativeGetNamePipelineFileList();

    /**
     * Zero is the only value treated as invalid; any other handle is passed to native code as is.
     */
    boolean isValidHandle(long handle) {
        return handle !=0;
    }

    /**
     * Static synchronized, so it locks the class rather than an instance and can run alongside
     * instance recognition calls.
     */
    public synchronized static List<String> getPhoneModelFileList() {
        return nativeGetPhoneModelFileList();
    }

    public synchronized void dispose() {
        // Clearing the handle after release makes a second dispose a no-op and stops later calls
        // from passing a released handle to native code.
        if (nativeHandle != 0) {
            nativeDispose(nativeHandle);
            nativeHandle = 0;
        }
    }

    public synchronized OcrResult recognizeBarcode(byte[] data, long length, int width, int height, int format) {
        if (!isValidHandle(nativeHandle)) {
            return null;
        }
        // Validation runs only after the handle check, so a disposed engine returns null even for
        // malformed input.
        if (!checkDataLength(data, length, width, height, format)) {
            throw new IllegalArgumentException("Illegal data format");
        }
        OcrResult ret = null;
        // Any exception from the native call is logged under the method name and the result stays
        // null, so callers get null both for a disposed engine and for a failed call.
        try {
            ret = nativeRecongizeBarcode(nativeHandle, data, length, width, height, format);
        } catch (Exception e) {
            Log.e("recognizeBarcode",e.getMessage());
        }
        return ret;
    }

    public synchronized void multiFrameReset() {
        if (!isValidHandle(nativeHandle)) {
            return;
        }
        nativeMultiFrameReset(nativeHandle);
    }

    /**
     * text_roi, text_rotate, physic_light and slow_light go to native code unchanged; only the
     * image buffer is validated here.
     */
    public synchronized OcrResult recognizePhone(byte[] data, long length, int width, int height, int format, String text_roi,String text_rotate,int[] physic_light,boolean slow_light) {
        if (!isValidHandle(nativeHandle)) {
            return null;
        }
        if (!checkDataLength(data, length, width, height, format)) {
            throw new IllegalArgumentException("Illegal data format");
        }

        OcrResult ret = null;
        try {
            ret = nativeRecognizePhone(nativeHandle, data, length, width, height, format, text_roi, text_rotate, physic_light, slow_light);
        } catch (Exception e) {
            Log.e("recognizePhone",e.getMessage());
        }
        return ret;
    }

    public synchronized OcrResult recognizeAllWithImgtag(byte[] data, long length, int width, int height, int format, String img_tag) {
        if (!isValidHandle(nativeHandle)) {
            return null;
        }
        if (!checkDataLength(data, length, width, height, format)) {
            throw new IllegalArgumentException("Illegal data format");
        }
        OcrResult ret = null;
        try {
            ret = nativeRecognizeAllWithImgtag(nativeHandle,data, length, width, height, format, img_tag);
        } catch (Exception e) {
            Log.e("recognizeAll",e.getMessage());
        }
        return ret;
    }

    public synchronized OcrResult recognizeGeneralCode(byte[] data, long length, int width, int height, int format) {
        if (!isValidHandle(nativeHandle)) {
            return null;
        }
        if (!checkDataLength(data, length, width, height, format)) {
            throw new IllegalArgumentException("Illegal data format");
        }
        OcrResult ret = null;
        try {
            ret = nativeRecognizeGeneralCode(nativeHandle,data, length, width, height, format);
        } catch (Exception e) {
            Log.e("recognizeGeneralCode",e.getMessage());
        }
        return ret;
    }

    /**
     * Callbacks can arrive after dispose; each takes the instance lock and rechecks the handle, so
     * a late result is dropped instead of reaching a released engine.
     */
    void uploadImage(String imageName, byte[] image) {
        UploadImageListener listener = new UploadImageListener() {
            @Override
            public void onUploadSuccess(String cosUrl) {
                synchronized (StationOcr.this) {
                    if (!isValidHandle(nativeHandle)) {
                        return;
                    }
                    nativeOnUploadSuccess(nativeHandle, imageName, cosUrl);
                }
            }

            @Override
            public void onUploadFailed(String errorMessage) {
                synchronized (StationOcr.this) {
                    if (!isValidHandle(nativeHandle)) {
                        return;
                    }
                    nativeOnUploadFailed(nativeHandle, imageName, errorMessage);
                }
            }
        };

        // With DefaultABProvider installed, neither callback is ever invoked, so the engine hears
        // nothing about the upload.
        DataUtils.uploadImage(imageName, image, listener);
    }

    // The expected buffer size depends on the pixel format: 3, 1.5 or 4 bytes per pixel.
    private boolean checkDataLength(byte[] data, long length, int width, int height, int format) {
        // A null buffer fails before any size check. For 640x480, formats 0 and 1 need 921600
        // bytes, formats 2, 3 and 6 need 460800, and formats 4 and 5 need 1228800; any other
        // format code fails.
        if (data == null) {
            return false;
        }
        switch (format) {
        case 0:
        case 1:
            if (length == width * height * 3) {
                return true;
            }
            break;
        case 2:
        case 3:
        case 6:
            // Division happens after multiplying, so odd sizes round down: 3x3 gives 27 / 2 = 13.
            if (length == width * height * 3 / 2) {
                return true;
            }
            break;
        case 4:
        case 5:
            if (length == width * height * 4) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

}
