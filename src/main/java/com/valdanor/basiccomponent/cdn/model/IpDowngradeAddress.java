package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped IP downgrade rule: the IPs a domain falls back to. Match type 0 compares the domain
 * exactly, 1 treats it as a regular expression.
 */
public class IpDowngradeAddress {
   @SerializedName("domain")
   private String domain;

   @SerializedName("match_type")
   private int matchType;

   @SerializedName("ip_list")
   private List<String> ipList;

   public String getDomain() {
      return domain;
   }

   public int getMatchType() {
      return matchType;
   }

   public List<String> getIpList() {
      return ipList;
   }
}
