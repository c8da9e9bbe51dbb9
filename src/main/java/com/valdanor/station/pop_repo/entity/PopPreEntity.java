/*
 * HTTP response model whose result field Gson reads as a long from the JSON "result" value.
 */
package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class PopPreEntity extends StationBaseHttpEntity {

  @SerializedName("result")
  public long result;
}
