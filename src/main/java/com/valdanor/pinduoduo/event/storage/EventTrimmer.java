/*
 * Keeps the number of stored events under a cap. A task posted on the given handler counts stored
 * events, reports and trims any excess over the general config's disk cache limit, then posts
 * itself again one hour later.
 */
package com.valdanor.pinduoduo.event.storage;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.error.ErrorCode;
import com.valdanor.pinduoduo.event.error.ErrorReports;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.util.HashMap;
import java.util.Map;

public class EventTrimmer {

    public static void scheduleTrim(PddHandler eventHandler, boolean imm) {
        // imm picks a 30-second first delay instead of one hour. Later runs always wait one hour,
        // so each call to this method starts its own repeating chain.
        eventHandler.postDelayed("Event.trim", () -> trimAndReschedule(eventHandler), imm ? 30000L : 3600000L);
    }

    private static void trimOverflow() {
        EventGeneralConfig generalConfig = ConfigManager.getInstance().getGeneralConfig();
        int count = EventStorage.count();
        int overflowLimit = generalConfig.getDiskCacheLimit();
        EventLogger.infof("Event.EventStorageHelper", "trimLocalDataInternal count=%d limit=%d", count, overflowLimit);
        if (count > overflowLimit) {
            // Example: 5200 stored with a limit of 5000 reports trim_count=200 and asks storage to
            // drop 200 items.
            int overflowCount = count - overflowLimit;
            Map<String, String> attr = new HashMap<>();
            NullSafeOps.safeMapPut(attr, "trim_count", overflowCount + "");
            ErrorReports.report(ErrorCode.TRIM_DATA, attr);
            EventStorage.trim(overflowCount);
        }
    }

    private static void trimAndReschedule(PddHandler eventHandler) {
        EventTrimmer.trimOverflow();
        // Rescheduled only after trimming finishes, so runs are spaced an hour from the end of the
        // previous run. If trimOverflow throws, the chain stops.
        scheduleTrim(eventHandler, false);
    }
}
