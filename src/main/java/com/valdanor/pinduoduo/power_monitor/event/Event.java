/*
 * Holds one event that EventManager dispatches: id selects which registered listeners receive it,
 * and each constructor sets only the payload slots it takes, leaving the rest at 0, an empty
 * string or null, so a listener reads just the slots its id uses.
 */
package com.valdanor.pinduoduo.power_monitor.event;

public class Event {
  public final int iValue;
  public final int iValue2;
  public final Object objValue;
  public final String strValue;
  public final int id;

  public Event(int id, int iValue) {
    this.id = id;
    this.iValue = iValue;
    this.iValue2 = 0;
    this.strValue = "";
    this.objValue = null;
  }

  public Event(int id, int iValue, int iValue2) {
    this.id = id;
    this.iValue = iValue;
    this.iValue2 = iValue2;
    this.strValue = "";
    this.objValue = null;
  }

  public Event(int id, int iValue, String strValue) {
    this.id = id;
    this.iValue = iValue;
    this.iValue2 = 0;
    this.strValue = strValue;
    this.objValue = null;
  }

  /**
   * EventManager uses this form for id 6, passing the received JsonMessage as objValue.
   */
  public Event(int id, Object objValue) {
    this.id = id;
    this.iValue = 0;
    this.iValue2 = 0;
    this.strValue = "";
    this.objValue = objValue;
  }

  public Event(int id, int iValue, int iValue2, String strValue, Object objValue) {
    this.id = id;
    this.iValue = iValue;
    this.iValue2 = iValue2;
    this.strValue = strValue;
    this.objValue = objValue;
  }
}
