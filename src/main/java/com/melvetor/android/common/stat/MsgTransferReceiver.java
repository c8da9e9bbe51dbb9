/*
 * Receives broadcast intents for one action and reads an event and its data map from the extras.
 * It then hands them to the shared event tracker, and any exception is logged and reported as an
 * error.
 */
package com.melvetor.android.common.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdanor.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * @des 接收广播发来的统计事件并转交处理
 */

public class MsgTransferReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("MsgTransferReceiver", "receive message");
        if ("com.melvetor.android.common.stat.ACTION_MSG_RECEIVER".equals(intent.getAction())) {
            try {
                IEvent event = (IEvent) intent.getSerializableExtra("event");
                Map data = (Map) intent.getSerializableExtra("event_data");
                // A missing data extra becomes an empty map, so report never receives a null map.
                if (data == null) {
                    data = new HashMap<>();
                }
                EventTracker.getInstance().report("", event, data, true);
            } catch (Exception e) {
                Logger.e("MsgTransferReceiver", e.getMessage());
                // A cast failure from an extra of the wrong type also lands here.
                com.valdanor.core.track.ITracker.PMMReport().reportError(new com.valdanor.core.track.api.report.model.ErrorReport.ErrorReportBuilder().withModule(30115).withErrorMsg(String.format("MsgTransferReceiver occurs a crash due to: %s", e.getMessage())).withErrorCode(104).build());
            }
        }
    }

}
