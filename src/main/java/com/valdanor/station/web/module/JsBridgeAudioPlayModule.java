/*
 * Plays one of two named notification sounds when the web page asks. The sound is picked from the
 * numeric audioId in the JSON request, and an AB switch picks the player. setContext must run
 * before audioPlay, because playback uses the stored context's activity. Parse and playback
 * failures are caught and logged, and the callback is never invoked.
 */
package com.valdanor.station.web.module;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;

import org.json.JSONObject;

public class JsBridgeAudioPlayModule implements JsApiModule {
    public static final String TAG = "Module_audioPlay";
    private JsApiContext mJsApiContext;

    @JsInterface
    public void audioPlay(String content, JsApiCallback jsApiCallback) {
        PLog.i(TAG, "content:" + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optInt gives 0 when audioId is missing or not a number, which matches neither id, so
            // nothing plays.
            int audioId = jsonObject.optInt("audioId");
            // Both players get the same sound name for 1001 and 1002; only the player class
            // changes with the switch.
            if (AbUtils.isAudioPlayOpt()) {
                if (audioId == 1001) {
                    AudioManager2.getInstance().playByName(mJsApiContext.activity, "return_notice");
                } else if (audioId == 1002) {
                    AudioManager2.getInstance().playByName(mJsApiContext.activity, "check_price");
                }
            } else {
                if (audioId == 1001) {
                    StationAudioPlayer.getInstance().playByName(mJsApiContext.activity, "return_notice");
                } else if (audioId == 1002) {
                    StationAudioPlayer.getInstance().playByName(mJsApiContext.activity, "check_price");
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, NullSafeOps.safeExceptionMessage(e));
        }
    }


    @Override
    public void setContext(JsApiContext jsApiContext) {
        this.mJsApiContext = jsApiContext;
    }
}
