/*
 * Turns player events into metric reports. The public reportEvent copies the common string and
 * float fields into fresh maps and adds fields chosen by the event code. It then hands them to the
 * private reportEvent, which stamps the event code and a sequence number and sends the maps either
 * to the common metrics group or, as a custom report, to the video group. Per-playback state
 * (stall index, last cumulative stall time, running averages, seek counters) is updated on
 * buffering end and zeroed on stop or error. passPlayStallParams exposes the averages, and
 * saveBitRate feeds event 14.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;

public class PlayerEventReporter extends PDDPlayerBaseReporter {
    private static final String TAG = "PlayerEventReporter";
    private static final int GROUP_ID = 10336;
    private static final int VIDEO_GROUP_ID = 70036;
    /**
     * Per-instance hash used as the log prefix, so log lines from several player instances can be
     * told apart.
     */
    private String LOG_PREFIX = "" + SafeCalls.hashCode(this);
    private int mStallIndex;
    /**
     * Cumulative stall duration recorded at the last counted stall; each new stall reports only
     * the growth over this value.
     */
    private float mBeforeStallDuration;
    private long mBeforePlayDuration;
    private long mAvgStallDuration;
    private long mAvgPlayDuration;
    private int mAccurateSeekIndex;
    private int mSeekBufferingIndex;
    private long mCurBitrate;
    private long mNxtBitrate;

    // play scenarios 1 and 3 go to the video group, any other known scenario to the common group
    private boolean isNotVideo(HashMap<String, Float> floatParams) {
        Float throwAwayPlayerBase = SafeCalls.get(floatParams, "play_scenario");
        // A missing play_scenario makes this return false, so such reports are routed to the video
        // group.
        return throwAwayPlayerBase != null && UnboxGuard.floatValue(throwAwayPlayerBase) != 1.0F &&
                UnboxGuard.floatValue(throwAwayPlayerBase) != 3.0F;
    }

    /**
     * report event receive from player.
     *
     * @param stringParams string params.
     * @param floatParams  float params.
     */
    public void reportEvent(int what, HashMap<String, String> stringParams,
                            HashMap<String, Float> floatParams, HashMap<String , Long> extraParams) {
        // Fresh maps hold only the common keys plus the event-specific ones, so the caller's full
        // maps are never sent as they are.
        HashMap<String, String> stringParamsTmp = new HashMap<>();
        HashMap<String, Float> floatParamsTmp = new HashMap<>();

        IPlayerReporter.CommonKey.passCommonStringParams(stringParams, stringParamsTmp);
        IPlayerReporter.CommonKey.passCommonFloatParams(floatParams, floatParamsTmp);

        switch (what) {
            case 4: //buffering end
                checkPlayStallPs(floatParamsTmp, floatParams, extraParams);
                break;
            case 3: //stall
                // Stamps the index of the stall now starting without advancing it; the index only
                // moves on buffering end in checkPlayStallPs, so a stall and its end share one
                // index.
                SafeCalls.put(floatParamsTmp, "stall_index", (float) mStallIndex);
                break;
            default:
                break;
            case 12: //enter background
                SafeCalls.put(floatParamsTmp, "enter_bg_time",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(extraParams, "enter_bg_time")));
                break;
            case 13: //enter foreground
                SafeCalls.put(floatParamsTmp, "enter_fg_time",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(extraParams, "enter_fg_time")));
                SafeCalls.put(floatParamsTmp, "enter_bg_duration",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(extraParams, "enter_bg_duration")));
                break;
            case 14:
                SafeCalls.put(floatParamsTmp, "cur_btr", (float)mCurBitrate);
                SafeCalls.put(floatParamsTmp, "nxt_btr", (float)mNxtBitrate);
                break;
            case 18:
                SafeCalls.put(floatParamsTmp, "accurate_seek_duration",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(floatParams, "accurate_seek_duration")));
                SafeCalls.put(floatParamsTmp, "accurate_seek_result",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(floatParams, "accurate_seek_result")));
                // Post-increment, so the first accurate seek of a playback reports index 0. The
                // copied keys are then removed from the caller's map, so a later event built from
                // the same map does not carry them.
                SafeCalls.put(floatParamsTmp, "accurate_seek_index", (float)(mAccurateSeekIndex++));
                floatParams.remove("accurate_seek_duration");
                floatParams.remove("accurate_seek_result");
                break;
            case 16:
                SafeCalls.put(floatParamsTmp, "seek_buffering_duration",
                    IPlayerReporter.getFloatValSafely(SafeCalls.get(floatParams, "seek_buffering_duration")));
                SafeCalls.put(floatParamsTmp, "seek_dst_pos",
                        IPlayerReporter.getFloatValSafely(SafeCalls.get(floatParams, "seek_dst_pos")));
                // Same pattern as accurate seek: the first seek buffering reports index 0, and the
                // source keys are cleared afterwards.
                SafeCalls.put(floatParamsTmp, "seek_buffering_index", (float)(mSeekBufferingIndex++));
                floatParams.remove("seek_buffering_duration");
                floatParams.remove("seek_dst_pos");
                break;
            case 10: //error
                SafeCalls.put(floatParamsTmp, "error_code", SafeCalls.get(floatParams, "error_code"));
                SafeCalls.put(stringParamsTmp, "error_code_str", SafeCalls.get(stringParams, "error_code_str"));
                // falls through: the stop durations are reported with the error too
            case 11: //stop
                SafeCalls.put(floatParamsTmp, "stall_duration", SafeCalls.get(floatParams, "stall_duration"));
                SafeCalls.put(floatParamsTmp, "slow_play_duration", SafeCalls.get(floatParams, "slow_play_duration"));
                SafeCalls.put(floatParamsTmp, "fast_play_duration", SafeCalls.get(floatParams, "fast_play_duration"));
                SafeCalls.put(floatParamsTmp, "abnormal_total_stall_duration",
                        SafeCalls.get(floatParams, "abnormal_total_stall_duration"));
                //init index and avg stall & play duration of each play when stop.
                mStallIndex = 0;
                mBeforeStallDuration = 0;
                mBeforePlayDuration = 0;
                mAvgStallDuration = 0;
                mAvgPlayDuration = 0;
                // Seek counters restart too, so the next playback again numbers its seeks from 0.
                mAccurateSeekIndex = 0;
                mSeekBufferingIndex = 0;
                break;
        }

        // The private overload adds event and sequence_id to the temp maps and chooses the
        // destination.
        reportEvent(what, stringParamsTmp, floatParamsTmp);
    }

    /**
     * check play/stall params.
     *
     * @param floatParamsTmp   float params
     * @param floatParams      float params from player.
     * @param extraParams      long params.
     */
    private void checkPlayStallPs(HashMap<String, Float> floatParamsTmp,
                                  HashMap<String, Float> floatParams, HashMap<String , Long> extraParams) {
        // Example: old_stall_duration 1500 with 1000 saved gives stall_duration_ps 500. An
        // old_playing_duration stamp 4000 ms before now gives playing_duration_ps 4000. Both are
        // fed into the running averages with the current stall index, and then the index advances.
        Float stallDurationNow = SafeCalls.get(floatParams, "old_stall_duration");
        mBeforePlayDuration = 0;
        Long oldPlayingDuration = SafeCalls.get(extraParams, "old_playing_duration");
        // A missing start stamp yields 0, which fails the check below, so no sample is taken for
        // that buffering end.
        mBeforePlayDuration = oldPlayingDuration == null ? 0 : System.currentTimeMillis() - UnboxGuard.longValue(oldPlayingDuration);
        // Only a strict growth in cumulative stall time counts, so a repeated or smaller value
        // adds no sample and leaves the index unchanged.
        if (stallDurationNow != null && UnboxGuard.floatValue(stallDurationNow) > mBeforeStallDuration && mBeforePlayDuration > 0) {
            float stallDurationPs = UnboxGuard.floatValue(stallDurationNow) - mBeforeStallDuration;
            mBeforeStallDuration = UnboxGuard.floatValue(stallDurationNow);
            mAvgStallDuration = IPlayerReporter.getAvg(mAvgStallDuration, (long) stallDurationPs, mStallIndex);
            mAvgPlayDuration = IPlayerReporter.getAvg(mAvgPlayDuration, mBeforePlayDuration, mStallIndex);

            SafeCalls.put(floatParamsTmp, "stall_duration_ps", stallDurationPs);
            SafeCalls.put(floatParamsTmp, "playing_duration_ps", (float) mBeforePlayDuration);
            SafeCalls.put(floatParamsTmp, "stall_index", (float) mStallIndex);
            mStallIndex++;
        }
        // Cleared so the play duration only lives for the span of one call.
        mBeforePlayDuration = 0;
    }

    /**
     * finally report event.
     *
     * @param floatParams float params.
     */
    private void reportEvent(int what, HashMap<String, String> stringParams, HashMap<String, Float> floatParams) {
        SafeCalls.put(floatParams, "event", (float) what);
        // The counter is advanced before use, so consecutive reports from this instance never
        // share a sequence_id.
        SafeCalls.put(floatParams, "sequence_id", (float) (++mSequenceId));
        PlayerLogger.i(TAG, LOG_PREFIX, "report event map is " + stringParams + "\n" + floatParams);

        // Common group goes through the key-value metrics call; the video group is built as a
        // custom report with the strings as tags.
        if (isNotVideo(floatParams)) {
            ITracker.cmtKV().reportMetrics(GROUP_ID, stringParams, floatParams);
        } else {
            ITracker.PMMReport().reportCustom(new CustomReport.CustomReportBuilder().setReportId(VIDEO_GROUP_ID)
                    .setTags(stringParams).setFloatFields(floatParams).build());
        }
    }

    public void passPlayStallParams(HashMap<String, Float> floatParams) {
        // Averages are passed only once at least one stall has been counted since the last stop or
        // error; before that they are still zero.
        if (floatParams != null && mStallIndex > 0) {
            SafeCalls.put(floatParams, "avg_playing_duration_ps", (float) mAvgPlayDuration);
            SafeCalls.put(floatParams, "avg_stall_duration_ps", (float) mAvgStallDuration);
        }
    }

    /**
     * The stored values are read only when event 14 is reported.
     */
    public void saveBitRate(long curBitrate, long nxtBitrate){
        mCurBitrate = curBitrate;
        mNxtBitrate = nxtBitrate;
    }
}
