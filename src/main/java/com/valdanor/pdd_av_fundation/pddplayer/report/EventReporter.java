/*
 * Turns player lifecycle events into tracker uploads, adding per-event fields and running stall
 * and seek statistics. report() first copies the common string and float keys into fresh maps. It
 * then adds the fields picked by the event code. Finally reportEvent stamps the event code and
 * sequence number and routes the upload by play scenario. Stall count, averages and seek indexes
 * live in fields across calls and are cleared by ERROR or END, while bitrates come from
 * setBitrates before a SWITCH_PLAYER event.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeHashMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeHashMapPut;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapGet;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;
import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeObjectHashCode;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter.CommonKey;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter.EventTrackKey;
import com.valdanor.pdd_av_fundation.pddplayer.report.IPlayerReporter.PlayerLifecycleKey;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.Map;

public class EventReporter extends BaseReporter {
    /**
     * Used when the play scenario is present and is neither 1 nor 3; otherwise the upload goes
     * through reportTimer with EVENT_FALLBACK_REPORT_ID.
     */
    private static final int EVENT_REPORT_ID = 10336;
    private static final int EVENT_FALLBACK_REPORT_ID = 70036;
    private static final String TAG = "PlayerEventReporter";
    /**
     * Cumulative stall total seen at the last accepted STALL_END; each new stall's length is the
     * difference from it, and ERROR or END sets it back to 0.
     */
    private float lastStallDuration;
    // counters of stalls and seeks, stall and playing durations
    private int stallCount, seekBufferingCount, accurateSeekCount;
    private long playingDuration, avgStallDuration, avgPlayingDuration;
    private long curBtr, nxtBtr;
    /**
     * Hash code of this reporter as text, used only to tell instances apart in log lines.
     */
    private String instanceId = "" + safeObjectHashCode(this);


    /**
     * Mutates floatMap in place: the event code and the next sequence number go in as floats, so
     * the first upload of an instance carries sequence_id 1.
     */
    private void reportEvent(int event, HashMap<String, String> map, HashMap<String, Float> floatMap) {
        safeHashMapPut(floatMap, EventTrackKey.EVENT, (float) event);
        safeHashMapPut(floatMap, "sequence_id", (float) ++sequence);
        PlayerLogger.i(TAG, instanceId, "report event map is " + map + "\n" + floatMap);
        // PLAY_SCENARIO reaches floatMap only through passCommonFloatParams, so a missing scenario
        // also takes the fallback path.
        if (isCustomScenario(floatMap)) {
            TrackerToolShell.getInstance().reportEvent(EVENT_REPORT_ID, map, floatMap);
        } else {
            TrackerToolShell.getInstance().reportTimer(EVENT_FALLBACK_REPORT_ID, map, floatMap);
        }
    }

    /**
     * Works out the length of the stall just ended from the cumulative total in paramsMap and the
     * time played since the timestamp stored under OLD_PLAYING_DURATION, then folds both into
     * running averages. Example: lastStallDuration 200, total 500, stallCount 0 gives a 300 stall
     * and avgStallDuration (0*0+300)/1 = 300; a next stall of 100 with stallCount 1 gives
     * (300*1+100)/2 = 200.
     */
    private void accumulateStall(HashMap<String, Float> floatMap,
                                 Map<String, Float> paramsMap,
                                 HashMap<String, Long> longMap) {
        Float thisStalls = safeMapGet(paramsMap, PlayerLifecycleKey.OLD_STALL_DURATION);
        playingDuration = 0;
        Long lastPlayingStartTime = (Long) safeHashMapGet(longMap, PlayerLifecycleKey.OLD_PLAYING_DURATION);
        playingDuration = lastPlayingStartTime != null ?
                System.currentTimeMillis() - UnboxGuard.longValue(lastPlayingStartTime) : 0;
        // On the early-return path no stall keys are written and stallCount is not advanced, yet
        // report still uploads the event.
        if (thisStalls == null
                || !(UnboxGuard.floatValue(thisStalls) > lastStallDuration)
                || playingDuration <= 0) {
            //ignore if stall duration did not increase or playing duration is not positive
            playingDuration = 0;
            return;
        }
        float thisStall = lastStallDuration;
        lastStallDuration = UnboxGuard.floatValue(thisStalls);
        // thisStalls is reused to hold this stall's own length; longValue() below drops the
        // fraction.
        thisStalls = UnboxGuard.floatValue(thisStalls) - thisStall;
        // Averages are updated before stallCount is incremented, so count is the number of stalls
        // already averaged.
        avgStallDuration = IPlayerReporter.getAvg(avgStallDuration, thisStalls.longValue(), stallCount);
        avgPlayingDuration = IPlayerReporter.getAvg(avgPlayingDuration, playingDuration, stallCount);
        safeHashMapPut(floatMap, EventTrackKey.STALL_DURATION_PS, thisStalls);
        safeHashMapPut(floatMap, EventTrackKey.PLAYING_DURATION_PS, (float) playingDuration);
        // Zero-based, and equal to the index STALL_START sent for the same stall, since both read
        // stallCount before this increment.
        safeHashMapPut(floatMap, EventTrackKey.STALL_INDEX, (float) stallCount);
        stallCount++;
        playingDuration = 0;
    }

    /**
     * True only for a present scenario value other than 1 and 3.
     */
    private boolean isCustomScenario(HashMap<String, Float> floatMap) {
        Float scenario = (Float) safeHashMapGet(floatMap, CommonKey.PLAY_SCENARIO);
        return scenario != null && UnboxGuard.floatValue(scenario) != 1.0f && UnboxGuard.floatValue(scenario) != 3.0f;
    }

    public void report(int event, Map<String, String> paramsMap,
                       Map<String, Float> floatMaps,
                       HashMap<String, Long> longMap) {
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, Float> floatMap = new HashMap<>();
        CommonKey.passCommonStringParams(paramsMap, map);
        CommonKey.passCommonFloatParams(floatMaps, floatMap);
        // Events without a case are uploaded with only the common keys plus the event code and
        // sequence.
        switch (event) {
            case IPlayerReporter.ReportEvent.STALL_END:
                accumulateStall(floatMap, floatMaps, longMap);
                break;
            case IPlayerReporter.ReportEvent.ERROR:
                safeHashMapPut(floatMap, PlayerLifecycleKey.ERROR_CODE,
                        (Float) safeMapGet(floatMaps, PlayerLifecycleKey.ERROR_CODE));
                safeHashMapPut(map, PlayerLifecycleKey.ERROR_CODE_STR,
                        (String)safeMapGet(paramsMap, PlayerLifecycleKey.ERROR_CODE_STR));
                // an error also closes the session statistics like END
            case IPlayerReporter.ReportEvent.END:
                // Session totals are copied as given, without the 0 default the seek cases apply
                // through getFloatValSafely.
                safeHashMapPut(floatMap, PlayerLifecycleKey.STALL_DURATION, safeMapGet(floatMaps, PlayerLifecycleKey.STALL_DURATION));
                safeHashMapPut(floatMap, EventTrackKey.SLOW_PLAY_DURATION, safeMapGet(floatMaps, EventTrackKey.SLOW_PLAY_DURATION));
                safeHashMapPut(floatMap, EventTrackKey.FAST_PLAY_DURATION, safeMapGet(floatMaps, EventTrackKey.FAST_PLAY_DURATION));
                safeHashMapPut(floatMap, PlayerLifecycleKey.ABNORMAL_TOTAL_STALL_DURATION, safeMapGet(floatMaps, PlayerLifecycleKey.ABNORMAL_TOTAL_STALL_DURATION));
                // Per-session statistics restart here; curBtr, nxtBtr and sequence are kept across
                // sessions.
                stallCount = 0;
                lastStallDuration = 0;
                playingDuration = 0;
                avgStallDuration = 0;
                avgPlayingDuration = 0;
                accurateSeekCount = 0;
                seekBufferingCount = 0;
                break;
            case IPlayerReporter.ReportEvent.STALL_START:
                safeHashMapPut(floatMap, EventTrackKey.STALL_INDEX, (float) stallCount);
                break;
            case IPlayerReporter.ReportEvent.SWITCH_PLAYER:
                safeHashMapPut(floatMap, EventTrackKey.CUR_BTR, (float) curBtr);
                safeHashMapPut(floatMap, EventTrackKey.NXT_BTR, (float) nxtBtr);
                break;
            case IPlayerReporter.ReportEvent.ENTER_BG_TIME:
                // Long timestamps are turned into floats, with 0 when the key is absent.
                safeHashMapPut(floatMap, EventTrackKey.ENTER_BG_TIME,
                        IPlayerReporter.getFloatValSafely((Long) safeHashMapGet(longMap, EventTrackKey.ENTER_BG_TIME)));
                break;
            case IPlayerReporter.ReportEvent.ENTER_FG_TIME:
                safeHashMapPut(floatMap, EventTrackKey.ENTER_FG_TIME,
                        IPlayerReporter.getFloatValSafely((Long) safeHashMapGet(longMap, EventTrackKey.ENTER_FG_TIME)));
                safeHashMapPut(floatMap, EventTrackKey.ENTER_BG_DURATION,
                        IPlayerReporter.getFloatValSafely((Long) safeHashMapGet(longMap, EventTrackKey.ENTER_BG_DURATION)));
                break;
            case IPlayerReporter.ReportEvent.SEEK_BUFFERING_END: {
                safeHashMapPut(floatMap, PlayerLifecycleKey.SEEK_BUFFERING_DURATION,
                        IPlayerReporter.getFloatValSafely(safeMapGet(floatMaps, PlayerLifecycleKey.SEEK_BUFFERING_DURATION)));
                safeHashMapPut(floatMap, PlayerLifecycleKey.SEEK_BUFFERING_DST_POS,
                        IPlayerReporter.getFloatValSafely(safeMapGet(floatMaps, PlayerLifecycleKey.SEEK_BUFFERING_DST_POS)));
                // Post-increment, so the first seek after a reset gets index 0.
                safeHashMapPut(floatMap, EventTrackKey.SEEK_BUFFERING_INDEX, (float) seekBufferingCount++);
                // Removing the consumed values from the caller's map means a later
                // SEEK_BUFFERING_END without fresh values reports 0 instead of repeating these.
                floatMaps.remove(PlayerLifecycleKey.SEEK_BUFFERING_DURATION);
                floatMaps.remove(PlayerLifecycleKey.SEEK_BUFFERING_DST_POS);
            } break;
            case IPlayerReporter.ReportEvent.ACCURATE_SEEK_END: {
                safeHashMapPut(floatMap, PlayerLifecycleKey.ACCURATE_SEEK_DURATION,
                        IPlayerReporter.getFloatValSafely(safeMapGet(floatMaps, PlayerLifecycleKey.ACCURATE_SEEK_DURATION)));
                safeHashMapPut(floatMap, PlayerLifecycleKey.ACCURATE_SEEK_RESULT,
                        IPlayerReporter.getFloatValSafely(safeMapGet(floatMaps, PlayerLifecycleKey.ACCURATE_SEEK_RESULT)));
                safeHashMapPut(floatMap, EventTrackKey.ACCURATE_SEEK_INDEX, (float) accurateSeekCount++);
                floatMaps.remove(PlayerLifecycleKey.ACCURATE_SEEK_DURATION);
                floatMaps.remove(PlayerLifecycleKey.ACCURATE_SEEK_RESULT);
            } break;
            default:
                break;
        }
        reportEvent(event, map, floatMap);
    }

    /**
     * Stored until the next SWITCH_PLAYER event copies them into the upload.
     */
    public void setBitrates(long cur, long next) {
        this.curBtr = cur;
        this.nxtBtr = next;
    }

    /**
     * Writes the average stall and playing durations into the caller's map only when at least one
     * stall was counted since the last ERROR or END, so sessions without stalls get no averages.
     */
    public void appendAverages(Map<String, Float> average) {
        if (average == null || stallCount <= 0) {
            return;
        }
        safeMapPut(average, PlayerLifecycleKey.AVG_PLAYING_DURATION_PS, (float) avgPlayingDuration);
        safeMapPut(average, PlayerLifecycleKey.AVG_STALL_DURATION_PS, (float) avgStallDuration);
    }
}
