/*
 * Gson model of one retry entry: its own retry_threshold, a list of domain strings and an integer
 * platform value. The class holds values only. An absent key leaves the ints at 0 and domainList
 * null.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecialRetryInfo {

   @SerializedName("retry_threshold")
   private int  retryThreshold;

   @SerializedName("domain_list")
   private List<String> domainList;

   @SerializedName("platform")
   private int platform;

   public List<String> getDomainList() {
      return domainList;
   }

   public int getPlatform() {
      return platform;
   }

   public int getRetryThreshold() {
      return retryThreshold;
   }

   public void setDomainList(List<String> domainList) {
      this.domainList = domainList;
   }

   public void setPlatform(int platform) {
      this.platform = platform;
   }

   public void setRetryThreshold(int retryThreshold) {
      this.retryThreshold = retryThreshold;
   }
}
