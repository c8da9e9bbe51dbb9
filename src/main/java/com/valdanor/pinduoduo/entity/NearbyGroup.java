/*
 * Nearby group data: a total count, bubble text and group orders, each with an order id and an
 * avatar.
 */
package com.valdanor.pinduoduo.entity;

import java.util.List;

public class NearbyGroup {
  public long total;
  private String goods_id;
  public List<GroupDetail> list;
  public String bubble;

  public static class GroupDetail {
    public String group_order_id;
    public String avatar;
  }
}
