/*
 * Session wrapper for a native code-detection model in the pdd_pnn_plugins library. Registration
 * goes straight to native code, and the "out" output is read as raw bytes by ObjOutputReader.
 */
package com.valdanor.almighty.pnnplugins.code;

import android.graphics.Bitmap;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.service.inference.data.AiData;

public class CodeDetectSessionJni extends AlmightyCommonSessionJni {

    protected native boolean onRegister(String config);

    protected native byte[] onImageEnhance(long nativePtr, Bitmap imgData, long width, long height, long imgFormat);

    @Override
    public boolean register(String config) {
        return onRegister(config);
    }

    @Override
    protected boolean onFeed(String key, AiData data) {
        return super.onFeed(key, data);
    }

    protected native boolean codeDetectFeedData(long nativePtr, byte[] key);

    @Override
    public String getSoName() {
        return "pdd_pnn_plugins";
    }

    /**
     * Registers the reader only under "out"; outputs with any other name get no reader from this
     * class.
     */
    public CodeDetectSessionJni() {
        addObjectAiDataReader("out", new ObjOutputReader());
    }
}
