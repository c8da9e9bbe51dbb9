package com.valdanor.station.biz;

import android.app.AppOpsManager;
import android.app.AsyncNotedAppOp;
import android.app.PddActivityThread;
import android.app.SyncNotedAppOp;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tencent.mars.xlog.PLog;

/**
 * Logs each private-data operation (location, camera, contacts ...) that the platform notes for
 * this app, with the code that asked for it, so that sensitive access can be traced in the log.
 */
public class AppOpManager {

    private static final String TAG = "AppOpManager";
    private static volatile AppOpManager instance;
    private boolean started;

    public static AppOpManager getInstance() {
        if (instance == null) {
            synchronized (AppOpManager.class) {
                if (instance == null) {
                    instance = new AppOpManager();
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        AppOpsManager appOps = (AppOpsManager) PddActivityThread.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return;
        }
        appOps.setOnOpNotedCallback(Runnable::run, new AppOpsManager.OnOpNotedCallback() {
            @Override
            public void onNoted(SyncNotedAppOp op) {
                PLog.i(TAG, "noted %s at %s", op.getOp(), Log.getStackTraceString(new Throwable()));
            }

            @Override
            public void onSelfNoted(SyncNotedAppOp op) {
                PLog.i(TAG, "self noted %s", op.getOp());
            }

            @Override
            public void onAsyncNoted(AsyncNotedAppOp op) {
                PLog.i(TAG, "async noted %s: %s", op.getOp(), op.getMessage());
            }
        });
        started = true;
    }
}
