/*
 * Serializable reason choice with a Gson-mapped numeric value and description; the selected flag
 * is transient, so neither Java serialization nor Gson writes or reads it.
 */
package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PopReasonOption implements Serializable {

  @SerializedName("desc")
  private String desc;

  @SerializedName("value")
  private int value;

  public transient boolean selected;

  public PopReasonOption(int value, String desc) {
    this.value = value;
    this.desc = desc;
  }

  public String getDesc() {
    return desc;
  }

  public int getValue() {
    return value;
  }
}
