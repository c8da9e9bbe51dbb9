/*
 * Response body for a number lookup whose result object is filled by Gson through the
 * SerializedName keys and read by MobileRecordDialog.bindEntity.
 */
package com.valdanor.station.station_package_common.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

public class MobileRecordResponse extends StationBaseHttpEntity {
  @SerializedName("result")
  private MobileRecordEntity result;

  public MobileRecordEntity getResult() {
    return result;
  }

  /**
   * 查看号码详细
   */
  public class MobileRecordEntity {
    //获取号码类型
    @SerializedName("mobile_type")
    public int mobileType;
    //真正号码-用来拨打
    @SerializedName("mobile")
    public String mobile;
    //展示号码
    @SerializedName("display_mobile")
    public String displayMobile;
    //外显文案
    @SerializedName("identity_out_type_text")
    public String outIdentificationText;
    /**
     * Kept as the server's string; the dialog shows it unparsed ahead of a fixed suffix.
     */
    @SerializedName("expire_time")
    public String expireTime;
  }
}
