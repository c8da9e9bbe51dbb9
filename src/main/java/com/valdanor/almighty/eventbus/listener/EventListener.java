/*
 * Callback contract for bus subscribers: onEvent receives each AlmightyEvent that passes the
 * subscriber's filter.
 */
package com.valdanor.almighty.eventbus.listener;

import com.valdanor.almighty.eventbus.event.AlmightyEvent;

public interface EventListener {
    public abstract void onEvent(AlmightyEvent event);
}
