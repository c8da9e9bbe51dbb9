/*
 * Abstract contract for a detector that is checked for availability, initialized with a wait
 * callback, run on an OcrInput either synchronously or through a callback, and then destroyed. A
 * static factory sits alongside it: inject stores an implementation class, and create builds a new
 * instance of that class by reflection. Both static methods are synchronized on the class, so a
 * create that races an inject sees either the old class or the new one, never a partial state.
 */
package com.valdanor.almighty.glitched;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyInitAndWaitCallback;
import com.valdanor.almighty.glitched.bean.GlitchedDetectResult;
import com.valdanor.almighty.ocr.bean.OcrInput;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;

/**
 * 畸变检测器
 */
public abstract class AlmightyGlitchedDetector {
    private static final String TAG = "Almighty.AlmightyGlitchedDetector";
    /**
     * Shared by every caller of create; it stays null until inject runs, and a later inject
     * replaces it.
     */
    private static Class<? extends AlmightyGlitchedDetector> clazz;

    /**
     * 畸变检测是否可用
     *
     * @param context Context
     * @return {@code TRUE} or {@code FALSE}
     */
    public abstract boolean isAvailable(Context context);

    /**
     * 初始化并等待结果
     *
     * @param context Context
     * @param callback 初始化结果回调
     */
    public abstract void initAndWait(Context context, AlmightyInitAndWaitCallback<AlmightyAiCode> callback);

    /**
     * 执行畸变检测，同步返回结果
     *
     * @param input OcrInput{@link OcrInput}
     * @return 检测结果{@link GlitchedDetectResult}
     */
    public abstract GlitchedDetectResult glitchedDetect(OcrInput input);

    /**
     * 执行畸变检测，通过回调返回结果
     *
     * @param input OcrInput{@link OcrInput}
     * @param callback 结果回调
     */
    public abstract void glitchedDetect(OcrInput input, AlmightyCallback<GlitchedDetectResult> callback);

    /**
     * 释放资源
     */
    public abstract void destroy();

    public static synchronized void inject(Class<? extends AlmightyGlitchedDetector> clazz) {
        AlmightyGlitchedDetector.clazz = clazz;
    }

    /**
     * Returns null when no class has been injected or when reflective construction throws; the
     * throwable is logged and not rethrown, so callers must check for null.
     */
    public static synchronized AlmightyGlitchedDetector create() {
        if (clazz != null) {
            try {
                return (AlmightyGlitchedDetector) Reflector.of(clazz, "almighty").newInstance();
            } catch (Throwable e) {
                Logger.w(TAG, "create failed.", e);
                return null;
            }
        }
        return null;
    }
}
