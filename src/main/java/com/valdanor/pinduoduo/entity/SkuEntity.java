/*
 * Carries one SKU as parsed from JSON: its ids, long-valued prices, stock and limit counts, spec
 * text and spec list, and display labels. Gson fills each field either by its SerializedName key
 * or, for the snake_case fields, by the field name itself. The getters and setters are plain
 * except in two places: getSelectLimit combines the limit and stock counts, and specsMap is never
 * filled by parsing.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SkuEntity
{
  /**
   * Mapped from default_quantity. Fields without SerializedName, such as goods_id below, match
   * JSON keys by their exact snake_case names, so renaming them breaks parsing.
   */
  @SerializedName("default_quantity")
  private long defaultQuantity;
  private String goods_id;
  /**
   * group_price and normal_price are public, so other code can read or write them directly as well
   * as through the getters.
   */
  public long group_price;
  private long init_quantity;
  private int is_onsale;
  private long limit_quantity;
  public long normal_price;
  private long old_group_price;
  @SerializedName("preview_priority")
  private int previewPriority;
  /**
   * quantity is combined with limit_quantity in getSelectLimit.
   */
  private long quantity;
  @SerializedName("quantity_tip")
  private String quantityTip;
  private long sku_expansion_price;
  private String sku_explain;
  private String sku_id;
  private long sold_quantity;
  private String spec;
  private List<SpecsEntity> specs;
  /**
   * transient keeps Gson from reading or writing this map. It stays null after parsing until
   * setSpecsMap supplies it, and getSpecsMap returns that null until then.
   */
  private transient Map<String, SpecsEntity> specsMap;
  @SerializedName("static_limit_quantity")
  private long staticLimitQuantity;
  private String thumb_url;
  @SerializedName("unselect_group_price")
  private long unselectGroupPrice;
  @SerializedName("unselect_normal_price")
  private long unselectNormalPrice;
  @SerializedName("yellow_end_time")
  private String yellowEndTime;
  @SerializedName("yellow_label")
  private String yellowLabel;
  
  public long getDefaultQuantity()
  {
    return this.defaultQuantity;
  }
  
  public String getGoods_id()
  {
    return this.goods_id;
  }
  
  public long getGroup_price()
  {
    return this.group_price;
  }
  
  public long getInit_quantity()
  {
    return this.init_quantity;
  }
  
  public int getIs_onsale()
  {
    return this.is_onsale;
  }
  
  public long getLimit_quantity()
  {
    return this.limit_quantity;
  }
  
  public long getNormal_price()
  {
    return this.normal_price;
  }
  
  public long getOld_group_price()
  {
    return this.old_group_price;
  }
  
  public int getPreviewPriority()
  {
    return this.previewPriority;
  }
  
  public long getQuantity()
  {
    return this.quantity;
  }
  
  public String getQuantityTip()
  {
    return this.quantityTip;
  }
  
  /**
   * Returns the smaller of limit_quantity and quantity: a limit of 5 with a quantity of 3 gives 3,
   * and a limit of 2 with a quantity of 10 gives 2. If limit_quantity is missing from the JSON,
   * the field stays 0, which caps the result at 0.
   */
  public long getSelectLimit()
  {
    return Math.min(this.limit_quantity, this.quantity);
  }
  
  public long getSku_expansion_price()
  {
    return this.sku_expansion_price;
  }
  
  public String getSku_explain()
  {
    return this.sku_explain;
  }
  
  public String getSku_id()
  {
    return this.sku_id;
  }
  
  public long getSold_quantity()
  {
    return this.sold_quantity;
  }
  
  public String getSpec()
  {
    return this.spec;
  }
  
  /**
   * Null when the JSON has no specs key.
   */
  public List<SpecsEntity> getSpecs()
  {
    return this.specs;
  }
  
  /**
   * Returns the map instance held by the field itself, so changes made through it show up here.
   */
  public Map<String, SpecsEntity> getSpecsMap()
  {
    return this.specsMap;
  }
  
  public long getStaticLimitQuantity()
  {
    return this.staticLimitQuantity;
  }
  
  public String getThumb_url()
  {
    return this.thumb_url;
  }
  
  public long getUnselectGroupPrice()
  {
    return this.unselectGroupPrice;
  }
  
  public long getUnselectNormalPrice()
  {
    return this.unselectNormalPrice;
  }
  
  public String getYellowEndTime()
  {
    return this.yellowEndTime;
  }
  
  public String getYellowLabel()
  {
    return this.yellowLabel;
  }
  
  public void setDefaultQuantity(long paramLong)
  {
    this.defaultQuantity = paramLong;
  }
  
  public void setGoods_id(String paramString)
  {
    this.goods_id = paramString;
  }
  
  public void setGroup_price(long paramLong)
  {
    this.group_price = paramLong;
  }
  
  public void setInit_quantity(long paramLong)
  {
    this.init_quantity = paramLong;
  }
  
  public void setIs_onsale(int paramInt)
  {
    this.is_onsale = paramInt;
  }
  
  public void setLimit_quantity(long paramLong)
  {
    this.limit_quantity = paramLong;
  }
  
  public void setNormal_price(long paramLong)
  {
    this.normal_price = paramLong;
  }
  
  public void setOld_group_price(long paramLong)
  {
    this.old_group_price = paramLong;
  }
  
  public void setPreviewPriority(int paramInt)
  {
    this.previewPriority = paramInt;
  }
  
  public void setQuantity(long paramLong)
  {
    this.quantity = paramLong;
  }
  
  public void setQuantityTip(String paramString)
  {
    this.quantityTip = paramString;
  }
  
  public void setSku_expansion_price(long paramLong)
  {
    this.sku_expansion_price = paramLong;
  }
  
  public void setSku_explain(String paramString)
  {
    this.sku_explain = paramString;
  }
  
  public void setSku_id(String paramString)
  {
    this.sku_id = paramString;
  }
  
  public void setSold_quantity(long paramLong)
  {
    this.sold_quantity = paramLong;
  }
  
  public void setSpec(String paramString)
  {
    this.spec = paramString;
  }
  
  /**
   * Setting specs does not rebuild specsMap; the two stay in step only if the caller sets both.
   */
  public void setSpecs(List<SpecsEntity> paramList)
  {
    this.specs = paramList;
  }
  
  public void setSpecsMap(Map<String, SpecsEntity> paramMap)
  {
    this.specsMap = paramMap;
  }
  
  public void setStaticLimitQuantity(long paramLong)
  {
    this.staticLimitQuantity = paramLong;
  }
  
  public void setThumb_url(String paramString)
  {
    this.thumb_url = paramString;
  }
  
  public void setUnselectGroupPrice(long paramLong)
  {
    this.unselectGroupPrice = paramLong;
  }
  
  public void setUnselectNormalPrice(long paramLong)
  {
    this.unselectNormalPrice = paramLong;
  }
  
  public void setYellowEndTime(String paramString)
  {
    this.yellowEndTime = paramString;
  }
  
  public void setYellowLabel(String paramString)
  {
    this.yellowLabel = paramString;
  }
}
