/*
 * Fills an AnrCause from a message log; returning true ends the search.
 */
package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;

public interface MsgLogCauseParser {

    boolean parse(String msgLog, long anrTime, boolean foreground, AnrCause anrCause);

}
