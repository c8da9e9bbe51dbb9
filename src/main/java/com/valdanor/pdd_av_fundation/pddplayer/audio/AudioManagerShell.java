/*
 * Keeps audio focus as an ordered list of listener entries, guarded by one fair lock, with the
 * newest requester at the tail. A request tells the current tail that it lost focus and then moves
 * the requester to the tail. An abandon by the tail removes it and tells the new tail that it
 * regained focus. Callbacks go through PlayerThreadImpl.runOnUIThread rather than running on the
 * caller's thread.
 */
package com.valdanor.pdd_av_fundation.pddplayer.audio;

import android.media.AudioManager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 统一管理音频焦点
 */
public class AudioManagerShell {

    private static final String TAG = "AudioManagerShell";
    private LinkedList<AudioFocusChangedListener> mCallbacks;
    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AudioManagerShell sInstance;
    private ReentrantLock mLock;
    /**
     * Read once at construction from the ab_enable_audio_manager_shell_5790 switch; when it is
     * false, both public methods return at once and the list stays empty.
     */
    private boolean mEnableManager;

    private AudioManagerShell() {
        mCallbacks = new LinkedList<>();
        mLock = new ReentrantLock(true);
        mEnableManager = InnerPlayerGreyUtil.isAB("ab_enable_audio_manager_shell_5790", true);
    }

    public static AudioManagerShell getInstance() {
        if (sInstance == null) {
            synchronized (AudioManagerShell.class) {
                if (sInstance == null)
                    sInstance = new AudioManagerShell();
            }
        }
        return sInstance;
    }

    /**
     * 申请焦点
     *
     * @param listener     焦点回调
     * @param durationHint 申请时长
     */
    public void requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int durationHint, boolean dispatchLost) {
        if (!mEnableManager) {
            return;
        }
        try {
            mLock.lock();
            if (listener != null) {
                PlayerLogger.i(TAG, "requestAudioFocus " + listener + " | " + durationHint + " size = " + mCallbacks.size());
                if (!mCallbacks.isEmpty()) {
                    AudioFocusChangedListener top = mCallbacks.getLast();
                    // Requesting again while already at the tail does nothing: no callback fires
                    // and the stored hint is not updated, though the finally block still unlocks.
                    if (top.getListener() == listener) {
                        return;
                    }
                    // Negating turns a gain hint into the matching loss code, e.g.
                    // AUDIOFOCUS_GAIN_TRANSIENT (2) becomes -2, AUDIOFOCUS_LOSS_TRANSIENT, for the
                    // previous tail.
                    final int focusChange = -1 * durationHint;
                    PlayerLogger.i(TAG, "dispatch onAudioFocusChange " + top.getListener() + " " + focusChange);
                    PlayerThreadImpl.runOnUIThread(() -> {
                        top.onAudioFocusChange(focusChange);
                    });
                }
                // Removing any older entry before appending keeps at most one entry per listener.
                AudioFocusChangedListener current = findAudioCallback(listener);
                if (current != null) {
                    mCallbacks.remove(current);
                }
                mCallbacks.addLast(new AudioFocusChangedListener(listener, durationHint));
            }
        } catch (Throwable e) {
            PlayerLogger.e(TAG, "requestAudioFocus failed " + e.getStackTrace());
        } finally {
            mLock.unlock();
        }
    }

    /**
     * 释放焦点
     *
     * @param listener 焦点回调
     */
    public void abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (!mEnableManager) {
            return;
        }
        try {
            mLock.lock();
            PlayerLogger.i(TAG, "abandonAudioFocus " + listener + " size = " + mCallbacks.size());
            if (listener != null && !mCallbacks.isEmpty()) {
                AudioFocusChangedListener last = mCallbacks.getLast();
                // Only an abandon by the tail hands focus on; a listener lower in the list is
                // removed without any callback.
                boolean isInTrans = last.getListener() == listener;
                // Read before the removal below, because afterwards getLast returns the next
                // entry; the new tail receives this positive hint, e.g. 2 after a transient holder
                // leaves.
                final int durationHint = last.getDurationHint();
                AudioFocusChangedListener current = findAudioCallback(listener);
                if (current != null) {
                    mCallbacks.remove(current);
                }
                if (!mCallbacks.isEmpty() && isInTrans) {
                    AudioFocusChangedListener top = mCallbacks.getLast();
                    PlayerLogger.i(TAG, "dispatch onAudioFocusChange " + top.getListener() + " " + durationHint);
                    PlayerThreadImpl.runOnUIThread(() -> {
                        top.onAudioFocusChange(durationHint);
                    });
                }
            }
        } catch (Throwable e) {
            PlayerLogger.e(TAG, "abandonAudioFocus failed " + e.getStackTrace());
        } finally {
            mLock.unlock();
        }
    }

    private AudioFocusChangedListener findAudioCallback(AudioManager.OnAudioFocusChangeListener listener) {
        if (!mCallbacks.isEmpty()) {
            for (AudioFocusChangedListener callback : mCallbacks) {
                // Compares references rather than calling equals.
                if (callback.getListener() == listener) {
                    return callback;
                }
            }
        }
        return null;
    }
}
