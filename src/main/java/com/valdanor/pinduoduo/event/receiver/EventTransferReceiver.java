package com.valdanor.pinduoduo.event.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.event.center.EventDispatcher2;
import com.valdanor.pinduoduo.event.entity.Event;

/**
 * Hands a tracking event over to the app that sends events for this one: an app the gate denies
 * sending its own {@link #forward}s them as a broadcast, and this receiver, registered in the
 * sending app, queues each one there with its url and priority.
 */
public class EventTransferReceiver extends BroadcastReceiver {

    private static final String TAG = "EventTransferReceiver";
    public static final String ACTION = "com.valdanor.pinduoduo.event.ACTION_EVENT_TRANSFER";

    public static void forward(Context context, String url, int priority, Event event) {
        if (context == null || event == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        intent.putExtra("url", url);
        intent.putExtra("priority", priority);
        intent.putExtra("event", event);
        context.sendBroadcast(intent);
        Logger.i(TAG, "forward event of " + url);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        Event event = intent.getParcelableExtra("event");
        if (event == null) {
            return;
        }
        EventDispatcher2.getInstance().sendWithPriority(intent.getStringExtra("url"), intent.getIntExtra("priority", 0), event);
    }
}
