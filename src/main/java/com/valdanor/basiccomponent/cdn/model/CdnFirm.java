/*
 * Models one preheat rule read by Gson: a domain and a map from preheat domain to integer weight.
 * initDomainAndWeight flattens that map into two parallel lists under a lock, so the list getters
 * return empty lists until it has run.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CdnFirm {
   @SerializedName("preheat_domains")
   private Map<String,Integer> preheatDomainWeightMap;

   @SerializedName("domain")
   private String domain;

   /**
    * Index i in the domain list pairs with index i in the weight list; both getters return these
    * live lists, not copies.
    */
   private final List<String> cdnFirmDomainList=new ArrayList<>();
   private final List<Integer> cdnFirmWeightList=new ArrayList<>();

   public List<String> getCdnFirmDomainList() {
      return cdnFirmDomainList;
   }

   public List<Integer> getCdnFirmWeightList() {
      return cdnFirmWeightList;
   }

   public String getDomain() {
      return domain;
   }

   public Map<String, Integer> getPreheatDomainWeightMap() {
      return preheatDomainWeightMap;
   }

   public void initDomainAndWeight() {
      synchronized(this) {
         // Only fill the lists once; skip if they are already populated
         if (NullSafeOps.safeListSize(cdnFirmDomainList) <= 0 || NullSafeOps.safeListSize(cdnFirmWeightList) <= 0) {
            // A null or empty map leaves both lists empty, so a later call, for example after
            // setPreheatDomainWeightMap, can still fill them.
            if (preheatDomainWeightMap != null && NullSafeOps.safeMapSize(preheatDomainWeightMap) > 0) {
               // An entry with a null key or null value is skipped in both lists at once: {x=2,
               // y=null} gives [x] and [2].
               for(Map.Entry<String, Integer> item:preheatDomainWeightMap.entrySet()){
                  String key=item.getKey();
                  Integer value=item.getValue();
                  if (key != null && value != null) {
                     cdnFirmDomainList.add(key);
                     cdnFirmWeightList.add(value);
                  }
               }
            }

         }
      }
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public void setPreheatDomainWeightMap(Map<String, Integer> preheatDomainWeightMap) {
      this.preheatDomainWeightMap = preheatDomainWeightMap;
   }
}
