package com.valdanor.station.functional;

import android.widget.TextView;

/**
 * Hooks an input's editor action (the keyboard's enter/search key, and a scanner's enter) to the
 * screen's handler.
 */
public class KeyListenerBinder {

    public static void bind(TextView input, TextView.OnEditorActionListener listener) {
        if (input != null) {
            input.setOnEditorActionListener(listener);
        }
    }

    public static void bindEditorAction(TextView input, TextView.OnEditorActionListener listener) {
        bind(input, listener);
    }

    public static void bindKeyListener(TextView input, TextView.OnEditorActionListener listener) {
        bind(input, listener);
    }
}
