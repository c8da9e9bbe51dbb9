/*
 * Maps a promotion price activity from JSON into private fields through the Gson SerializedName
 * keys, with plain getters and setters. getActivityCopyWriting reaches into the nested CopyWriting
 * object and returns null when that object is absent, so callers need no null check of their own.
 * The nested SkuEventCopyWriting pairs a sku id with its event copy text from the same kind of
 * JSON.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;

public class PromotionPriceActivity
{
  @SerializedName("activity_id")
  private String activityId;
  @SerializedName("copy_writing")
  private CopyWriting copyWriting;
  @SerializedName("display_priority")
  private int displayPriority;
  @SerializedName("end_time")
  private long endTime;
  @SerializedName("promotion_activity_type")
  private int promotionActivityType;
  @SerializedName("tag")
  private String tag;
  
  public String getActivityCopyWriting()
  {
    // Gson leaves copyWriting null when copy_writing is missing from the JSON, and this guard
    // turns that case into a null result instead of a NullPointerException.
    if (this.copyWriting == null) {
      return null;
    }
    return this.copyWriting.getActivityCopyWriting();
  }
  
  public String getActivityId()
  {
    return this.activityId;
  }
  
  public CopyWriting getCopyWriting()
  {
    return this.copyWriting;
  }
  
  public int getDisplayPriority()
  {
    return this.displayPriority;
  }
  
  public long getEndTime()
  {
    return this.endTime;
  }
  
  public int getPromotionActivityType()
  {
    return this.promotionActivityType;
  }
  
  public String getTag()
  {
    return this.tag;
  }
  
  public void setActivityId(String paramString)
  {
    this.activityId = paramString;
  }
  
  public void setCopyWriting(CopyWriting paramCopyWriting)
  {
    this.copyWriting = paramCopyWriting;
  }
  
  public void setDisplayPriority(int paramInt)
  {
    this.displayPriority = paramInt;
  }
  
  public void setEndTime(long paramLong)
  {
    this.endTime = paramLong;
  }
  
  public void setPromotionActivityType(int paramInt)
  {
    this.promotionActivityType = paramInt;
  }
  
  public void setTag(String paramString)
  {
    this.tag = paramString;
  }
  
  /**
   * Being static, it is built without an enclosing PromotionPriceActivity instance.
   */
  public static class SkuEventCopyWriting
  {
    @SerializedName("event_copy_writing")
    private String eventCopyWriting;
    @SerializedName("sku_id")
    private String skuId;
    
    public String getEventCopyWriting()
    {
      return this.eventCopyWriting;
    }
    
    public String getSkuId()
    {
      return this.skuId;
    }
    
    public void setEventCopyWriting(String paramString)
    {
      this.eventCopyWriting = paramString;
    }
    
    public void setSkuId(String paramString)
    {
      this.skuId = paramString;
    }
  }
}
