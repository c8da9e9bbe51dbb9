/*
 * Fills an AnrCause from pending message strings; returning true ends the search.
 */
package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;

public interface PendingMessageCauseParser {

    boolean parse(String[] pendingMessages, AnrCause anrCause);
}
