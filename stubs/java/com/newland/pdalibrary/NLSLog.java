package com.newland.pdalibrary;

import android.util.Log;

// Stand-in for the scanner engine SDK's NLSLog (native library not available): info logging.
public class NLSLog {
    private static final String TAG = "NLSLog";

    public static void Info(String msg) {
        Log.i(TAG, msg);
    }
}
