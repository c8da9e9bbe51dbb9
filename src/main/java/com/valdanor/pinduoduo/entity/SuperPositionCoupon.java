/*
 * Describes a coupon parsed from JSON: copy text, a display priority and a config whose base level
 * holds a maximum count and a minimum order amount. The outer getters reach through the nested
 * CouponConfig and CouponLimit and return null when any link in that chain is missing. Callers
 * therefore get a boxed Long or null rather than an exception. All three classes are Serializable
 * with fixed serialVersionUIDs.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SuperPositionCoupon
  implements Serializable
{
  /**
   * A fixed serialVersionUID keeps older serialized forms readable while the fields stay
   * compatible. Changing the value makes earlier streams fail to deserialize.
   */
  private static final long serialVersionUID = 5551723879264465217L;
  @SerializedName("copy_writing")
  private CopyWriting copyWriting;
  @SerializedName("display_priority")
  private int displayPriority;
  @SerializedName("superposition_coupon_config")
  private SuperPositionCoupon.CouponConfig superPositionConfig;
  
  public String getActivityCopyWriting()
  {
    if (this.copyWriting == null) {
      return null;
    }
    return this.copyWriting.getActivityCopyWriting();
  }
  
  public CopyWriting getCopyWriting()
  {
    return this.copyWriting;
  }
  
  public int getDisplayPriority()
  {
    return this.displayPriority;
  }
  
  public Long getMaxAvailableNum()
  {
    // Both links are checked because Gson leaves either one null when its JSON object is absent.
    // With a base level present, a max_available_num of 3 returns Long 3.
    if ((this.superPositionConfig != null) && (this.superPositionConfig.baseLevel != null)) {
      return Long.valueOf(this.superPositionConfig.baseLevel.getMaxAvailableNum());
    }
    return null;
  }
  
  public Long getMinOrderAmount()
  {
    if ((this.superPositionConfig != null) && (this.superPositionConfig.baseLevel != null)) {
      // The outer class reads the private field directly because it has access to its nested
      // classes' private members. The long is autoboxed to Long.
      return this.superPositionConfig.baseLevel.minOrderAmount;
    }
    return null;
  }
  
  public SuperPositionCoupon.CouponConfig getSuperPositionConfig()
  {
    return this.superPositionConfig;
  }
  
  public void setCopyWriting(CopyWriting paramCopyWriting)
  {
    this.copyWriting = paramCopyWriting;
  }
  
  public void setDisplayPriority(int paramInt)
  {
    this.displayPriority = paramInt;
  }
  
  public void setSuperPositionConfig(SuperPositionCoupon.CouponConfig paramCouponConfig)
  {
    this.superPositionConfig = paramCouponConfig;
  }
  
  public static class CouponConfig
    implements Serializable
  {
    private static final long serialVersionUID = 2018200955524716024L;
    @SerializedName("base_level")
    private SuperPositionCoupon.CouponLimit baseLevel;
    @SerializedName("max_allow_level")
    private long maxAllowLevel;
  }
  
  public static class CouponLimit
    implements Serializable
  {
    private static final long serialVersionUID = -8930042946907383877L;
    @SerializedName("max_available_num")
    private long maxAvailableNum;
    @SerializedName("min_order_amount")
    private long minOrderAmount;
    
    public long getMaxAvailableNum()
    {
      return this.maxAvailableNum;
    }
  }
}
