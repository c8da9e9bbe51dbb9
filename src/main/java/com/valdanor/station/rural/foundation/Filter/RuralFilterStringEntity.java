package com.valdanor.station.rural.foundation.Filter;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.station_packet.entity.FilterStringEntity;

/**
 * One selectable option of a rural constant dictionary: the station's filter option (desc, button
 * type, track info, local select/index/scene state) keyed by a dictionary code, with the server's
 * default mark.
 */
public class RuralFilterStringEntity extends FilterStringEntity {
  @SerializedName("code")
  private String code;

  @SerializedName("default_selected")
  private boolean defaultSelected;
  @SerializedName("remind")
  private String remind;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public boolean getDefaultSelected() {
    return defaultSelected;
  }
  public String getRemind() {
    return remind;
  }
  public void setRemind(String remind) {
    this.remind = remind;
  }
}
