package com.valdanor.pinduoduo.apm.common.api;

import java.util.Map;

/**
 * Something that adds its own key-value pairs to a crash, ANR or lag report.
 */
public interface ExceptionExtrasProvider {

    /** The pairs added to every report; null adds nothing. */
    default Map<String, String> getExtraInfo() {
        return null;
    }

    /** The pairs added to the report of this throwable; by default the same as getExtraInfo. */
    default Map<String, String> getExceptionExtras(Throwable throwable) {
        return getExtraInfo();
    }
}
