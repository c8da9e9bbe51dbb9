/*
 * Reporting hooks for errors and scenes, with integer report types 1 through 4 and a placeholder
 * whose two methods are empty, so every report sent to it is dropped.
 */
package com.valdanor.basiccomponent.titan;

import java.util.Map;

public interface ITitanReporter {
    String TAG = "TitanReporter";
    /**
     * Distinct type codes 1 to 4; keep them unique so a receiver can tell report kinds apart.
     */
    int TitanReportTypeTimeProfiler = 1;
    int TitanReportTypeReachablityProfiler = 2;
    int TitanReportTypeApiSeletorSence = 3;
    int TitanReportTypeSession = 4;
    ITitanReporter PLACEHOLDER_REPORTER = new ITitanReporter() {

        @Override
        public void errorReport(int type, int errCode, String errMsg, Map<String, String> properties) {

        }

        @Override
        public void titanSceneReport(int sceneType, int errCode, Map<String, String> strStrSt, Map<String, String> properties, Map<String, Float> floats, Map<String, Long> longs) {

        }
    };

    void errorReport(int type, int errCode, String errMsg, Map<String, String> properties);

    void titanSceneReport(int sceneType, int errCode, Map<String, String> strStrSt, Map<String, String> properties, Map<String, Float> floats, Map<String, Long> longs);

}
