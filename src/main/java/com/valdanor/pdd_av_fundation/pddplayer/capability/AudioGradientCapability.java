/*
 * Fades a player's volume in from zero to a target level over a set time, as a capability driven
 * by integer messages. setParamBundle can change the target and the duration before the fade
 * starts. Message 1 with a player manager starts the fade, and message 0 cancels it. The
 * animator's update listener sends each animated value to both channels of that manager.
 */
package com.valdanor.pdd_av_fundation.pddplayer.capability;

import android.animation.ValueAnimator;
import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.mediaplayer.IPlayerManager;
import com.valdanor.pdd_av_fundation.pddplayer.render.IRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class AudioGradientCapability implements IPlayerCapability {

    private static final String TAG = "AudioGradientCapability";

    /**
     * Created on the first start and set back to null by stopGradientAudio, so it is null before
     * any start and after any stop.
     */
    private ValueAnimator mAudioGradientAnimator;

    private long mDuration;

    /**
     * Target volume the fade ends at; 1.0f unless the bundle key FLOAT_DST_VOLUME replaces it.
     */
    private float mDstVolume = 1.0f;

    private boolean isFirstStart = true;

    public static AudioGradientCapability getCapability(long duration) {
        AudioGradientCapability audioGradientCapability = new AudioGradientCapability();
        audioGradientCapability.setDuration(duration);
        return audioGradientCapability;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void startGradientAudio(IPlayerManager playerManager) {
        // The flag is cleared after the first start and nothing sets it again, so a later message
        // 1 on this instance, even after a stop, starts no new fade.
        if(isFirstStart) {
            mAudioGradientAnimator = ValueAnimator.ofFloat(0, mDstVolume);
            // The fade time is capped at the media duration and written back to the field; for
            // example, 5000 ms requested for 3000 ms media gives a 3000 ms fade.
            mDuration = Math.min(mDuration,  playerManager.getDuration());
            PlayerLogger.d(TAG, "", " duration " + mDuration);
            mAudioGradientAnimator.setDuration(mDuration);
            mAudioGradientAnimator.addUpdateListener(animation -> {
                // The volume comes from the animated value, so it climbs from 0 to mDstVolume.
                float curVolume = (float) animation.getAnimatedValue();
                PlayerLogger.d(TAG, "", " curVolume " + curVolume);
                playerManager.setVolume(curVolume, curVolume);
            });
            mAudioGradientAnimator.start();
            isFirstStart = false;
        }
    }

    public void stopGradientAudio() {
        if (mAudioGradientAnimator != null) {
            mAudioGradientAnimator.cancel();
        }
        // Cleared even when already null, so calling stop again or before any start does nothing.
        mAudioGradientAnimator = null;
    }

    @Override
    public void setParamBundle(Bundle bundle) {
        if (bundle != null) {
            // A key missing from the bundle keeps the current value, so a partial bundle changes
            // only what it holds.
            mDstVolume = bundle.getFloat(BundleParam.FLOAT_DST_VOLUME, mDstVolume);
            mDuration = bundle.getLong(BundleParam.LONG_LAST_DURATION, mDuration);
            PlayerLogger.d(TAG, "", " volume is " + mDstVolume + " last duration " + mDuration);
        }
    }

    @Override
    public void sendEvent(int msg) {
        if (msg == 0) {
            stopGradientAudio();
        }

    }

    @Override
    public void sendEvent(int msg, IPlayerManager playerManager) {
        if (msg == 1) {
            startGradientAudio(playerManager);
        }
    }

    @Override
    public void sendEvent(int msg, IRenderView renderView) {

    }

    public interface BundleParam {
        String FLOAT_DST_VOLUME = "float_dst_volume";
        String LONG_LAST_DURATION = "long_last_duration";
    }
}
