package com.melvetor.android.common.util;

import android.app.PddActivityThread;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The system toast, for when ToastView does not draw its own, and the margins a caller can give
 * ToastView's own toast.
 */
public class ToastCompat {

    public interface MarginProvider {
        int getTopMargin();

        int getBottomMargin();

        int getLeftMargin();

        int getRightMargin();
    }

    /**
     * Shows the text in a system toast at the gravity, on the main thread; empty text shows nothing.
     * The duration is ToastView's, in milliseconds: DURATION_LONG or more is a long toast.
     */
    public static void showToast(final CharSequence text, final int gravity, final int duration) {
        if (text == null || text.length() == 0) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(PddActivityThread.getApplication(), text,
                        duration >= ToastView.Duration.DURATION_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
