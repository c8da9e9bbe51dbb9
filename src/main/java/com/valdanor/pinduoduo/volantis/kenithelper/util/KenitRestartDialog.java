package com.valdanor.pinduoduo.volantis.kenithelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.station.R;

/**
 * Asks the user to restart the app so that a freshly installed patch is loaded.
 */
public class KenitRestartDialog {

    public static class Builder {

        public interface OnConfirmListener {
            void onConfirm();
        }

        /**
         * Shows the dialog at once over the given activity, or over the top activity when given the
         * application; with no activity open nothing is shown. The listener is told when the user
         * agrees to restart.
         */
        public Builder(Context context, final OnConfirmListener listener) {
            Activity activity = context instanceof Activity ? (Activity) context : ActivityTracker.getInstance().getTopActivity();
            if (activity == null || activity.isFinishing()) {
                Logger.i("Kenit.RestartDialog", "no activity to show the restart dialog on");
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.strKenitRestartMessage)
                    .setPositiveButton(R.string.strKenitRestartConfirm, (dialog, which) -> {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
