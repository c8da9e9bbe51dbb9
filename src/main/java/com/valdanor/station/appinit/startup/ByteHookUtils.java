/*
 * Applies a native fix for a thread-exit crash, but only when an A/B flag is on, in the main
 * process, on API levels 21, 22 or 23, and on an Oppo or Vivo ROM. fixThreadExitCallback checks
 * these in that order and returns at the first one that fails. Only then does it call
 * initShadowHook, and it calls MiscInlineFix.fixThreadExitCrash only when that returns 0.
 * initShadowHook returns -1 without initializing while the "shadowhook" native library is not
 * ready. It also schedules a fetch of the library 5 seconds later, which can only help later
 * calls.
 */
package com.valdanor.station.appinit.startup;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.avoid.MiscInlineFix;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.pinduoduo.dynamic_so.DynamicSOTask;
import com.valdanor.pinduoduo.shook.ShadowHook;
import com.valdanor.pinduoduo.so_loader.PddSoLoader;
import com.valdanor.station.util.StartupUtils;

import java.util.ArrayList;
import java.util.List;

public class ByteHookUtils {

    public static void fixThreadExitCallback() {
        if (!AbTest.isTrue("ab_station_byte_hook_22200", false)) {
            Logger.i("ByteHookUtils", "fixThreadExitCallback not hit, return.");
            return;
        }
        Application app = PddActivityThread.getApplication();
        if (!StartupUtils.isMainProcess(app)) {
            Logger.i("ByteHookUtils", "fixThreadExitCallback not main process, return.");
            return;
        }
        // Passes only for API 23 (M), 21 (LOLLIPOP) and 22 (LOLLIPOP_MR1); the log text names only
        // M, but all three levels continue.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            Logger.i("ByteHookUtils", "fixThreadExitCallback os not android M, return.");
            return;
        }
        if (!RomOsUtil.isOppo() && !RomOsUtil.isVivo()) {
            Logger.i("ByteHookUtils", "fixThreadExitCallback manufacture neither oppo nor vivo, return.");
            return;
        }
        // The hook library is loaded only after the cheaper checks pass, so other devices never
        // touch it; any non-zero result, including the -1 returned when the library is missing,
        // skips the fix.
        if (initShadowHook() != 0) {
            Logger.i("ByteHookUtils", "shadowhook init failed, return.");
            return;
        }
        MiscInlineFix.fixThreadExitCrash();
    }

    /**
     * Returns -1 when the library file is not ready; otherwise it returns whatever ShadowHook.init
     * reports for the built config.
     */
    private static int initShadowHook() {
        Context context = PapmContext.getInstance().getApplication();
        if (!PddSoLoader.isSoReady(context, "shadowhook")) {
            Logger.i("ByteHookUtils", "shadowhook file not ready, return.");
            // so 未就绪时延迟拉取，本次不初始化
            WorkThreadManager.getInstance().postDelayedTask(new Runnable() {
                @Override
                public void run() {
                    List<String> list = new ArrayList<>();
                    list.add("shadowhook");
                    DynamicSOTask.checkAndFetchSo(list, new DynamicSOTask.SoReadyListener() {
                        @Override
                        public void onReady(String soName) {
                            Logger.i("ByteHookUtils", "%s so fetch success", soName);
                        }

                        @Override
                        public void onFail(String soName, String errorMsg) {
                            Logger.e("ByteHookUtils", "%s so fetch fail, msg:%s", soName, errorMsg == null ? "" : errorMsg);
                        }
                    });
                }
            }, 5 * 1000L);
            return -1;
        }

        // Native loading is routed through PddSoLoader with the same application context that the
        // readiness check used, and the hook runs in UNIQUE mode.
        ShadowHook.Config config = new ShadowHook.ConfigBuilder()
                .setLibLoader(new ShadowHook.LibLoader() {

                    @Override
                    public void loadLibrary(String libName) {
                        try { // NOSONAR
                            PddSoLoader.loadLibrary(context, libName);
                        } catch(Throwable throwable) { // NOSONAR
                            // Any load failure becomes a RuntimeException with a fixed message,
                            // and the original throwable is not attached as its cause.
                            throw new RuntimeException("loadLibrary fail."); // NOSONAR
                        }
                    }
                })
                .setMode(ShadowHook.Mode.UNIQUE)
                .build();
        return ShadowHook.init(config);
    }
}
