/*
 * Serializable coupon record, mostly public fields plus a few private ones that Gson maps from
 * snake-case JSON keys through SerializedName. Identity rests only on id: equals and hashCode
 * ignore every other field, so two coupons with the same id count as one entry in sets and map
 * keys. toString prints only the id and the batch name.
 */
package com.valdanor.pinduoduo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.io.Serializable;
import java.util.List;

public class Coupon implements Serializable {

  public static final int COMMON_COUPON = 8;
  public static final int MALL_LIKE_COUPON = 36;
  public static final int THRESHOLDLESS_COUPON = 29;

  private static final long serialVersionUID = -310713719279440228L;
  private String id;
  private String batch_sn;//优惠券批次号

  public String display_name;
  public String batch_name;
  public String mall_id;
  public int cat_id;
  public String has_count_str;
  public String has_used_str;
  /**
   * Starts at Long.MAX_VALUE rather than zero, so a coupon whose data never sets it reads as the
   * largest long.
   */
  public long can_taken_count = Long.MAX_VALUE;
  public long usable_count = 0l;
  public boolean is_taken_out;
  public long discount;//优惠券面额
  public long min_amount; //满减门槛金额
  public String duration;
  public long start_time;
  public long end_time;
  public int idx;
  public int discount_type; //优惠券类型
  public int display_type;
  /**
   * Filled from the JSON key rich_rules_desc. The getter is named getRichRuleDescs, while the
   * setter follows the field name.
   */
  @SerializedName("rich_rules_desc")
  private List<Object> richRuleDescList;
  public String rules_desc;
  public int type;
  public List<CouponItemDescription> buttons;
  public String bg_pic_url;
  public String bg_grey_pic_url;//置灰的图片
  public List<CouponItemDescription> price;
  @SerializedName("extend_params")
  private ExtendParams extendParams;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getBatch_sn() {
    return batch_sn;
  }

  public void setBatch_sn(String batch_sn) {
    this.batch_sn = batch_sn;
  }

  public int getDiscount_type() {
    return discount_type;
  }

  public void setDiscount_type(int discount_type) {
    this.discount_type = discount_type;
  }

  public List<Object> getRichRuleDescs() {
    return richRuleDescList;
  }

  public void setRichRuleDescList(List<Object> richRuleDescList) {
    this.richRuleDescList = richRuleDescList;
  }

  /**
   * Holds only the is_fav_mall string, in a private field with no accessor, so only a
   * reflection-based serializer such as Gson reads or writes it.
   */
  public static class ExtendParams implements Serializable {
    @SerializedName("is_fav_mall")
    private String isFavMall;
  }

  public ExtendParams getExtendParams() {
    return extendParams;
  }

  public void setExtendParams(ExtendParams extendParams) {
    this.extendParams = extendParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    // The getClass comparison, unlike instanceof, means a subclass instance never equals a plain
    // Coupon.
    if (o == null || getClass() != o.getClass())
      return false;

    Coupon coupon = (Coupon) o;

    // A null id equals only another null id.
    return id != null ? SafeCalls.isEqual(id, coupon.id) : coupon.id == null;

  }

  @Override
  public int hashCode() {
    // Hashes the id alone to match equals, with zero for a null id.
    return id != null ? SafeCalls.safeHashCode(id) : 0;
  }

  @Override
  public String toString() {
    return "Coupon{" +
        "id=" + id +
        ", batch_name='" + batch_name + '\'' +
        '}';
  }


}
