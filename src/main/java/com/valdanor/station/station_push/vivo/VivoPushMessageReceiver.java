/*
 * Receives vivo push callbacks for notification clicks, new registration IDs and pass-through
 * messages, and only logs each one when the EfixPatchProxy check does not intercept it. The
 * registration ID logged here is not forwarded to PushController; reporting happens through
 * VivoPushInit instead.
 */
package com.valdanor.station.station_push.vivo;

import android.content.Context;

import com.android.efix.EfixPatchProxy;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.valdanor.core.log.Logger;

public class VivoPushMessageReceiver extends OpenClientPushMessageReceiver {

    private static final String TAG = "VivoPushMessageReceiver";

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        // Skip if a hotfix patch handles this call
        if (EfixPatchProxy.proxy(context, message, this, 2871).intercepted) {
            return;
        }
        Logger.i(TAG, "onNotificationMessageClicked:" + message);
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // Same early return as the click handler; each callback passes its own number to the
        // proxy.
        if (EfixPatchProxy.proxy(context, regId, this, 2864).intercepted) {
            return;
        }
        Logger.i(TAG, "onReceiveRegId:" + regId);
    }

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        if (EfixPatchProxy.proxy(context, message, this, 2869).intercepted) {
            return;
        }
        Logger.i(TAG, "onTransmissionMessage:" + message);
    }
}
