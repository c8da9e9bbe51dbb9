package com.valdanor.toast.patch;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * On Android 7.1 a system toast whose window token is already gone throws BadTokenException from
 * its own handler and crashes the app; this wraps that handler so the exception is only logged.
 * Other versions are left untouched.
 */
public class ToastPatcher {

    private static final String TAG = "ToastPatcher";

    public static void patch(Toast toast) {
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler original = (Handler) handlerField.get(tn);
            if (original instanceof SafeHandler) {
                return;
            }
            handlerField.set(tn, new SafeHandler(original));
        } catch (Exception e) {
            Log.w(TAG, "toast not patched", e);
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler inner;

        SafeHandler(Handler inner) {
            super(inner.getLooper());
            this.inner = inner;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                inner.handleMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                Log.w(TAG, "toast window gone", e);
            }
        }
    }
}
