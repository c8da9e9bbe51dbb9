/*
 * Receives button clicks by type together with the bound item, plus an optional per-button bind
 * hook.
 */
package com.valdanor.station.uikit.widgets.label;

import android.widget.TextView;

public interface LabelActionCallback<T> {
    void onButtonClick(int type, T t);

    default void onButtonBind(T t, TextView v) {

    }
}
