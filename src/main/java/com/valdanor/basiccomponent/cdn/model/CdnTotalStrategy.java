/*
 * Root of the CDN strategy configuration as mapped by Gson. It holds thresholds, retry settings, a
 * string-to-string map and several lists of rule objects. After deserialization,
 * transformBackupStrategy and transformCdnFirmStrategy have to be called so that each Backup and
 * CdnFirm turns its weight map into the parallel domain and weight lists its getters expose.
 * Without those calls, those lists stay empty even when the JSON carried weights. Absent keys
 * leave ints at 0 and objects null, so the getters can return null.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdnTotalStrategy {
   /**
    * Read from the JSON key domain_detect_threshold, although the field and accessors say
    * downgrade count.
    */
   @SerializedName("domain_detect_threshold")
   private int downgradeCountThreshold;

   /**
    * Read from the JSON key domain_ban_threshold, although the field and accessors say failed
    * count.
    */
   @SerializedName("domain_ban_threshold")
   private int failedCountThreshold;

   @SerializedName("preheat_strategy")
   private List<CdnFirm> cdnFirmStrategy;

   @SerializedName("domain_detect_info")
   private List<CdnDetectUrl> cdnDetectStrategy;

   @SerializedName("backup_domain_strategy")
   private List<Backup> backupStrategy;

   @SerializedName("retry_info")
   private RetryInfo retryInfo;

   @SerializedName("domain_cdn_cache_key_map")
   private Map<String,String> domainCdnCacheKeyMap;

   @SerializedName("ip_strategy")
   private List<IpDowngradeAddress> ipStrategy;

   @SerializedName("route_strategy")
   private List<RedirectModel> routeStrategy;

   @SerializedName("free_flow_strategy")
   private List<FreeFlow> freeFlowStrategy;

   /**
    * This field has a getter but no setter in this class.
    */
   @SerializedName("https_ip_list")
   private List<String> httpsIpList;

   public List<Backup> getBackupStrategy() {
      return backupStrategy;
   }

   public List<CdnDetectUrl> getCdnDetectStrategy() {
      return cdnDetectStrategy;
   }

   public List<CdnFirm> getCdnFirmStrategy() {
      return cdnFirmStrategy;
   }

   public Map<String, String> getDomainCdnCacheKeyMap() {
      return domainCdnCacheKeyMap;
   }

   public int getDowngradeCountThreshold() {
      return downgradeCountThreshold;
   }

   public int getFailedCountThreshold() {
      return failedCountThreshold;
   }

   public List<FreeFlow> getFreeFlowStrategy() {
      return freeFlowStrategy;
   }

   public List<String> getHttpsIpList() {
      return httpsIpList;
   }

   public List<IpDowngradeAddress> getIpStrategy() {
      return ipStrategy;
   }

   public RetryInfo getRetryInfo() {
      return retryInfo;
   }

   public List<RedirectModel> getRouteStrategy() {
      return routeStrategy;
   }

   public void setBackupStrategy(List<Backup> backupStrategy) {
      this.backupStrategy = backupStrategy;
   }

   public void setCdnDetectStrategy(List<CdnDetectUrl> cdnDetectStrategy) {
      this.cdnDetectStrategy = cdnDetectStrategy;
   }

   public void setCdnFirmStrategy(List<CdnFirm> cdnFirmStrategy) {
      this.cdnFirmStrategy = cdnFirmStrategy;
   }

   public void setDomainCdnCacheKeyMap(Map<String, String> domainCdnCacheKeyMap) {
      this.domainCdnCacheKeyMap = domainCdnCacheKeyMap;
   }

   public void setDowngradeCountThreshold(int downgradeCountThreshold) {
      this.downgradeCountThreshold = downgradeCountThreshold;
   }

   public void setFailedCountThreshold(int failedCountThreshold) {
      this.failedCountThreshold = failedCountThreshold;
   }

   public void setFreeFlowStrategy(List<FreeFlow> freeFlowStrategy) {
      this.freeFlowStrategy = freeFlowStrategy;
   }

   public void setIpStrategy(List<IpDowngradeAddress> ipStrategy) {
      this.ipStrategy = ipStrategy;
   }

   public void setRetryInfo(RetryInfo retryInfo) {
      this.retryInfo = retryInfo;
   }

   public void setRouteStrategy(List<RedirectModel> routeStrategy) {
      this.routeStrategy = routeStrategy;
   }

   /**
    * A null or empty list does nothing, and null elements are skipped. Repeat calls are harmless
    * because each Backup leaves lists it has already filled alone.
    */
   public void transformBackupStrategy() {
      if (backupStrategy != null && NullSafeOps.safeListSize(backupStrategy) != 0) {
         // The raw Iterator needs the cast below. Elements come from a List<Backup>, so each one
         // is a Backup or null.
         Iterator iterator = NullSafeOps.safeListIterator(backupStrategy);

         while(iterator.hasNext()) {
            Backup backup = (Backup)iterator.next();
            if (backup == null) {
               continue;
            }
            backup.initDomainAndWeight();
         }
      }
   }

   /**
    * Same pass as transformBackupStrategy, here over CdnFirm entries. A null or empty list does
    * nothing, and repeat calls add nothing once the lists are filled.
    */
   public void transformCdnFirmStrategy() {
      if (cdnFirmStrategy != null && NullSafeOps.safeListSize(cdnFirmStrategy) != 0) {
         Iterator iterator = NullSafeOps.safeListIterator(cdnFirmStrategy);

         while(iterator.hasNext()) {
            CdnFirm cdnFirm = (CdnFirm)iterator.next();
            if (cdnFirm == null) {
               continue;
            }
            cdnFirm.initDomainAndWeight();
         }
      }
   }
}
