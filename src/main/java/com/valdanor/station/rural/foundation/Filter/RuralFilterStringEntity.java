package com.valdanor.station.rural.foundation.Filter;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One selectable filter option, as served in a constant dictionary's info list: the code sent back
 * as the filter value, the text shown, whether the server marks it default, and its button type
 * (1 is the exclusive "all" button, 0 a plain option). select and scene are local UI state.
 */
public class RuralFilterStringEntity {
  @SerializedName("code")
  private String code;

  @SerializedName("desc")
  private String desc;

  @SerializedName("default_selected")
  private boolean defaultSelected;

  @SerializedName("button_type")
  private int buttonType;

  @SerializedName("track_info")
  public Map<String, String> track_info;

  private transient boolean select;

  private transient int index;

  private transient int scene;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public boolean getDefaultSelected() {
    return defaultSelected;
  }

  public int getButtonType() {
    return buttonType;
  }

  public boolean isSelect() {
    return select;
  }

  public void setSelect(boolean select) {
    this.select = select;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getScene() {
    return scene;
  }

  public void setScene(int scene) {
    this.scene = scene;
  }
}
