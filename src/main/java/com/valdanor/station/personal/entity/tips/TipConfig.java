/*
 * Holds bubble tip rules keyed by scene and picks the icon to show for a given scene; getTip walks
 * tipMap.setting and returns the first usable match.
 */
package com.valdanor.station.personal.entity.tips;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;

public class TipConfig {
    @SerializedName("tip_map")
    public TipMap tipMap;

    /**
     * Returns null for a null or empty scene, a missing map or rule list, or no match. Null rules
     * are skipped, and a rule whose scene matches but has show false or no icon does not end the
     * search. For example, rules [scene a, hidden] followed by [scene a, shown, icon X] give X for
     * scene a.
     */
    public TipIcon getTip(String scene) {
        if (android.text.TextUtils.isEmpty(scene)) {
            return null;
        }
        if (tipMap != null && tipMap.setting != null) {
            Iterator sceneIt = NullSafeOps.safeListIterator(tipMap.setting);
            while (sceneIt.hasNext()) {
                TipRule perScene = (TipRule) sceneIt.next();
                if (perScene == null) {
                    continue;
                }
                if (NullSafeOps.safeStringEquals(scene, perScene.scene)) {
                    if (perScene.show && perScene.tipsRedDot != null) {
                        return perScene.tipsRedDot;
                    }
                }
            }

        }
        return null;
    }

    public static class TipMap {
        @SerializedName("setting")
        public List<TipRule> setting;
    }

    public static class TipRule {
        @SerializedName("scene")
        public String scene;

        @SerializedName("show")
        public boolean show;

        @SerializedName("tips_red_dot")
        public TipIcon tipsRedDot;
    }

    public static class TipIcon {
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("width")
        public float width;
        @SerializedName("height")
        public float height;

    }
}
