/*
 * Integer group ids pick the report group that a KVInfo subclass feeds through its super
 * constructor. The nested interfaces hold numeric codes as Strings, matching the String values
 * that the tag maps carry.
 */
package meco.statistic.kv;

public interface KVReportConstants {
    int GROUP_ID_BASIC_INFO = 10139;
    int GROUP_ID_INIT_TIMECOST = 10140;
    int GROUP_ID_WEBVIEW_INIT_TIMECOST = 10141;
    int GROUP_ID_COMP_UPDATE_TIMECOST = 10142;
    int GROUP_ID_COMP_VERIFY_TIMECOST = 10143;
    int GROUP_ID_SO_VERIFY_INFO = 10144;
    int GROUP_ID_COMP_COVER = 10934;

    interface GroupWebViewInitTimecost {
        String WEBVIEW_TYPE_MECO = "1";
        String WEBVIEW_TYPE_X5 = "2";
        String WEBVIEW_TYPE_SYSTEM = "3";

        String COLD_START_IS = "1";
        String COLD_START_NOT = "2";
    }

    interface GroupSoVerifyInfo {

        String RESULT_SUCCESS = "1";
        String RESULT_FAILED = "2";
    }
}
