/*
 * Funnels every shorthand into report: a missing tag version or error text becomes an empty string
 * and missing params become null, so implementations write only report.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import java.util.Map;

public interface Reporter {

    default void reportCode(int result) {
        reportCodeMessage(result, "");
    }

    default void reportCodeMessage(int result, String error) {
        reportTagMessage("", result, error);
    }

    default void reportTagCode(String tagVersion, int result) {
        reportTagMessage(tagVersion, result, "");
    }

    default void reportWithParams(int result, String error, Map<String, String> params) {
        report("", result, error, params);
    }

    //返回码上报
    default void reportTagMessage(String tagVersion, int result, String error) {
        report(tagVersion, result, error, null);
    }

    void report(String tagVersion, int result, String error, Map<String, String> params);
}
