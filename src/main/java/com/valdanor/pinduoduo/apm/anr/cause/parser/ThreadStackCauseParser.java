/*
 * Fills an AnrCause from captured thread stacks; this is the last source tried, and returning true
 * ends the search.
 */
package com.valdanor.pinduoduo.apm.anr.cause.parser;

import com.valdanor.pinduoduo.apm.anr.CatonItem;
import com.valdanor.pinduoduo.apm.anr.cause.AnrCause;

import java.util.List;

public interface ThreadStackCauseParser {

    boolean parse(List<CatonItem> threadStacks, AnrCause anrCause);
}
