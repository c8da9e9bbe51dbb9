/*
 * Sets up Meco for the current process and forwards a small set of static calls to the backend
 * chosen for it. Until init runs, backend is a DummyMecoImpl, so early calls go there. init picks
 * the render or browser implementation and passes it the same arguments it received. After that,
 * each static method is a one-line forward to backend.
 */
package garnolix.runtime;

import android.content.Context;

import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.common.util.MecoProcessUtils;

import meco.core.InternalMeco;
import meco.logger.ILogger;
import meco.logger.MLog;
import meco.util.HiddenApiBypassUtil;

import garnolix.impl.BrowserMecoImpl;
import garnolix.impl.DummyMecoImpl;
import garnolix.impl.MecoApi;
import garnolix.impl.RenderMecoImpl;

/**
 * Meco运行时的分发器。用于初始化Meco并把调用转发给当前进程的实现。
 */
public class RuntimeDispatcher {
    private static final String TAG = "Meco.Meco";
    /**
     * Replaced on each init call by the implementation for the current process.
     */
    private static MecoApi backend = new DummyMecoImpl();
    private static Context appContext;

    /**
     * 初始化Meco，并根据当前进程选择实现.
     */
    public static synchronized void init(Context context, MecoComponentProvider task, MecoApiProvider initConfig, ILogger mLogger,
                                         com.android.meco.core.track.MecoReporter mSessionConfig,
                                         com.android.meco.core.config.ConfigSource playSessionConfigLoader) {
        // The logger is installed first so the log lines from the later steps go through it.
        MLog.setImpl(mLogger);
        appContext = context;

        MecoProcessUtils.setContext(context);

        // Runs before a backend is chosen, so the backend's own init comes after it.
        HiddenApiBypassUtil.doHiddenApiBypassIfNeeded(context, playSessionConfigLoader);
        if (InternalMeco.isRenderProcess(context)) {
            // render进程
            MLog.i(TAG, "init: render process");
            backend = RenderMecoImpl.getInstance();
        } else {
            // browser进程
            MLog.i(TAG, "init: browser process");
            backend = BrowserMecoImpl.getInstance();
        }

        backend.init(context, task, initConfig, mLogger, mSessionConfig, playSessionConfigLoader);
    }

    public static void setDebugMode(boolean enable) {
        // The flag goes to the backend's preload call; disableDebugMode reaches it with false.
        backend.preload(enable);
    }

    public static void disableDebugMode() {
        setDebugMode(false);
    }

    public static boolean isEnabled() {
        return backend.isReady();
    }

    public static boolean isStarted() {
        return backend.isCoreInitFinish();
    }

    public static boolean isRunning() {
        return backend.isMecoWebView();
    }

    public static void release() {
        backend.notifyMecoComponentUpdate();
    }

    public static String getVersion() {
        return backend.getMecoCoreVersion();
    }

}
