/*
 * Contract for EventManager listeners: getEventIds chooses which ids reach onEvent.
 */
package com.valdanor.pinduoduo.power_monitor.event;

public interface IEventListener {

  int[] getEventIds();

  void onEvent(Event event);
}
