package com.valdanor.station.util;

import com.valdanor.core.ab.AbTest;

/**
 * Startup A/B switches of the long link (Titan).
 */
public class StationAbUtil {

    /** Whether Titan gets a task info handler for this process after init (off by default). */
    public static boolean isTaskInfoHandlerEnabled() {
        return AbTest.isTrue("ab_station_titan_task_info_handler_22200", false);
    }
}
