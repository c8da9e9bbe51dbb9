package com.valdanor.pinduoduo.volantis.kenithelper.util;

import android.app.AlertDialog;
import android.content.Context;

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
         * Shows the dialog at once; the listener is told when the user agrees to restart.
         */
        public Builder(Context context, final OnConfirmListener listener) {
            new AlertDialog.Builder(context)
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
