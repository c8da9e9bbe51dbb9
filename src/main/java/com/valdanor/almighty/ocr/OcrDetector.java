/*
 * Abstract entry point for OCR. getInstance builds a new implementation by reflection from a class
 * fixed once by the static initializer. Callers then init it for an OcrType, may set the media
 * type, pass frames to detect and finally call release.
 */
package com.valdanor.almighty.ocr;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.ocr.bean.IdentityResult;
import com.valdanor.almighty.ocr.bean.MediaType;
import com.valdanor.almighty.ocr.bean.OcrInput;
import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;
import com.valdanor.station.biztools.ocr.DefaultOcrPlugin;

public abstract class OcrDetector {

    /**
     * Set only by loadDetectorClass; getInstance returns null while it is null.
     */
    private static Class<? extends OcrDetector> detectorClass;

    static {
        loadDetectorClass();
    }

    /**
     * Each call creates a new instance rather than reusing one. Any reflection failure is logged
     * and becomes a null return, so callers must check for null.
     */
    public static synchronized OcrDetector getInstance() {
        Class<? extends OcrDetector> cls = detectorClass;
        if (cls != null) {
            try {
                return (OcrDetector) Reflector.of(cls, "almighty").newInstance();
            } catch (Throwable throwable) {
                Logger.w("Almighty.AlmightyOcrDetector", "create failed.", throwable);
            }
        }
        return null;
    }

    /**
     * 默认拉起station的实现插件
     */
    private static void loadDetectorClass() {
        detectorClass = DefaultOcrPlugin.class;
    }

    public OcrDetector() {
        initialize();
    }

    private void initialize() {
    }

    public abstract void init(Context context, OcrType ocrType, SessionInitParam sessionInitParam, AlmightyCallbackWait<AlmightyAiCode> callback);

    public abstract void detect(OcrInput ocrInput, AlmightyCallback<IdentityResult> callback);

    public abstract void setMediaType(MediaType mediaType);

    public abstract void release();
}
