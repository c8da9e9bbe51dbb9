/*
 * Session wrapper for the native OCR model. Besides registration and output reading, it exposes
 * native configuration, media type and version queries. Each public wrapper first checks
 * nativePtr, and while it is 0 returns an empty string, false or nothing without calling native
 * code.
 */
package com.valdanor.almighty.pnnplugins.ocr;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.ocr.bean.MediaType;
import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.almighty.service.inference.AiEngine;
import com.valdanor.almighty.service.inference.data.AiData;

public class OcrSessionJni extends AlmightyCommonSessionJni {

    protected native boolean onRegister(String config);

    private native boolean feedOcrDetectData(long nativePtr, byte[] key);

    private native String getSoVersionNative();

    private native String getConfig(long nativePtr, String key);

    private native void setConfig(long nativePtr, int ocrType, String key, float value);

    private native boolean setCropRatio(long nativePtr, float ratio);

    private native boolean setMediaType(long nativePtr, int type);

    private native byte[][] getOcrImages(long nativePtr, int ocrType);

    public native byte[] toRgba(long nativePtr, byte[] yuv, int width, int height, int rotation, int type);

    /**
     * Set in init from the model info's priority and returned unchanged by getInitResult.
     */
    private int initResult;

    public int getInitResult() {
        return initResult;
    }

    public String fetchConfig(String key) {
        if (nativePtr == 0) {
            return "";
        }

        return getConfig(nativePtr, key);
    }

    public boolean applyMediaType(MediaType mediaType) {
        if (nativePtr == 0) {
            return false;
        }

        // The native call's result is ignored, so true only means a native session existed.
        setMediaType(nativePtr, mediaType.value);
        return true;
    }

    public void applyConfig(OcrType ocrType, String key, float value) {
        if (nativePtr == 0) {
            return;
        }

        setConfig(nativePtr, ocrType.value, key, value);
    }

    public String getSoVersion() {
        // getSoVersionNative takes no pointer, yet the call is still gated on nativePtr.
        if (nativePtr == 0) {
            return "";
        }
        return getSoVersionNative();
    }

    @Override
    public String getSoName() {
        return "pdd_pnn_plugins";
    }

    @Override
    public AlmightyAiStatus init(AiEngine.ModelInfo info) {
        // The base init runs first and its status is returned unchanged; initResult is recorded
        // whatever that status is.
        AlmightyAiStatus status = super.init(info);
        initResult = info.getPriority();
        return status;
    }

    @Override
    protected boolean onFeed(String key, AiData data) {
        return super.onFeed(key, data);
    }

    @Override
    public boolean register(String config) {
        return onRegister(config);
    }

    public OcrSessionJni() {
        addObjectAiDataReader("out", new ObjOutputReader());
    }

}
