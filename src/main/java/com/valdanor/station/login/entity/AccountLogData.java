/*
 * Plain data holder for one login account, shown one per row by AccountViewHolder.
 */
package com.valdanor.station.login.entity;

public class AccountLogData {

  public String token;
  public String uid;
  public String un_mosaic_mobile;
  public String mobile;
  public String name;
  /**
   * Value 2 makes the row show the secondary action instead of the primary one; toString leaves
   * this field out.
   */
  public int bizType;

  @Override
  public String toString() {
    return "AccountLogData{" +
            "token='" + token + '\'' +
            ", uid='" + uid + '\'' +
            ", un_mosaic_mobile='" + un_mosaic_mobile + '\'' +
            ", mobile='" + mobile + '\'' +
            ", name='" + name + '\'' +
            '}';
  }
}
