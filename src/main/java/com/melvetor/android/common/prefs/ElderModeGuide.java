/*
 * Stores, per current session user, when the guide to the elder-mode settings page was last shown
 * and how many times it has been shown. Each key is a fixed prefix with the user id appended, so a
 * different user reads a separate pair of values. Unset values read as 0.
 */
package com.melvetor.android.common.prefs;

import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;

public class ElderModeGuide {

    private static StoreFactory.Store elderModePrefs;

    public static StoreFactory.Store getPrefs() {

        // The store is opened on first use and kept in the static field for later calls.
        if (elderModePrefs == null) {
            elderModePrefs = StoreManager.getInstance().getStore("station_elder_mode", true);
        }
        return elderModePrefs;
    }

    public static void setLastGuideTime(long guideTime) {
        getPrefs().putLong(lastGuideTimeKey(), guideTime);
    }

    public static long getLastGuideTime() {
        return getPrefs().getLong(lastGuideTimeKey(), 0);
    }

    public static void setGuideTimes(int guideTimes) {
        getPrefs().putInt(guideTimesKey(), guideTimes);
    }

    public static int getGuideTimes() {
        return getPrefs().getInt(guideTimesKey(), 0);
    }

    private static String lastGuideTimeKey() {
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        return "last_guide_to_elder_modify_page_time" + userId;
    }

    private static String guideTimesKey() {
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        return "guide_to_elder_modify_page_times" + userId;
    }
}
