/*
 * Models one backup-domain rule read by Gson: a domain and a map from backup domain to integer
 * weight. initDomainAndWeight copies that map into two parallel lists under a lock, so the list
 * getters return empty lists until it has run.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Backup {
   @SerializedName("domain")
   private String domain;

   @SerializedName("backup_domains")
   private Map<String,Integer> backupDomainWeightMap;


   /**
    * Index i here pairs with index i of backupWeightList; the getter returns this live list, not a
    * copy.
    */
   private final List<String> backupDomainList = new ArrayList<>();

   private final List<Integer> backupWeightList = new ArrayList<>();


   public List<String> getBackupDomainList() {
      return backupDomainList;
   }

   public Map<String, Integer> getBackupDomainWeightMap() {
      return backupDomainWeightMap;
   }

   public List<Integer> getBackupWeightList() {
      return backupWeightList;
   }

   public String getDomain() {
      return domain;
   }

   public void initDomainAndWeight() {
      synchronized(this) {
         // Only fill the lists once; skip if they are already populated
         if (NullSafeOps.safeListSize(backupDomainList) <= 0 || NullSafeOps.safeListSize(backupWeightList) <= 0) {
            if (backupDomainWeightMap != null && NullSafeOps.safeMapSize(backupDomainWeightMap) > 0) {

               // An entry with a null key or null value is dropped from both lists at once, which
               // keeps the indices aligned: {a=3, b=null, c=1} gives [a, c] and [3, 1].
               for(Map.Entry<String, Integer> item:backupDomainWeightMap.entrySet()){
                  String key=item.getKey();
                  Integer value=item.getValue();
                  if (key != null && value != null) {
                     backupDomainList.add(key);
                     backupWeightList.add(value);
                  }
               }
            }

         }
      }
   }

   /**
    * Replacing the map after the lists are filled does not refresh them, because
    * initDomainAndWeight skips lists that are not empty.
    */
   public void setBackupDomainWeightMap(Map<String, Integer> backupDomainWeightMap) {
      this.backupDomainWeightMap = backupDomainWeightMap;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }
}
