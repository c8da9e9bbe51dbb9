/*
 * Reads and writes general station settings directly in the plain app-info store, with no
 * migration step. Phone, user type, org code, printer name and the cold-start report version use
 * global keys. The last singer and the excite-dialog show time append the current session user id,
 * so each user keeps its own value. Unset values read as "", 0 or 0L.
 */
package com.melvetor.android.common.prefs;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;

public class StationPrefs {
    public static KvStore getPrefs() {
        return PrefsHolder.getAppInfo();
    }

    public static String getUserPhone() {
        return getPrefs().getString("station_user_phone", "");
    }

    public static void setUserPhone(String userPhone) {
        getPrefs().putString("station_user_phone", userPhone);
    }

    public static int getUserType() {
        return getPrefs().getInt("station_user_type", 0);
    }

    public static void setUserType(int userType) {
        getPrefs().putInt("station_user_type", userType);
    }

    public static void setOrgCode(String orgCode) {
        getPrefs().putString("station_org_code", orgCode);
    }

    public static String getOrgCode() {
        return getPrefs().getString("station_org_code", "");
    }

    public static void setPrinterName(String name) {
        getPrefs().putString("connect_printer_name", name);
    }

    public static String getPrinterName() {
        return getPrefs().getString("connect_printer_name", "");
    }

    public static void setLastSinger(String singer) {
        // The user id is taken at call time, so a user switch between set and get reads a
        // different key.
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        getPrefs().putString("station_last_singer" + userId, singer);
    }

    public static String getLastSinger() {
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        return getPrefs().getString("station_last_singer" + userId, "");
    }

    public static void setLastColdStartReportVersion(String version) {
        getPrefs().putString("last_cold_start_report_version", version);
    }

    public static String getLastColdStartReportVersion() {
        return getPrefs().getString("last_cold_start_report_version", "");
    }

    public static void setExciteDialogShowTime(long time) {
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        // For example, user id "42" gives the key "excite_dialog_show_time42". A dialog that has
        // never been shown reads 0.
        getPrefs().putLong("excite_dialog_show_time" + userId, time);
    }

    public static long getExciteDialogShowTime() {
        String userId = AppSession.getInstance().getCurrentUser().getUserId();
        return getPrefs().getLong("excite_dialog_show_time" + userId, 0);
    }
}
