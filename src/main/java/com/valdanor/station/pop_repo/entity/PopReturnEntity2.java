/*
 * HTTP response model for a package's return details, which Gson fills from the nested JSON
 * "result" object.
 */
package com.valdanor.station.pop_repo.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class PopReturnEntity2 extends StationBaseHttpEntity {

  @SerializedName("result")
  public ReturnDetail result;

  /**
   * Field names follow the snake_case JSON keys through SerializedName; returnedReason is a
   * numeric code paired with its text in returnedReasonDesc, and any key absent from the JSON
   * leaves its field at the Java default.
   */
  public static class ReturnDetail {

    @SerializedName("package_id")
    public String packageId;

    @SerializedName("returned_message")
    public String returnedMessage;

    @SerializedName("returned_reason")
    public int returnedReason;

    @SerializedName("returned_reason_desc")
    public String returnedReasonDesc;

    @SerializedName("to_returned")
    public boolean toReturned;

    @SerializedName("to_returned_tips")
    public String toReturnedTips;

    @SerializedName("returned_images")
    public List<String> returnedImages;
  }
}
