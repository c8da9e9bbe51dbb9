/*
 * Abstract base for an inference detector, paired with a static factory that builds instances by
 * reflection. The static initializer stores an implementation class before any static method runs.
 * create instantiates whatever class is held and returns null on any failure. bindContext chains
 * create with the subclass's bindImpl. Subclasses supply the session steps (init, start, run,
 * detect, query, release) and expose their engine and executor.
 */
package com.valdanor.almighty.service.inference;

import android.content.Context;

import com.valdanor.almighty.bean.AlmightyAiResponse;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.AlmightyCallbackWait;
import com.valdanor.almighty.report.impl.ReportBridgeImpl;
import com.valdanor.almighty.service.api.AlmightyInputProvider;
import com.valdanor.almighty.service.inference.data.AiData;
import com.valdanor.almighty.service.input.AlmightyAiInput;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.reflect.Reflector;

import java.util.concurrent.ExecutorService;

public abstract class AiDetector {

    private static final String TAG = "Almighty.AlmightyAiDetector";

    /**
     * Class that create instantiates; the synchronized static methods read and write it under the
     * class monitor.
     */
    private static Class<? extends AiDetector> implClass;

    static {
        initImplClass();
    }

    // region 接口对外提供使用的函数
    public static synchronized AiDetector create() {
        // With no class held nothing can be built, so callers get null rather than an exception.
        if (implClass == null) {
            return null;
        }

        // Any Throwable from reflective construction, errors included, is logged and turned into a
        // null result.
        try {
            return (AiDetector) Reflector.of(implClass, "almighty").newInstance();
        } catch (Throwable e) {
            Logger.w(TAG, "create failed.", e);
        }

        return null;
    }

    public static synchronized void injectImpl(Class<? extends AiDetector> cls) {
        // Assigns only while no class is held, so a later call never replaces an existing class.
        if (implClass == null) {
            implClass = cls;
            Logger.i(TAG, "inject class");
        }
    }

    /**
     * Returns false both when no detector can be created and when bindImpl fails; every call
     * creates a fresh detector.
     */
    public static boolean bindContext(String taskName, Class<? extends AiEngine> engine) {
        AiDetector detector = create();
        if (detector == null) {
            Logger.w(TAG, "bindContext failed, almighty not init");
            return false;
        }

        return detector.bindImpl(taskName, engine);
    }
    // endregion

    // region 接口内部使用的函数
    public AiDetector() {
        initState();
    }

    private static void initImplClass() {
        implClass = ReportBridgeImpl.class;
    }

    private void initState() {
    }
    // endregion

    // region 需要实现的接口函数
    public abstract String getModelName();

    public abstract void initSession(Context context, SessionInitParam param, AlmightyCallbackWait<AlmightyAiStatus> callback);

    public abstract void startSession(Context context, SessionInitParam param, AlmightyCallback<AlmightyAiStatus> callback);

    public abstract void run2(AlmightyAiInput input, AlmightyCallback<AlmightyInputProvider> callback);

    public abstract void detect(String input, AiData data, AlmightyCallback<AlmightyAiStatus> callback);

    public abstract void queryData(String input, AlmightyCallback<AlmightyAiResponse<AiData>> callback);

    public abstract String getVersion();

    public abstract void release();

    public abstract ExecutorService getExecutor();

    public abstract AiEngine getEngine();

    /**
     * Hook that bindContext calls on a newly created instance; its result goes back to the caller
     * unchanged.
     */
    protected abstract boolean bindImpl(String taskName, Class<? extends AiEngine> engine);

    // endregion

}
