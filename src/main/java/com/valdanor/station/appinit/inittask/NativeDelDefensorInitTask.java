/*
 * Starts native hooks at application creation on non-PDA builds, unless an experiment switch
 * abandons them. ByteHook is initialized first, and only then does SensitiveApiHook get its
 * context and start its hook. Failures are logged rather than thrown.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.app.PddActivityThread;

import com.bytedance.android.bytehook.ByteHook;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.AbUtils;

import xmg.mobilebase.filemanager.SensitiveApiHook;

public class NativeDelDefensorInitTask implements AppCreateCallback {
    @Override
    public void onAppCreate(Application application) {
        if (AppInfo.isPda()) {
            return;
        }
        // This check runs after the PDA exit, so PDA builds return without writing the "ab skip"
        // log.
        if (AbUtils.isDelDefensorAbandon()) {
            PLog.i(TAG, "ab skip");
            return;
        }
        initNativeHook();
    }

    private void initNativeHook() {
        Logger.i(TAG, "initNativeHookPipeline");
        try {
            ByteHook.init();
        } catch (Throwable e) {
            Logger.e(TAG, "ByteHook.init", e);
            // If ByteHook fails to initialize, the sensitive API hook is neither given a context
            // nor started.
            return;
        }
        // The context comes from PddActivityThread, not from the application passed to
        // onAppCreate.
        SensitiveApiHook.initContext(PddActivityThread.getApplication());
        try {
            SensitiveApiHook.startHook();
        } catch (UnsatisfiedLinkError e) {
            Logger.e(TAG, "startHook", e);
        } catch (Throwable e) {
            Logger.e(TAG, "startHook", e);
        }
    }

    private static final String TAG = "NativeDelDefensorInit";
}
