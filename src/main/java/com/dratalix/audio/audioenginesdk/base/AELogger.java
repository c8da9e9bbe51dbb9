/*
 * Writes text to the Android info log under the given tag.
 */
package com.dratalix.audio.audioenginesdk.base;

import android.util.Log;

public class AELogger {

    public void log(String TAG, String text) {
        Log.i(TAG, text);
    }
}
