/*
 * Translates raw player event and data codes into the public listener codes, then hands each
 * callback to an optional typed listener and an optional PlayCallbackAdapter, either of which may
 * be null. Event dispatch can suppress repeats: a set of already delivered milestone codes
 * persists across calls until reset() clears it, so reset() belongs between playbacks. Error codes
 * pass through unchanged, while data codes are mapped and delivered even when the mapping fails.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayListenerHandler {
    /**
     * Appending the identity hash lets log lines from separate handler instances be told apart.
     */
    private final String tag = "PlayListenerHandler@" + NullSafeOps.safeObjectHashCode(this);

    /**
     * Milestone codes that, when dedupe is requested, are delivered at most once until reset; the
     * two buffering codes are the exception and alternate instead.
     */
    private List<Integer> dedupeEvents = Arrays.asList(
        IPlayEventListener.EVENT_ON_PREPARED,
        IPlayEventListener.EVENT_ON_VIDEO_RENDER_START,
        IPlayEventListener.EVENT_ON_VIDEO_FIRST_START_PLAYING,
        IPlayEventListener.EVENT_ON_BUFFERING_START,
        IPlayEventListener.EVENT_ON_AUDIO_RENDER_START,
        IPlayEventListener.EVENT_ON_PREPARE_START,
        IPlayEventListener.EVENT_ON_REALLY_START,
        IPlayEventListener.EVENT_ON_BUFFERING_END
    );

    /**
     * Mapped codes already delivered under dedupe, the only state shared across dispatchEvent
     * calls.
     */
    private Set<Integer> activeEvents = new HashSet<>();

    // Maps inner player event codes to the public IPlayEventListener codes.
    private int mapEventCode(int event) {
        // Any code not listed yields -1, which dispatchEvent drops without logging.
        switch (event) {
            case -99018:
                return IPlayEventListener.EVENT_ON_PREPARED;
            case -99015:
                return IPlayEventListener.EVENT_ON_VIDEO_RENDER_START;
            case -99016:
                return IPlayEventListener.EVENT_ON_PLAY_COMPLETE;
            case -99032:
                return IPlayEventListener.EVENT_ON_VIDEO_FIRST_START_PLAYING;
            case -99014:
                return IPlayEventListener.EVENT_ON_SEEK_COMPLETE;
            case -99010:
                return IPlayEventListener.EVENT_ON_BUFFERING_START;
            case -99011:
                return IPlayEventListener.EVENT_ON_BUFFERING_END;
            case -99019:
                return IPlayEventListener.EVENT_ON_TIMER_UPDATE;
            case -99052:
                return IPlayEventListener.EVENT_ON_AUDIO_FOCUS_CHANGE;
            case -99118:
                return IPlayEventListener.EVENT_ON_PREPARE_START;
            case -99071:
                return IPlayEventListener.EVENT_ON_VIDEO_DISPLAED;
            case -99075:
                return IPlayEventListener.EVENT_ON_REALLY_START;
            case -99017:
                return IPlayEventListener.EVENT_ON_VIDEO_SIZE_CHANGE;
            case -99077:
                return IPlayEventListener.EVENT_ON_VIDEO_LOOP_BEGIN;
            case -99021:
                return IPlayEventListener.EVENT_ON_AUDIO_RENDER_START;
            case -99089:
                return IPlayEventListener.EVENT_ON_WILL_DESTROY;
            case -99004:
                return IPlayEventListener.EVENT_ON_START;
            case -99005:
                return IPlayEventListener.EVENT_ON_PAUSE;
            case -99009:
                return IPlayEventListener.EVENT_ON_DESTROY;
            case -99007:
                return IPlayEventListener.EVENT_ON_STOP;
            default:
                return -1;
        }
    }

    // Maps inner player data codes to the public IPlayDataListener codes.
    private int mapDataCode(int dataCode) {
        // Unknown codes return -1, and dispatchData still forwards that -1 to the listeners.
        switch (dataCode) {
            case -77001:
                return IPlayDataListener.DATA_ON_SEI;
            case -77004:
                return IPlayDataListener.DATA_ON_TEXTURE;
            case -77003:
                return IPlayDataListener.DATA_ON_PCM;
            default:
                return -1;
        }
    }

    public void dispatchEvent(IPlayEventListener playEventListener, PlayCallbackAdapter callbackListener, int event, Bundle extra, boolean needDedupe) {
        int mappedCode = mapEventCode(event);
        // Unmapped events never reach the listeners and never touch the dedupe state.
        if (mappedCode == -1) {
            return;
        }
        if (needDedupe) {
            // Example: a second EVENT_ON_PREPARED after the first is dropped here until reset()
            // runs.
            if (dedupeEvents.contains(mappedCode) && activeEvents.contains(mappedCode)) {
                PlayerLogger.i(tag, "", "hide same message: " + mappedCode);
                return;
            } else if (mappedCode == IPlayEventListener.EVENT_ON_BUFFERING_START && !activeEvents.contains(IPlayEventListener.EVENT_ON_REALLY_START)) {
                // do not show buffer_start, until receive really start.
                PlayerLogger.i(tag, "", "hide same message: buffering_start");
                // A buffering start dropped before really-start is not recorded, so the first one
                // after really-start still passes.
                return;
            } else if (mappedCode == IPlayEventListener.EVENT_ON_BUFFERING_END  && !activeEvents.contains(IPlayEventListener.EVENT_ON_BUFFERING_START)) {
                // do not show buffer_end, until buffer_start is shown.
                PlayerLogger.i(tag, "", "hide same message: buffering_end");
                return;
            }
        }

        // Timer-update events (-99019) skip this log line; other delivered events are logged with
        // their extras.
        if (event != -99019 &&
            event != -99099){
            PlayerLogger.i(tag, "", "dispatch event to biz: " + mappedCode + " " + extra);
        }
        // Recording happens before the listeners run, so a listener that re-enters dispatchEvent
        // with the same code already sees it as delivered.
        if (needDedupe && dedupeEvents.contains(mappedCode)) {
            if (mappedCode == IPlayEventListener.EVENT_ON_BUFFERING_END) {
                // Trace: REALLY_START, BUFFERING_START, BUFFERING_END, BUFFERING_START all pass,
                // because each buffering code clears its opposite before being recorded, while two
                // starts or two ends in a row are dropped.
                activeEvents.remove(IPlayEventListener.EVENT_ON_BUFFERING_START);
            } else if (mappedCode == IPlayEventListener.EVENT_ON_BUFFERING_START) {
                activeEvents.remove(IPlayEventListener.EVENT_ON_BUFFERING_END);
            }
            activeEvents.add(mappedCode);
        }

        // The typed listener runs before the adapter, and both receive the same mapped code and
        // extras.
        if (playEventListener != null) {
            playEventListener.onPlayerEvent(mappedCode, extra);
        }
        if (callbackListener != null) {
            callbackListener.onPlayerEvent(mappedCode, extra);
        }
    }

    public void reset() {
        // Clearing lets every milestone fire again and puts buffering start back behind the
        // really-start gate.
        activeEvents.clear();
    }

    public void dispatchError(IPlayErrorListener playErrorListener, PlayCallbackAdapter callbackListener, int errCode, Bundle extra) {
        if (playErrorListener != null) {
            playErrorListener.onError(errCode, extra);
        }
        if (callbackListener != null) {
            callbackListener.onError(errCode, extra);
        }
    }

    public void dispatchData(IPlayDataListener playDataListener, PlayCallbackAdapter callbackListener, int dataCode, byte[] data, Bundle extra) {
        int mappedCode = mapDataCode(dataCode);
        if (playDataListener != null) {
            playDataListener.onPlayerData(mappedCode, data, extra);
        }
        if (callbackListener != null) {
            callbackListener.onPlayerData(mappedCode, data, extra);
        }
    }
}
