/*
 * Collects string, float and timestamp values for one playback and sends the string and float maps
 * to TrackerToolShell, with the report id chosen by the play_scenario value. Callers fill the maps
 * with putString, putFloat, addFloat, putTimestamp and fillPlayerInfo, then call reportFinal,
 * which sends at most once until reset() clears everything for the next playback. Timestamps are
 * never sent; they only decide whether video_will_play is set.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.TrackerToolShell;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;

public class PlayerControllerReporter {
    private final String tag = ("" + NullSafeOps.safeObjectHashCode(this));
    private final HashMap<String, String> stringReport = new HashMap<>();

    private final HashMap<String, Float> floatReport = new HashMap<>();

    private final HashMap<String, Long> longReport = new HashMap<>();

    private boolean reported = false;
    /**
     * Read once per process; when on, fillPlayerInfo leaves out playing_url.
     */
    public static final boolean enableUrlFix = InnerPlayerGreyUtil.isABWithMemCache("ab_report_url_fix_0646", false);

    /**
     * Scenarios 1 and 3 are unsupported; a missing play_scenario reads as -1 and so counts as
     * supported.
     */
    private boolean isSupportedScenario(int scenario) {
        return scenario != 1 &&
                scenario != 3;
    }

    public void reportEvent(int event) {
        // The event code stays in the float map afterwards, so later reports, reportFinal
        // included, carry it too.
        putFloat("event", event);
        boolean isSupported = isSupportedScenario((int) getFloat("play_scenario"));
        if (isSupported) {
            TrackerToolShell.getInstance().reportEvent(10336, stringReport, floatReport);
        } else {
            TrackerToolShell.getInstance().reportTimer(70036, stringReport, floatReport);
        }
    }

    public void putFloat(String key, float value) {
        if (TextUtils.isEmpty(key)) return;

        NullSafeOps.safeHashMapPut(floatReport, key, value);
    }

    public float getFloat(String key) {
        if (floatReport.containsKey(key)) {
            // A key mapped to null also yields -1.
            Float aFloat = (Float) NullSafeOps.safeHashMapGet(floatReport, key);
            if (aFloat != null) {
                return UnboxGuard.unboxFloat(aFloat);
            }
        }
        return -1f;
    }

    public boolean hasFloat(String key) {
        return floatReport.containsKey(key);
    }

    public void putString(String key, String value) {
        // Empty or null values are dropped, so a missing play url adds no key.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;

        NullSafeOps.safeHashMapPut(stringReport, key, value);
    }

    public void fillPlayerInfo(InnerPlayController innerPlayController) {
        // A value of -1 is skipped; any other value is summed, so calling fillPlayerInfo twice
        // doubles playing_duration.
        float playingDuration = innerPlayController.getReporter().getPlayingDur();
        if (playingDuration != -1) {
            addFloat("playing_duration", playingDuration);
        }

        //playModel
        Object playModelObj = innerPlayController.getProperty(1057).getObject("object_get_playmodel");
        if (playModelObj instanceof PlayInfo) {
            PlayInfo playInfo = (PlayInfo) playModelObj;
            putString("business_id", playInfo.getBusinessId());
            putString("sub_business_id", playInfo.getSubBusinessId());
            putString("page_from", playInfo.getPageFromId());
        }

        if (!enableUrlFix) {
            putString("playing_url", innerPlayController.getCurrentBitStream() != null ? innerPlayController.getCurrentBitStream().getPlayUrl() : null);
        }
    }

    public void reportFinal() {
        if (reported) {
            return;
        }
        //视频是否进入 prepare播放流程
        if (longReport.containsKey("stat_prepare") && (longReport.containsKey("stat_start"))) {
            NullSafeOps.safeHashMapPut(floatReport, "video_will_play", 1f);
        }
        PlayerLogger.i("PlayerControllerReporter", tag, "playcontroller float report map is: " + floatReport);
        PlayerLogger.i("PlayerControllerReporter", tag, "playcontroller string report map is: " + stringReport);

        int scenario = (int) getFloat("play_scenario");
        // Supported scenarios report to 90554, and scenarios 1 and 3 report to 90553.
        long reportId = isSupportedScenario(scenario) ? 90554 : 90553;
        TrackerToolShell.getInstance().reportTimer(reportId, stringReport, floatReport);
        // Later calls return early until reset().
        this.reported = true;
    }


    public void reset() {
        PlayerLogger.i("PlayerControllerReporter", tag, "reset");
        floatReport.clear();
        stringReport.clear();
        longReport.clear();
        reported = false;
    }

    public void putTimestamp(String key, Long timestamp) {
        if (TextUtils.isEmpty(key)) return;

        NullSafeOps.safeHashMapPut(longReport, key, timestamp);
    }

    public void addFloat(String key, Float value) {
        if (TextUtils.isEmpty(key)) return;

        // Accumulates: 1.5 stored plus 2 gives 3.5, while a new key simply takes the value.
        if (floatReport.containsKey(key)) {
            Float preValue = (Float) NullSafeOps.safeHashMapGet(floatReport, key);
            NullSafeOps.safeHashMapPut(floatReport, key, (UnboxGuard.unboxFloat(preValue) + UnboxGuard.unboxFloat(value)));
        } else {
            NullSafeOps.safeHashMapPut(floatReport, key, value);
        }
    }

}
