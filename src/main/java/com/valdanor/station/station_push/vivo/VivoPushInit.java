/*
 * Initializes the vivo PushClient, turns push on, and reports the client's registration ID to
 * PushController each time the turn-on listener fires. Exceptions from initialize or turnOnPush
 * are caught and logged rather than passed to the caller.
 */
package com.valdanor.station.station_push.vivo;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.valdanor.core.log.Logger;
import com.valdanor.station.station_push.PushController;

public class VivoPushInit {
    public static void initPush(final Context context) {
        PushClient pushClient = PushClient.getInstance(context);
        try {
            pushClient.initialize();
            pushClient.turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int i) {
                    Logger.i("VivoPushInit", "onStateChanged: " + i);
                    // Reported for every state value i, not just one. reportRegId reads the ID
                    // afresh from the client each time.
                    reportRegId(context);
                }
            });
        } catch (Exception e) {
            Logger.e("VivoPushInit", e);
        }
    }

    public static void reportRegId(Context context){
        PushClient pushClient = PushClient.getInstance(context);
        String regId = pushClient.getRegId();
        PushController.reportToken(regId, context);
    }
}
