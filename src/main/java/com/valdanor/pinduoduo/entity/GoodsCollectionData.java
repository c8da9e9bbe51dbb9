/*
 * Holds a goods collection block from JSON: its name, entrance picture, hot-behaviour text and
 * avatars, title colours, jump link and the goods it contains.
 */
package com.valdanor.pinduoduo.entity;

import java.util.List;

public class GoodsCollectionData {
  public String content_name;
  public List<Item> content_goods_list;
  public String entrance_pic_url;
  public String hot_behavior;
  public List<String> hot_avatars;
  public String title_color;
  public String sub_title_color;
  public String jump_link;

  public static class Item {
    public String goods_id;
    public String hd_thumb_url;
    /**
     * Here the price is a String, unlike the long price in Goods.
     */
    public String price;
  }
}
