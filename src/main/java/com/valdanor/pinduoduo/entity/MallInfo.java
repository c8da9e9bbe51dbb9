/*
 * Models a mall entry as Gson fills it from JSON. Public snake_case fields are named by their JSON
 * keys, and camelCase fields are tied to keys by @SerializedName. Nested static classes hold the
 * rating block and a compact goods entry. Dsr carries a star flag, a star score and a list of
 * label/value text pairs, each styled with colour and font. Identity is mall_id alone for MallInfo
 * and goods_id alone for Good. Some getters return fields under other names; getImageUrl, for
 * example, returns brandTagLink.
 */
package com.valdanor.pinduoduo.entity;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashMap;
import java.util.List;

public class MallInfo {
  @SerializedName("goods_num_desc")
  public String goodsNumDesc;
  @SerializedName("goods_num_tip")
  public String goodsNumTip;
  public long goods_num;
  public String mall_name;
  public String mall_id;
  public String image;
  public String logo;
  public String mall_desc;
  @SerializedName("brand_tag_link")
  public String brandTagLink;
  @SerializedName("coupon_str")
  public String couponStr;

  public String last_event_id;

  @SerializedName("p_rec")
  public JsonElement pRec;

  @SerializedName("pdd_route")
  public String pddRoute;

  public int chat_enable;
  public String company_phone;
  @SerializedName("pdd_route_name")
  public String pddRouteName;

  @SerializedName("card_name")
  public String cardName;

  /**
   * Gson reads this boolean from is_favorite; a missing key leaves it false.
   */
  @SerializedName("is_favorite")
  public boolean isFavorite;

  @SerializedName("new_goods_num")
  public int newGoodsNum;

  @SerializedName("stat_date")
  public String statDate;

  public String date;

  @SerializedName("date_pt")
  public long datePt;

  /**
   * Left null when the JSON has no mall_coupons key.
   */
  public List<Coupon> mall_coupons;
  public String refund_address;
  public String offline_note;

  public int is_open;
  public int position;

  @SerializedName("ad_track_log_fields")
  public JsonElement adTrackLogFields;

  public int discount;

  @SerializedName("goods_list")
  public List<Good> goodsList;

  @SerializedName("sales_tip")
  public String salesTip;
  public String mall_sales;
  public long server_time;

  public int mall_coupon_available;

  @SerializedName("mall_show_type")
  public String mallShowType;

  /**
   * These have no annotations, so they map from JSON keys named newGoodsList and mShopTransmitMap.
   */
  public List<Good> newGoodsList;
  public HashMap<String, Object> mShopTransmitMap;

  /**
   * Has no annotation, so it is read from the dsr key and reached through getDsr and setDsr.
   */
  private Dsr dsr;

  public Dsr getDsr() {
    return dsr;
  }

  public void setDsr(Dsr dsr) {
    this.dsr = dsr;
  }

  /**
   * Holds the star flag from is_show_mall_star, the star score as a float, and the list of rating
   * text pairs.
   */
  public static class Dsr {

    @SerializedName("is_show_mall_star")
    private boolean showMallStar;
    @SerializedName("mall_star")
    private float mallStar;
    /**
     * Has no annotation, so its JSON key is mall_rating_text_list; it stays null when that key is
     * absent.
     */
    private List<MallRatingText> mall_rating_text_list;

    public List<MallRatingText> getMall_rating_text_list() {
      return mall_rating_text_list;
    }

    public void setMall_rating_text_list(List<MallRatingText> mall_rating_text_list) {
      this.mall_rating_text_list = mall_rating_text_list;
    }

    public float getMallStar() {
      return mallStar;
    }

    public void setMallStar(float mallStar) {
      this.mallStar = mallStar;
    }

    public boolean isShowMallStar() {
      return showMallStar;
    }

    public void setShowMallStar(boolean showMallStar) {
      this.showMallStar = showMallStar;
    }
  }

  /**
   * Pairs one label with one value, and each side carries its own text, colour and font.
   */
  public static class MallRatingText {
    private MallRatingKey mall_rating_key;
    private MallRatingValue mall_rating_value;

    public MallRatingKey getMall_rating_key() {
      return mall_rating_key;
    }

    public void setMall_rating_key(MallRatingKey mall_rating_key) {
      this.mall_rating_key = mall_rating_key;
    }

    public MallRatingValue getMall_rating_value() {
      return mall_rating_value;
    }

    public void setMall_rating_value(MallRatingValue mall_rating_value) {
      this.mall_rating_value = mall_rating_value;
    }
  }

  public static class MallRatingKey {
    private String txt;
    private String color;
    private int font;

    public String getTxt() {
      return txt;
    }

    public void setTxt(String txt) {
      this.txt = txt;
    }

    public String getColor() {
      return color;
    }

    public void setColor(String color) {
      this.color = color;
    }

    public int getFont() {
      return font;
    }

    public void setFont(int font) {
      this.font = font;
    }
  }

  /**
   * Has the same fields as MallRatingKey plus back_color, so only the value side has a background
   * colour.
   */
  public static class MallRatingValue {
    private String txt;
    private String color;
    private int font;
    private String back_color;

    public String getTxt() {
      return txt;
    }

    public void setTxt(String txt) {
      this.txt = txt;
    }

    public String getColor() {
      return color;
    }

    public void setColor(String color) {
      this.color = color;
    }

    public int getFont() {
      return font;
    }

    public void setFont(int font) {
      this.font = font;
    }

    public String getBack_color() {
      return back_color;
    }

    public void setBack_color(String back_color) {
      this.back_color = back_color;
    }
  }

  /**
   * Compares mall_id only, so the same mall with different goods or coupons is equal, and two null
   * ids are also equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    MallInfo mallInfo = (MallInfo) o;

    return TextUtils.equals(this.mall_id, mallInfo.mall_id);

  }

  /**
   * Kept consistent with equals: a null mall_id hashes to 0.
   */
  @Override
  public int hashCode() {
    return mall_id != null ? SafeCalls.safeHashCode(mall_id) : 0;
  }

  public String getMallName() {
    return mall_name;
  }

  /**
   * Returns brandTagLink, not the image or logo field.
   */
  public String getImageUrl() {
    return brandTagLink;
  }

  /**
   * Returns pddRoute unchanged.
   */
  public String getRouteUrl() {
    return pddRoute;
  }

  /**
   * A compact goods entry used by goodsList and newGoodsList; equality and hash use goods_id only.
   */
  public static class Good {

    @SerializedName("img")
    private String img;
    private long price;
    @SerializedName("hd_url")
    private String hdUrl;
    @SerializedName("goods_url")
    private String goodsUrl;
    private String thumb_url;
    private String goods_id;
    /**
     * Starts at 0, and Good's no-arg constructor keeps that value when is_new is absent from the
     * JSON.
     */
    private int is_new = 0;
    @SerializedName("pubDate")
    private String pubDate;
    @SerializedName("goods_name")
    private String goodsName;

    public String getGoods_id() {
      return goods_id;
    }

    public void setGoods_id(String goods_id) {
      this.goods_id = goods_id;
    }

    public long getPrice() {
      return price;
    }

    public void setPrice(long price) {
      this.price = price;
    }

    public String getThumb_url() {
      return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
      this.thumb_url = thumb_url;
    }

    public int getIs_new() {
      return is_new;
    }

    public void setIs_new(int is_new) {
      this.is_new = is_new;
    }

    public String getGoodsName() {
      return goodsName;
    }

    public void setGoodsName(String goodsName) {
      this.goodsName = goodsName;
    }

    public String getHdUrl() {
      return hdUrl;
    }

    public void setHdUrl(String hdUrl) {
      this.hdUrl = hdUrl;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Good good = (Good) o;
      // Reads the other entry's id through getGoods_id; two null ids count as equal.
      return TextUtils.equals(goods_id, good.getGoods_id());
    }

    @Override
    public int hashCode() {
      return goods_id != null ? SafeCalls.safeHashCode(goods_id) : 0;
    }
  }
}
