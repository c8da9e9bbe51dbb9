/*
 * Gson model pairing a general retry_threshold with a list of SpecialRetryInfo entries read from
 * the JSON key specific_retry_info. The class holds both without choosing between them. Absent
 * keys leave 0 and null.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetryInfo {

   @SerializedName("retry_threshold")
   private int retryThreshold;

   @SerializedName("specific_retry_info")
   private List<SpecialRetryInfo> specialRetryInfoList;

   public int getRetryThreshold() {
      return retryThreshold;
   }

   public List<SpecialRetryInfo> getSpecialRetryInfoList() {
      return specialRetryInfoList;
   }

   public void setRetryThreshold(int retryThreshold) {
      this.retryThreshold = retryThreshold;
   }

   public void setSpecialRetryInfoList(List<SpecialRetryInfo> specialRetryInfoList) {
      this.specialRetryInfoList = specialRetryInfoList;
   }
}
