/*
 * Holds one product group record in public fields. Only jump_url is private, with a read-only
 * getter, and instances sort by ascending position.
 */
package com.valdanor.pinduoduo.entity;

import java.util.List;

public class ProductGroupItem
  implements Comparable<ProductGroupItem>
{
  public String desc;
  public List<Object> goods_list;
  public String home_banner;
  private String jump_url;
  public int position;
  public String second_name;
  public String share_image;
  public String subject;
  public long subject_id;
  public String type;
  
  public String getJumpUrl()
  {
    return this.jump_url;
  }
  
  @Override
  public int compareTo(ProductGroupItem paramProductGroupItem)
  {
    // Subtracting the positions orders them ascending: position 2 against 5 yields -3, so the item
    // at 2 sorts first.
    return this.position - paramProductGroupItem.position;
  }
}
