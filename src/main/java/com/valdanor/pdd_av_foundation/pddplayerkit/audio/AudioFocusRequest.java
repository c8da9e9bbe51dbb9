/*
 * Holds one focus request recorded by AudioFocusManager: the listener to call, a weakly held
 * owning PlayerController, and the duration hint. It also holds the lowest-owner flag, priority
 * and timestamp that the manager's sort compares. On repeated requests the manager changes
 * lowestOwner, priority and timestamp, while listener, owner and durationHint stay as constructed.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.audio;

import android.media.AudioManager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;

import java.lang.ref.WeakReference;

public class AudioFocusRequest {
    private AudioManager.OnAudioFocusChangeListener listener;
    /**
     * Weak, so a request does not keep its player alive. Once the player is collected, getOwner
     * returns null and the request sorts below those with a live owner.
     */
    private WeakReference<PlayerController> owner;
    private int durationHint;
    private boolean lowestOwner;
    private int priority;
    private long timestamp;
    private boolean focusLevelEnabled;
    public AudioFocusRequest(AudioManager.OnAudioFocusChangeListener listener,PlayerController owner, int durationHint,boolean lowestOwner, int priority,long timestamp) {
        focusLevelEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610",false);
        this.listener = listener;
        this.durationHint = durationHint;
        this.lowestOwner = lowestOwner;
        this.priority = priority;
        this.timestamp = timestamp;
        this.owner = new WeakReference<>(owner);
    }

    public AudioManager.OnAudioFocusChangeListener getListener() {
        return listener;
    }

    public int getDurationHint() {
        return durationHint;
    }

    public void setLowestOwner(boolean lowestOwner) {
        this.lowestOwner = lowestOwner;
    }

    public boolean isLowestOwner() {
        return lowestOwner;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PlayerController getOwner() {
        if (owner != null) {
            return owner.get();
        }
        return null;
    }

    /**
     * Does nothing when listener is null.
     */
    public void dispatchFocusChange(final int focusChange){
        if(null != listener) {
                listener.onAudioFocusChange(focusChange);
        }
    }
}
