/*
 * Contract for a toast presenter: set up with a context and message, optionally given a custom
 * view, positioned and timed, then shown or cancelled.
 */
package com.valdanor.pinduoduo.app_toast.view;

import android.content.Context;
import android.view.View;

public interface ToastDisplay {
    void setup(Context context, CharSequence message);
    void setView(View view);
    View getView();
    void setGravity(int gravity, int xOffset, int yOffset);

    void setDuration(int duration);

    void show();

    void cancel();

}
