/*
 * Gson model of one detection entry: a domain, a detection path, and two integer values read from
 * match_type and detect_scheme. The class holds these values without interpreting them. A key
 * absent from the JSON leaves its int at 0 and its string null.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

public class CdnDetectUrl {
   @SerializedName("match_type")
   private int matchType;

   @SerializedName("detect_scheme")
   private int detectScheme;

   @SerializedName("detect_path")
   private String detectPath;

   @SerializedName("domain")
   private String domain;

   public String getDetectPath() {
      return detectPath;
   }

   public int getDetectScheme() {
      return detectScheme;
   }

   public String getDomain() {
      return domain;
   }

   public int getMatchType() {
      return matchType;
   }

   public void setDetectPath(String detectPath) {
      this.detectPath = detectPath;
   }

   public void setDetectScheme(int detectScheme) {
      this.detectScheme = detectScheme;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public void setMatchType(int matchType) {
      this.matchType = matchType;
   }
}
