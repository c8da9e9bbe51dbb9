/*
 * Turns player events, keyed by an integer type, into metrics reports. The public reportEvent
 * copies common parameters into fresh maps and adds per-type fields and counters kept on this
 * instance. The private reportEvent then stamps the type and a sequence number and picks one of
 * two tracker channels. Stall, seek and bitrate state carries across calls. Types 10 and 11 clear
 * the stall and seek counters, and event 14 reports whatever saveBitRate last stored.
 */
package com.valdanor.pdd_av_fundation.pddplayer.report;

import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.HashMap;

public class PDDPlayerEventReporter extends PDDPlayerBaseReporter {
    private final String TAG = "PDDPlayerEventReporter@" + hashCode();
    private static final int GROUP_ID = 10336;
    private static final int VIDEO_GROUP_ID = 70036;
    /**
     * Stall total already counted by earlier type 4 events; each new sample reports only the
     * growth over this value.
     */
    private float mBeforeStallDuration;
    private long mBeforePlayDuration;
    private long mAvgStallDuration;
    private long mAvgPlayDuration;
    /**
     * Seek counters stamped as the index of their event and post-incremented, so the first seek
     * event of each kind gets 0.
     */
    private int mAccurateSeekIndex;
    private int mSeekBufferingIndex;

    /**
     * Count of stall samples taken by checkPlayStallPs; while it is 0, passPlayStallParams adds
     * nothing.
     */
    private int mStallIndex;
    private long mCurBitrate;
    private long mNxtBitrate;

    /**
     * True only when play_scenario is present and is neither 1 nor 3; a missing value sends the
     * report down the custom-report path.
     */
    private boolean isNotVideo(HashMap<String, Float> floatMap) {
        boolean ret = false;
        Float playScenario = floatMap.get("play_scenario");
        if (playScenario != null && playScenario.floatValue() != 1 && playScenario.floatValue() != 3) {
            ret = true;
        }
        return ret;
    }

    /**
     * Cases that return early send right away; cases that break fall to the shared send at the
     * end, so both reach the same private reportEvent once.
     */
    public void reportEvent(int type, HashMap<String, String> stringParams, HashMap<String, Float> floatParams,
                            HashMap<String, Long> longParams) {
        HashMap<String, String> stringMap = new HashMap<>();
        HashMap<String, Float> floatMap = new HashMap<>();
        IPlayerReporter.CommonKey.passCommonStringParams(stringParams, stringMap);
        IPlayerReporter.CommonKey.passCommonFloatParams(floatParams, floatMap);
        switch (type) {
            case 12:
                floatMap.put("enter_bg_time",
                    IPlayerReporter.getFloatValSafely(longParams.get("enter_bg_time")));

                reportEvent(type, stringMap, floatMap);
                return;

            case 13:
                floatMap.put("enter_fg_time",
                    IPlayerReporter.getFloatValSafely(longParams.get("enter_fg_time")));
                floatMap.put("enter_bg_duration",
                    IPlayerReporter.getFloatValSafely(longParams.get("enter_bg_duration")));
                reportEvent(type, stringMap, floatMap);
                return;
            case 14:
                // Both values are 0 until saveBitRate has been called.
                floatMap.put("cur_btr", (float) mCurBitrate);
                floatMap.put("nxt_btr", (float) mNxtBitrate);
                reportEvent(type, stringMap, floatMap);
                return;
            case 16:
                floatMap.put("seek_buffering_duration",
                    IPlayerReporter.getFloatValSafely(floatParams.get("seek_buffering_duration")));
                floatMap.put("seek_dst_pos",
                    IPlayerReporter.getFloatValSafely(floatParams.get("seek_dst_pos")));
                // Removing these keys changes the caller's floatParams map, so code that reuses
                // that map after this call no longer sees them.
                floatMap.put("seek_buffering_index", (float) (mSeekBufferingIndex++));
                floatParams.remove("seek_buffering_duration");
                floatParams.remove("seek_dst_pos");
                break;
            case 18:
                floatMap.put("accurate_seek_duration",
                    IPlayerReporter.getFloatValSafely(floatParams.get("accurate_seek_duration")));
                floatMap.put("accurate_seek_result",
                    IPlayerReporter.getFloatValSafely(floatParams.get("accurate_seek_result")));
                floatMap.put("accurate_seek_index", (float) (mAccurateSeekIndex++));
                floatParams.remove("accurate_seek_duration");
                floatParams.remove("accurate_seek_result");
                break;
            default:
                reportEvent(type, stringMap, floatMap);
                return;
            case 2:
                // Unlike the seek cases, these values are put unchanged, so a missing key stores a
                // null value.
                floatMap.put("tcp_connect_duration",
                    floatParams.get("tcp_connect_duration"));
                floatMap.put("http_response_duration",
                    floatParams.get("http_response_duration"));
                floatMap.put("open_stream_duration",
                    floatParams.get("open_stream_duration"));
                break;
            case 4:
                checkPlayStallPs(floatMap, floatParams, longParams);
                break;
            case 10:
                floatMap.put("error_code", floatParams.get("error_code"));
                stringMap.put("error_code_str", stringParams.get("error_code_str"));
                // error events also carry the stall durations and reset the counters
            case 11:
                floatMap.put("stall_duration",
                    floatParams.get("stall_duration"));
                floatMap.put("slow_play_duration",
                    floatParams.get("slow_play_duration"));
                floatMap.put("fast_play_duration",
                    floatParams.get("fast_play_duration"));
                floatMap.put("abnormal_total_stall_duration",
                    floatParams.get("abnormal_total_stall_duration"));
                // After an error or type 11 event, stall indexes, averages and seek indexes all
                // start again from 0.
                mStallIndex = 0;
                mBeforeStallDuration = 0;
                mBeforePlayDuration = 0;
                mAvgStallDuration = 0;
                mAvgPlayDuration = 0;
                mAccurateSeekIndex = 0;
                mSeekBufferingIndex = 0;
                break;

            case 3:
                floatMap.put("stall_index", (float) mStallIndex);
                break;
        }
        reportEvent(type, stringMap, floatMap);

    }

    /**
     * Example: with 1200 stored, old_stall_duration 1500 and old_playing_duration 4000 ms ago, it
     * puts stall_duration_ps 300, playing_duration_ps 4000 and the current stall_index, stores
     * 1500, then advances the index.
     */
    private void checkPlayStallPs(HashMap<String, Float> floatMap, HashMap<String, Float> floatParams, HashMap<String, Long> longParams) {
        Float curStallDuration = floatParams.get("old_stall_duration");
        mBeforePlayDuration = 0;
        Long lastPlayingCallbackTime = longParams.get("old_playing_duration");
        if (lastPlayingCallbackTime != null) {
            mBeforePlayDuration = System.currentTimeMillis() - lastPlayingCallbackTime.longValue();
        }
        // With no growth in stall time or no positive play time, floatMap gets no ps fields and no
        // state changes except the play duration.
        if (curStallDuration != null && curStallDuration > mBeforeStallDuration && mBeforePlayDuration > 0) {
            float ps = curStallDuration - mBeforeStallDuration;
            mBeforeStallDuration = curStallDuration;
            // Both averages go to IPlayerReporter.getAvg with the index from before this sample,
            // which starts at 0.
            mAvgStallDuration = IPlayerReporter.getAvg(mAvgStallDuration, (long) ps, mStallIndex);
            mAvgPlayDuration = IPlayerReporter.getAvg(mAvgPlayDuration, mBeforePlayDuration, mStallIndex);
            floatMap.put("stall_duration_ps", ps);
            floatMap.put("playing_duration_ps", (float) mBeforePlayDuration);
            floatMap.put("stall_index", (float) mStallIndex);
            mStallIndex++;
        }
        mBeforePlayDuration = 0;
    }


    /**
     * The ++ runs before the put, so the first report from an instance carries sequence_id 1.
     */
    private void reportEvent(int type, HashMap<String, String> stringParams,
                             HashMap<String, Float> floatParams) {
        floatParams.put("event", (float) type);
        floatParams.put("sequence_id", (float) (++mSequenceId));

        PlayerLogger.i(TAG, "report event map is " + stringParams + "\n" + floatParams);
        // Non-video scenarios go to the key-value metrics group; the rest become a custom report
        // with tags from the string map and fields from the float map.
        if (isNotVideo(floatParams)) {
            ITracker.cmtKV().reportMetrics(GROUP_ID, stringParams, floatParams);
        } else {
            CustomReport map = new CustomReport.CustomReportBuilder().setReportId(VIDEO_GROUP_ID)
                .setTags(stringParams).setFloatFields(floatParams).build();
            ITracker.PMMReport().reportCustom(map);
        }
    }

    /**
     * Does nothing for a null map or before the first stall sample.
     */
    public void passPlayStallParams(HashMap<String, Float> floatMap) {
        if (floatMap != null && mStallIndex > 0) {
            floatMap.put("avg_playing_duration_ps", (float) mAvgPlayDuration);
            floatMap.put("avg_stall_duration_ps", (float) mAvgStallDuration);
        }
    }

    public void saveBitRate(long curBitRate, long nextBitRate) {
        mCurBitrate = curBitRate;
        mNxtBitrate = nextBitRate;
    }
}
