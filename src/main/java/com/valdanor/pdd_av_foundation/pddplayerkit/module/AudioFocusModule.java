/*
 * Drives Android audio focus for one player in response to player events. On start events it
 * reapplies the volume. It then requests system focus on the UI thread through focusListener and
 * registers with the shared AudioFocusManager through a placeholder listener; stop and pause
 * events abandon both. Two focus states are kept: hasAudioFocus follows the system AudioManager,
 * while AudioFocusManager decides whether the placeholder listener is top owner. Flags read once
 * per instance choose the placeholder listener, whether start happens on -99004 or -99100, whether
 * a muted player may still request focus, and whether headphone changes are watched. Every
 * listener reports a focus change back to the player as command -99052 with the change code and a
 * flag telling whether it came from the system.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.audio.AudioFocusManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

/**
 * Use audio focus.
 *
 */
public class AudioFocusModule extends BaseModule implements AudioFocusManager.HeadphoneListener {

    /**
     * Fetched lazily by initAudioManager and stays null while no context is available, in which
     * case requestFocus and abandonFocus do nothing.
     */
    private AudioManager audioManager;
    /**
     * Set true only on a granted system request and false only on a granted abandon; focusListener
     * also sets it from the sign of the change code.
     */
    private boolean hasAudioFocus;
    /**
     * Read on every requestFocus, so a value set through setFocusGainType applies from the next
     * request on.
     */
    private int focusGainType = AudioManager.AUDIOFOCUS_GAIN;

    /**
     * The first flag lets a muted player still request focus when AudioFocusManager reports
     * deferred focus; the second moves the start of focus handling from event -99004 to -99100.
     */
    private boolean requestFocusOptEnabled;
    private boolean audioManagerFixEnabled;

    /**
     * Chooses dummyFocusListener when true and dummyFocusListenerAlt when false, for every call
     * into AudioFocusManager.
     */
    private boolean audioFocusLevelEnabled;

    public AudioFocusModule(PlayerController controller) {
        super(controller);
        requestFocusOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_request_audio_focus_opt_0652", false);
        audioManagerFixEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_audio_manager_module_0656", false);
        audioFocusLevelEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610", false);
    }

    /**
     * Field initializer, so it is evaluated before the constructor body; it gates both headphone
     * listener registration and removal.
     */
    private boolean reportBltAudioEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_report_blt_audio_0698", false);
    /**
     * Called on event -99004, so this module gets onHeadsetStateChanged callbacks until
     * unregisterAudioFocusManager runs on -99089 or -99007.
     */
    private void registerAudioFocusManager() {
        if (reportBltAudioEnabled) {
            AudioFocusManager.getInstance().addHeadphoneListener(this);
        }
    }

    private void unregisterAudioFocusManager() {
        if (reportBltAudioEnabled) {
            AudioFocusManager.getInstance().removeHeadphoneListener(this);
        }
    }

    /**
     * A muted player returns before any request unless the opt flag is on and focus is deferred.
     * For example, muted with the flag off gives volume 0 and no request.
     */
    private void startAudioFocus() {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        //startAudioFocus前，有可能调用了setMute设置了0音量，因此需要重新设置一遍音量
        applyVolume(controller);
        boolean isGainedVirtualFocus = audioFocusLevelEnabled ? AudioFocusManager.getInstance().isFocusDeferred(dummyFocusListener) : AudioFocusManager.getInstance().isFocusDeferred(dummyFocusListenerAlt);

        if (controller.isMuted() && (!requestFocusOptEnabled || !isGainedVirtualFocus)) {
            return;
        }
        initAudioManager();
        // The system request is posted through the controller to the UI thread, while the shared
        // manager request below is made directly on the calling thread.
        controller.postToUi(new Runnable() {
            @Override
            public void run() {
                requestFocus();
            }
        });
        AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : dummyFocusListenerAlt, controller, 2, pendingPlay, streamType);
    }

    /**
     * Muted means volume 0 on both channels; otherwise the left and right volumes stored in the
     * player state are restored.
     */
    private void applyVolume(PlayerController controller) {
        if (controller.isMuted()) {
            controller.setVolume(0f, 0f);
        } else {
            controller.setVolume(controller.getState().leftVolume, controller.getState().rightVolume);
        }
    }

    /**
     * Same as a stop, except that true is passed on to AudioFocusManager.abandonAudioFocus.
     */
    private void pauseAudioFocus() {
        stopAudioFocus(true);
    }

    /**
     * Abandons focus whether or not the player is muted; requestFocus is only forwarded to
     * AudioFocusManager and does not affect the system abandon.
     */
    private void stopAudioFocus(boolean requestFocus) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        initAudioManager();
        controller.postToUi(new Runnable() {
            @Override
            public void run() {
                abandonFocus();
            }
        });
        AudioFocusManager.getInstance().abandonAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : dummyFocusListenerAlt, requestFocus);
    }

    /**
     * Looks up the service only while audioManager is still null and a context exists, so the
     * first successful lookup is kept for the module's lifetime.
     */
    private void initAudioManager() {
        Context context = AVCommonShell.getInstance().getContext();
        if (audioManager == null && context != null) {
            audioManager = (AudioManager) NullSafeOps.safeGetSystemService(context, Context.AUDIO_SERVICE);
        }
    }

    /**
     * If the system refuses the abandon, hasAudioFocus keeps its previous value.
     */
    private void abandonFocus() {
        if (audioManager != null) {
            int result = audioManager.abandonAudioFocus(focusListener);
            PlayerLogger.i("AudioManagerModule", logTag, "abandonAudioFocus() " + " result: " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = false;
            }
        }
    }

    /**
     * Always requests on STREAM_MUSIC; the streamType field is only passed to AudioFocusManager.
     */
    private void requestFocus() {
        if (audioManager != null) {
            int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusGainType);
            PlayerLogger.i("AudioManagerModule", logTag, "requestAudioFocus() " + focusGainType + " result : " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                hasAudioFocus = true;
            }
        }
    }

    /**
     * Only connections are reported; a disconnect leaves the earlier report value as it was.
     */
    @Override
    public void onHeadsetStateChanged(boolean connected) {
        if (connected) {
            PlayerController controller = getController();
            if (controller != null) {
                controller.getReporter().setFloatReportData("headphone_connect_type", 2);
            }
        }
    }

    /**
     * System focus callback: hasAudioFocus is updated on the callback's thread, then the change is
     * dispatched from the UI thread with the external flag set to true.
     */
    protected AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule", logTag, "onAudioFocusChange " + focusChange);
            // Android gain codes are positive and loss codes negative, so any loss clears the
            // flag.
            hasAudioFocus = focusChange >= 0;
            PlayerThreadImpl.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("int_data", focusChange);
                    bundle.putBoolean("bool_audio_focus_external", true);
                    dispatchCommand(-99052, bundle);
                }
            });
        }
    };

    /**
     * Adds no methods; only dummyFocusListener implements it, which gives the two placeholder
     * listeners different types.
     */
    public interface DummyAudioFocusListener extends AudioManager.OnAudioFocusChangeListener {
    }

    /**
     * Placeholder registered with AudioFocusManager when the level flag is on; it never touches
     * hasAudioFocus and reports with the external flag false.
     */
    private DummyAudioFocusListener dummyFocusListener = new DummyAudioFocusListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule", logTag, "onDummyAudioFocusChange " + focusChange);
            PlayerThreadImpl.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("int_data", focusChange);
                    bundle.putBoolean("bool_audio_focus_external", false);
                    dispatchCommand(-99052, bundle);
                }
            });
        }
    };

    /**
     * Same behaviour as dummyFocusListener, used when the level flag is off.
     */
    private AudioManager.OnAudioFocusChangeListener dummyFocusListenerAlt = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule", logTag, "onDummyAudioFocusChange " + focusChange);
            PlayerThreadImpl.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putInt("int_data", focusChange);
                    bundle.putBoolean("bool_audio_focus_external", false);
                    dispatchCommand(-99052, bundle);
                }
            });
        }
    };

    public void setFocusGainType(int type) {
        this.focusGainType = type;
    }

    /**
     * Both are forwarded on every AudioFocusManager request; they default to 0 and false.
     */
    private int streamType;
    private boolean pendingPlay;
    /**
     * The value is stored only while a controller exists, and the shared focus is requested again
     * right away only while the player is playing and not muted.
     */
    public void setPendingPlay(boolean pendingPlay) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        this.pendingPlay = pendingPlay;
        if (controller.isPlaying()) {
            if (!controller.isMuted()) {
                AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : dummyFocusListenerAlt, controller, 2, this.pendingPlay, streamType);
            }
        }
    }

    /**
     * Reports the system focus state, the same value as isFocusGained.
     */
    public boolean isAudioFocusGained() {
        return hasAudioFocus;
    }

    /** Whether this player holds the shared (app-wide) focus of AudioFocusManager. */
    public boolean isExternalAudioFocusGained() {
        return AudioFocusManager.getInstance().isTopFocusOwner(audioFocusLevelEnabled ? dummyFocusListener : dummyFocusListenerAlt);
    }

    public int getStreamType() {
        return streamType;
    }

    /**
     * Same pattern as setPendingPlay: store the type, then request shared focus again only if the
     * player is playing and not muted.
     */
    public void setStreamType(int streamType) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        this.streamType = streamType;
        if (controller.isPlaying()) {
            if (!controller.isMuted()) {
                AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : dummyFocusListenerAlt, controller, 2, pendingPlay, this.streamType);
            }
        }
    }

    /**
     * Muting zeroes the volume and abandons focus only while playing without a pending play.
     * Unmuting restores the stored volumes and, while playing, runs startAudioFocus, which applies
     * the volume again.
     */
    public void setMuted(boolean muted) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        if (muted) {
            controller.setVolume(0f, 0f);
            if (controller.isPlaying() && !pendingPlay) {
                stopAudioFocus(false);
            }
        } else {
            controller.setVolume(controller.getState().leftVolume, controller.getState().rightVolume);
            if (controller.isPlaying()) {
                startAudioFocus();
            }
        }
    }

    public boolean isFocusGained() {
        return hasAudioFocus;
    }

    /**
     * Gives the same answer as isExternalAudioFocusGained.
     */
    public boolean hasDummyFocus() {
        return audioFocusLevelEnabled ? AudioFocusManager.getInstance().isTopFocusOwner(dummyFocusListener) : AudioFocusManager.getInstance().isTopFocusOwner(dummyFocusListenerAlt);
    }

    /**
     * -99004 starts focus unless the fix flag is on and always registers the headphone listener.
     * -99100 starts focus only with the fix flag. -99089 and -99007 clear pendingPlay, abandon
     * with true and unregister. -99005 abandons with false.
     */
    @Override
    public void onEvent(int event, Bundle bundle) {
        switch (event) {
            case -99004: {
                if (!audioManagerFixEnabled) {
                    startAudioFocus();
                }
                registerAudioFocusManager();
                break;
            }
            case -99100:{
                if (audioManagerFixEnabled) {
                    startAudioFocus();
                }
                break;
            }
            case -99089:
            case -99007: {
                pendingPlay = false;
                pauseAudioFocus();
                unregisterAudioFocusManager();
                break;
            }
            case -99005: {
                stopAudioFocus(false);
                break;
            }
        }
    }
}
