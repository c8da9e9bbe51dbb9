/*
 * Tracks playback progress and buffering from player events and emits -99019 progress commands.
 * Event -99099 gives a position, a playable duration and a buffer position, from which a buffer
 * percentage capped at 100 is derived and reported. -99098 only updates the stored buffer
 * percentage, and -99016 reports the position as equal to the duration. Reports are dropped unless
 * the play state is positive and the player counts as prepared. Depending on a flag, prepared is
 * read either from the controller parameters or from hasPrepared, which -99086 sets and -99118 and
 * -99007 clear.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.module;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;

public class ProgressModule extends BaseModule {

    /**
     * Updated only from -99019 bundles and reset to 0 on -99118 and -99007.
     */
    private long currentPosition;
    /**
     * Kept between 0 and 100 by the clamping in the -99098 case.
     */
    private long bufferPercent;

    private boolean fixVideoStateEnabled;
    /**
     * Volatile so that a write made by onEvent is seen by reportProgress on any thread.
     */
    private volatile boolean hasPrepared;

    public ProgressModule(PlayerController controller) {
        super(controller);
        fixVideoStateEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_video_state_anr_0699", false);
    }

    private void reportProgress(long curPos, long duration, long bufferPercent) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }

        // Chooses between the local flag and the controller's parameter lookup, depending on
        // fixVideoStateEnabled.
        boolean hasPrepared = fixVideoStateEnabled ? this.hasPrepared : controller.getParameter(103).getBoolean("bool_has_prepared");
        if (controller.getPlayState() <= 0 || !hasPrepared) {
            return;
        }
        // A duration of zero or less is never reported, for example during a live stream with no
        // known length.
        if (duration <= 0) {
            return;
        }
        Bundle bundle = BundlePool.obtain();
        bundle.putLong("long_cur_pos", curPos);
        bundle.putLong("long_duration", duration);
        bundle.putLong("long_buffer_percent", bufferPercent);
        dispatchCommand(-99019, bundle);
    }

    public long getBufferPercent() {
        return bufferPercent;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void onEvent(int event, Bundle bundle) {
        PlayerController controller = getController();
        if (controller == null) {
            return;
        }
        long percent;
        switch (event) {
            case -99099: {
                long seconds = 0;
                long totalCanPlayDuration = 0;
                long bufferPos = 0;
                if (bundle != null) {
                    seconds = bundle.getLong("last_play_position", 0);
                    totalCanPlayDuration = bundle.getLong("file_can_play_duration", 0);
                    bufferPos = bundle.getLong("buffering_position", 0);
                    bufferPos = bufferPos < 0 ? 0 : bufferPos;
                    // For example, buffer 30000 of a playable 120000 gives 25. A buffer beyond the
                    // playable length is clamped to 100, and a playable length of 0 gives 0.
                    percent = totalCanPlayDuration > 0 ? 100 * bufferPos / totalCanPlayDuration : 0;
                    percent = percent < 100 ? percent : 100;
                    reportProgress(seconds, totalCanPlayDuration, percent);
                }
                break;
            }
            case -99098:
                // Read as an int, with a null bundle giving 0. For example, position 50 with a
                // duration of 200 gives 25.
                long index = bundle != null ? bundle.getInt("buffering_pos") : 0;
                index = index < 0 ? 0 : index;
                long duration = controller.getDuration();
                percent = duration > 0 ? 100 * index / duration : 0;
                percent = percent < 100 ? percent : 100;
                bufferPercent = percent;
                break;
            case -99019:
                if (bundle != null) {
                    currentPosition = bundle.getLong("long_cur_pos");
                }
                break;
            case -99016:
                duration = controller.getDuration();
                long buffer = controller.getBufferedPosition();
                // Marks the end of playback: position and duration are both the duration, and the
                // buffered position is passed as the third argument without converting it to a
                // percentage.
                if (duration > 0) {
                    reportProgress(duration, duration, buffer);
                }
                break;
            case -99086:
                hasPrepared = true;
                break;
            // Both events reset the position and the prepared flag, so progress stops until the
            // next -99086.
            case -99118:
            case -99007: {
                currentPosition = 0;
                hasPrepared = false;
                break;
            }
            default:
                break;
        }
    }
}
