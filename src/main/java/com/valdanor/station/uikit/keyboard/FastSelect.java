/*
 * A key-down KeyEvent with an unknown key code that also carries an int position.
 */
package com.valdanor.station.uikit.keyboard;

import android.view.KeyEvent;

public class FastSelect extends KeyEvent {

    public int position;

    public FastSelect() {
        super(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
    }
}
