/*
 * Gson model for a login response whose result carries the token, the user id (read from the JSON
 * key userId) and the station code.
 */
package com.valdanor.station.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class LoginResponse extends StationBaseHttpEntity {
  @SerializedName("result")
  public LoginData result;

  public static class LoginData {
    @SerializedName("token")
    public String token;

    @SerializedName("userId")
    public String uid;

    @SerializedName("station_code")
    public String stationCode;
  }
}
