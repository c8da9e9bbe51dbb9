/*
 * Supplies a map of string fields that CrashReporter's callbacks return as extra info.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import java.util.Map;

public interface ExtraInfoProvider {
    Map<String, String> getExtraInfo();
}
