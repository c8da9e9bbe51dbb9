/*
 * Pairs an AudioManager.OnAudioFocusChangeListener with the focus duration hint it was registered
 * with, so the focus list can find entries by listener and forward focus changes to the wrapped
 * listener, skipping a null one.
 */
package com.valdanor.pdd_av_fundation.pddplayer.audio;

import android.media.AudioManager;

public class AudioFocusChangedListener {

    private AudioManager.OnAudioFocusChangeListener mListener;
    private int mDurationHint;

    public AudioFocusChangedListener(AudioManager.OnAudioFocusChangeListener listener, int durationHint) {
        mListener = listener;
        mDurationHint = durationHint;
    }

    public AudioManager.OnAudioFocusChangeListener getListener() {
        return mListener;
    }

    public int getDurationHint() {
        return mDurationHint;
    }

    public void onAudioFocusChange(int focusChange) {
        if (mListener != null) {
            mListener.onAudioFocusChange(focusChange);
        }
    }
}
