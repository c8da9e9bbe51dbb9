package com.valdanor.pinduoduo.app_toast.monitor;

import android.util.Log;

/**
 * Notes each toast the app shows in the log, so what the user was told can be traced afterwards.
 */
public class ToastMonitor {

    private static final String TAG = "ToastMonitor";
    private static final ToastMonitor INSTANCE = new ToastMonitor();

    public static ToastMonitor getInstance() {
        return INSTANCE;
    }

    public void onShow(CharSequence text) {
        Log.i(TAG, "toast shown: " + text);
    }
}
