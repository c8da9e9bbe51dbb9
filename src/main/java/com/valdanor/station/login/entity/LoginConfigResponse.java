/*
 * Gson model for a login configuration response: its result says whether SMS login is allowed,
 * lists the login entries and keeps the register button as raw JSON.
 */
package com.valdanor.station.login.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.login.LoginResponse2;

import java.util.List;

public class LoginConfigResponse extends StationBaseHttpEntity {
  @SerializedName("result")
  public LoginConfig result;

  public static class LoginConfig {
    @SerializedName("allow_sms_login")
    public boolean allowSmsLogin;

    @SerializedName("login_entry")
    public List<LoginResponse2.LoginItem> loginEntries;

    @SerializedName("register_button")
    public JsonObject registerButton;
  }
}
