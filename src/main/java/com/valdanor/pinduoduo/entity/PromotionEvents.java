/*
 * Holds a display priority and an untyped event list read from the event_list key.
 * getActivityCopyWriting returns null in every case.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromotionEvents
{
  public int display_priority;
  @SerializedName("event_list")
  public List<Object> eventList;
  
  public String getActivityCopyWriting()
  {
    return null;
  }
  
  public int getDisplayPriority()
  {
    return this.display_priority;
  }
}
