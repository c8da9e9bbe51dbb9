/*
 * Maps network type codes to report labels, and decides from an AB switch and a configured room
 * list whether a live room is reported as hot.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Arrays;

public class ReporterUtil {
    /**
     * 1 is WIFI and 5 is WAP; any unlisted code, such as 0 or 7, gives "UNKNOWN".
     */
    public static String convertReportNetWorkType(int networkType) {
        switch (networkType) {
            case -1:
                return "NONE";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            case 5:
                return "WAP";
            case 1:
                return "WIFI";
            case 6:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * False unless the AB value parses as true, roomId is non-empty and the comma list holds
     * roomId exactly. With list "101,202", room "202" matches but "20" does not.
     */
    public static boolean isHotLiveReport(String roomId) {
        boolean hotLiveReportAb = SafeCalls.safeParseBoolean(ExpConfigShell.getInstance().getConfig("ab_hot_live_report_5970", "false"));
        if (!hotLiveReportAb || TextUtils.isEmpty(roomId)) {
            return false;
        }

        String hotLiveRoomIdList = ExpConfigShell.getInstance().getExtraConfig("player_base.hot_roomId_list", "");
        if (TextUtils.isEmpty(hotLiveRoomIdList)) {
            return false;
        }

        String[] hotRoomIdArray = NullSafeOps.safeStringSplit(hotLiveRoomIdList, ",");
        if (hotRoomIdArray.length == 0) {
            return false;
        }
        return Arrays.asList(hotRoomIdArray).contains(roomId);
    }
}
