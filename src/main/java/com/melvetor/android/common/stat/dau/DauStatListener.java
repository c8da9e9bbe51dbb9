package com.melvetor.android.common.stat.dau;

import com.melvetor.android.common.callback2.MapCallback;
import com.valdanor.core.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Daily-activity statistic over the tracked events. EventTracker registers it with the
 * EventTrackDispatcher, which hands it the values of every tracked event: the first event of a
 * calendar day marks the day as active, and the events of the day are counted; when the day
 * changes, the count of the one before is logged.
 */
public class DauStatListener implements MapCallback {
    private static final String TAG = "PDDEventTracker.Dau";

    private String activeDay;
    private int eventCount;

    @Override
    public synchronized void handleMap(Map<String, String> map) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(activeDay)) {
            if (activeDay != null) {
                Logger.i(TAG, "day %s active, %d events tracked", activeDay, eventCount);
            }
            activeDay = today;
            eventCount = 0;
            Logger.i(TAG, "first event of day %s, op=%s", today, map.get("op"));
        }
        eventCount++;
    }
}
