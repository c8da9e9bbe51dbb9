/*
 * Declares a callback that receives an editor action with its view, id and key event.
 */
package com.valdanor.station.uikit.keyboard;

import android.view.KeyEvent;
import android.widget.TextView;

public interface CustomEditorActionListener {
    boolean onEditorAction(TextView v, int actionId, KeyEvent event);
}
