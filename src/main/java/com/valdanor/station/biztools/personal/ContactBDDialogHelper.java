/*
 * Shows the contact evaluation dialog if the last recorded dismissal falls within a configurable
 * interval.
 */
package com.valdanor.station.biztools.personal;

import android.support.v4.app.FragmentActivity;

import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

public class ContactBDDialogHelper {
    private static long lastDismissTime = 0L;

    public static void showIfRecent(FragmentActivity activityCtx) {
        // The interval is in milliseconds and defaults to 600000. For example, a dismissal at T
        // checked at T plus 300000 gives 300000, which is below the interval, so the dialog shows.
        int intervalMillis = NumberUtils2.parseInt(Configuration.getInstance().getConfiguration("station_base.contact_bd_time", "600000"), 600000);
        if (TimeStamp.getRealLocalTimeV2() - lastDismissTime < intervalMillis) {
            ContactBDResultDialog dialog = new ContactBDResultDialog();
            if (activityCtx != null) {
                dialog.show(activityCtx.getSupportFragmentManager(), "ContactBDResultDialog");
            }
        }
        // Cleared whether or not the dialog showed, so each recorded time serves one check only.
        lastDismissTime = 0L;
    }

    public static void setLastDismissTime(long lastTime) {
        lastDismissTime = lastTime;
    }
}
