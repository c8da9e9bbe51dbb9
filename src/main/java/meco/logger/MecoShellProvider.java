/*
 * Supplies MecoShell with version strings, crash info, user agent, extra component data and
 * per-page CPU time maps.
 */
package meco.logger;

import java.util.Map;

public interface MecoShellProvider {
    String getMecoCoreVersion();

    String getChromiumVersion();

    Map<String, String> getCompExtraData();

    String getCrashInfo();

    int getMecoSDKVersion();

    String getMecoUserAgent();

    Map<String, Long> getPageCpuTimeMap();
}
