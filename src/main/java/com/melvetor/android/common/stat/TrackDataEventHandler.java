/*
 * Bridges events from EventListenerManager to EventTrackDispatcher, passing each event's data map
 * and extras to every registered listener.
 */
package com.melvetor.android.common.stat;

import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.listener.EventListener;

public class TrackDataEventHandler implements EventListener {

    @Override
    public void onEvent(Event event) {
        // 事件分发通知
        EventTrackDispatcher.notifyDataChanged(event.getEventData(), event.getExtras());
    }
}
