/*
 * Gson model for a user info response; its result holds a register link, account type,
 * organisation code, business type, mobile, name and status values.
 */
package com.valdanor.station.login.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class UserInfoResponse extends StationBaseHttpEntity {
  @SerializedName("result")
  public UserInfoEntity result;

  public static class UserInfoEntity {
    @SerializedName("register_url")
    public String registerUrl;

    @SerializedName("type")
    public int type;

    /**
     * Filled from org_code, or from station_code when the JSON uses that key instead.
     */
    @SerializedName(value = "org_code", alternate = {"station_code"})
    public String orgCode;

    @SerializedName("business_type")
    public int businessTypes;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("name")
    public String name;

    @SerializedName("pre_account_status")
    public boolean preAccountStatus;

    /**
     * These last three fields have no annotation, so Gson matches them by their field names.
     */
    public String un_mosaic_mobile;

    public String sms_recharge_url;

    public int status;
  }
}
