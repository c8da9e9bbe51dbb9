/*
 * Receives Heytap data messages and lets the EfixPatchProxy check claim the call first. Otherwise
 * it hands the message to the base class with the application context and logs its content.
 */
package com.valdanor.station.station_push.oppo;

import android.content.Context;

import com.android.efix.EfixPatchProxy;
import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;
import com.tencent.mars.xlog.PLog;

public class OppoPushMessageService extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        // Skip if a hotfix patch handles this call
        if (EfixPatchProxy.proxy(context, dataMessage, this, 2855).intercepted) {
            return;
        }
        super.processMessage(context.getApplicationContext(), dataMessage);
        // Logging happens only after the base class has processed the message.
        PLog.i("OppoPushMessageService", "content:" + dataMessage.getContent());
    }
}
