package com.valdanor.station.uikit.keyboard;

import android.view.View;

/**
 * Focus callback forwarded by StationKeyboardEditText.
 */
public interface FocusChangeListener {
    void focusChange(View view, boolean hasFocus);
}
