/*
 * Shows a 3-2-1 countdown in a TextView that steps once a second on the main thread, then hides
 * the view and calls the callback if the timer is active. The active flag is checked only when the
 * count reaches zero, so activate must be called before then for onFinish to fire. deactivate
 * clears the flag and also cancels any pending tick.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.view.View;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;

public class TextCountDownTimer {

    private static final String TASK_NAME = "FaceAntiSpoofing.TextCountDownTimer#timing";

    private final TextView textView;
    private final TimerCallback callback;
    private int remaining;
    private boolean active;

    public TextCountDownTimer(TextView textView, TimerCallback callback) {
        this.textView = textView;
        this.callback = callback;
    }

    public void startTiming() {
        Logger.i("FaceAntiSpoofing.TextCountDownTimer", "[startTiming]");
        textView.setVisibility(View.VISIBLE);

        remaining = 3;
        NullSafeOps.setText(textView, String.valueOf(remaining));
        // Removing the pending tick first means a restart does not leave two tick chains running.
        ThreadUtils2.removeFromMain(tickTask);
        ThreadUtils2.postDelayedToMain(TASK_NAME, tickTask, 1000L);
    }


    public void cancelTiming() {
        Logger.i("FaceAntiSpoofing.TextCountDownTimer", "[cancelTiming]");
        ThreadUtils2.removeFromMain(tickTask);
        textView.setVisibility(View.GONE);
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
        cancelTiming();
    }

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Trace: startTiming shows 3. The ticks at 1s and 2s show 2 and 1, and the tick at 3s
            // reaches 0, hides the text and finishes without reposting.
            remaining--;
            if (remaining > 0) {
                NullSafeOps.setText(textView, String.valueOf(remaining));
                ThreadUtils2.postDelayedToMain(TASK_NAME, this, 1000L);
            } else {
                Logger.i("FaceAntiSpoofing.TextCountDownTimer", "[onFinish] isActive:" + active);
                textView.setVisibility(View.GONE);
                // A deactivated timer still hides the text at zero but does not notify the
                // callback.
                if (active) {
                    callback.onFinish();
                }
            }
        }
    };

    public interface TimerCallback {
        void onFinish();
    }
}
