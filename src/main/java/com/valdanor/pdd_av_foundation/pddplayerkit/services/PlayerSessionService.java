/*
 * Android service that offers no binding, since onBind returns null to every client.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayerSessionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
