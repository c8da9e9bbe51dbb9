/*
 * Groups lists of integer codes, each under its own JSON key, plus one failure-count threshold,
 * all filled by Gson. The class only stores and returns these values; no matching against a code
 * happens here. A key missing from the JSON leaves its list null rather than empty, and leaves the
 * threshold at 0.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExceptionCodeStrategy {

   @SerializedName("downgrade_code_list")
   private List<Integer> downgradeCodeList;

   @SerializedName("use_http_code_list")
   private List<Integer> useHttpCodeList;

   @SerializedName("ignore_code_list")
   private List<Integer> ignoreCodeList;

   @SerializedName("remove_query_code_list")
   private List<Integer> removeQueryCodeList;

   @SerializedName("no_report_marmot_code_list")
   private List<Integer> noReportMarmotCodeList;

   @SerializedName("no_report_cmt_code_list")
   private List<Integer> noReportCmtCodeList;

   @SerializedName("just_retry_code_list")
   private List<Integer> justRetryCodeList;

   @SerializedName("evict_closed_connections_code_list")
   private List<Integer> evictClosedConnectionsCodeList;

   @SerializedName("apn_wap_code_list")
   private List<Integer> apnWapCodeList;

   /**
    * Read from the JSON key apn_wap_failed_count, while the field and accessors call it a
    * threshold.
    */
   @SerializedName("apn_wap_failed_count")
   private int apnWapFailedCountThreshold;

   /**
    * Each inner list comes straight from a nested JSON array. Nothing here checks its length or
    * the order of its elements, so a reader of these ranges has to handle inner lists of any size,
    * including empty or null ones.
    */
   @SerializedName("downgrade_code_range_list")
   private List<List<Integer>> downgradeCodeRangeList;

   /**
    * Each getter returns the stored list itself, so changes made through it affect this object. A
    * getter returns null when its key was absent.
    */
   public List<Integer> getApnWapCodeList() {
      return apnWapCodeList;
   }

   public int getApnWapFailedCountThreshold() {
      return apnWapFailedCountThreshold;
   }

   public List<Integer> getDowngradeCodeList() {
      return downgradeCodeList;
   }

   /**
    * No setter exists for this field, unlike the other lists, so outside Gson it keeps whatever
    * deserialization put there.
    */
   public List<List<Integer>> getDowngradeCodeRangeList() {
      return downgradeCodeRangeList;
   }

   public List<Integer> getEvictClosedConnectionsCodeList() {
      return evictClosedConnectionsCodeList;
   }

   public List<Integer> getIgnoreCodeList() {
      return ignoreCodeList;
   }

   public List<Integer> getJustRetryCodeList() {
      return justRetryCodeList;
   }

   public List<Integer> getNoReportCmtCodeList() {
      return noReportCmtCodeList;
   }

   public List<Integer> getNoReportMarmotCodeList() {
      return noReportMarmotCodeList;
   }

   public List<Integer> getRemoveQueryCodeList() {
      return removeQueryCodeList;
   }

   public List<Integer> getUseHttpCodeList() {
      return useHttpCodeList;
   }

   public void setApnWapCodeList(List<Integer> apnWapCodeList) {
      this.apnWapCodeList = apnWapCodeList;
   }

   public void setApnWapFailedCountThreshold(int apnWapFailedCountThreshold) {
      this.apnWapFailedCountThreshold = apnWapFailedCountThreshold;
   }

   public void setDowngradeCodeList(List<Integer> downgradeCodeList) {
      this.downgradeCodeList = downgradeCodeList;
   }

   public void setEvictClosedConnectionsCodeList(List<Integer> evictClosedConnectionsCodeList) {
      this.evictClosedConnectionsCodeList = evictClosedConnectionsCodeList;
   }

   public void setIgnoreCodeList(List<Integer> ignoreCodeList) {
      this.ignoreCodeList = ignoreCodeList;
   }

   public void setJustRetryCodeList(List<Integer> justRetryCodeList) {
      this.justRetryCodeList = justRetryCodeList;
   }

   public void setNoReportCmtCodeList(List<Integer> noReportCmtCodeList) {
      this.noReportCmtCodeList = noReportCmtCodeList;
   }

   public void setNoReportMarmotCodeList(List<Integer> noReportMarmotCodeList) {
      this.noReportMarmotCodeList = noReportMarmotCodeList;
   }

   public void setRemoveQueryCodeList(List<Integer> removeQueryCodeList) {
      this.removeQueryCodeList = removeQueryCodeList;
   }

   public void setUseHttpCodeList(List<Integer> useHttpCodeList) {
      this.useHttpCodeList = useHttpCodeList;
   }
}
