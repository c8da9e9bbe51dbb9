/*
 * Hooks that a request monitor uses to query app and network state and to send reports. Every
 * method except enableMonitor has a default, so an implementer only has to supply that one. The
 * defaults do nothing or return neutral values: foreground is true, the checks are false, the
 * operator is null and the net type is 0.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import java.util.Map;

public interface IRequestMonitorHelper {

    default boolean isForeground() {
        return true;
    }

    default boolean enableReportWithPath(String path) {
        return false;
    }

    /**
     * The default drops the task without running it; postTask and postTaskDelay do nothing unless
     * overridden.
     */
    default void postTask(Runnable task) {
    }

    default void postTaskDelay(Runnable task, long delay) {
    }

    default void reportScheduleHost(Map<String, String> stringMap, Map<String, String> map1, Map<String, Long> map2) {
    }

    default boolean isHostMatched(String host) {
        return false;
    }

    default String getSimOperator() {
        return null;
    }

    default boolean isValidOperatorCode(String operatorCode) {
        return false;
    }

    default int getStatisticsNetType() {
        return 0;
    }

    /**
     * Returns a new TimeLimit, built with its no-argument constructor, on each call.
     */
    default RequestTimeCostMonitor.TimeLimit getTimeLimit() {
        return new RequestTimeCostMonitor.TimeLimit();
    }

    default boolean isLocalVip(String host) {
        return false;
    }

    boolean enableMonitor();

    default boolean reportApi() {
        return false;
    }

    default void reportCoreApi(Map<String, String> stringMap, Map<String, String> map1, Map<String, Long> map2) {
    }

    default void report(Map<String, String> stringMap, Map<String, String> map1, Map<String, Long> map2) {
    }

    default void reportBadCase(Map<String, String> stringMap, Map<String, String> map1, Map<String, Long> map2) {
    }

    default void reportError(Map<String, String> stringMap) {
    }

    default boolean ignoreSampling(String method) {
        return false;
    }

}
