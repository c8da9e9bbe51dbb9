/*
 * Per-request settings: SDK, cmt and gzip flags, retry count, policy, priority, standaloneCookie,
 * shard info, pre-resolved IPs per host and free-form string extensions. copy and clone build a
 * new instance through the private constructor, which passes the source's values back through the
 * setters. As a result, extensions are copied into a new map, the shard pair is checked and
 * rebuilt, and the pre-resolved IP map is filtered again. isReportEnabled is derived from one
 * extension value, and isTitan returns false in every case.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Options implements Cloneable {
    
    /**
     * Source-retained marker annotation with no elements; nothing in this class applies it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public  @interface  Policy{}
    
    private boolean isSdk = true;//默认是SDK请求

    private boolean needCmt = false;

    private boolean gzip = false;

    private int retryCnt = 0;

    private int policy = 3;

    private int priority = 0;

    private boolean standaloneCookie = false;
    
    /**
     * Stays null unless setCustomShardInfo receives a pair whose two strings are both non-empty.
     */
    private Pair<String, String> customShardInfo;

    /**
     * setPreResolveIps only swaps this reference for a newly built map. Volatile makes the new
     * reference visible to other threads reading it through getPreResolveIps.
     */
    private  volatile  HashMap<String, List<String>> preResolveIps = new HashMap<>();//key:host(也就是ip的别名),values:真实的,不带协议的ip地址

    //透传字段extensions
    private Map<String, String> extensions  = new HashMap<>();

    public Options() {
    }

    /**
     * Used only by copy. Routing values through addAllExtensions, setCustomShardInfo and
     * setPreResolveIps applies their null checks and filters to the copied data. gzip has no
     * setter, so this constructor is the only place here that assigns it.
     */
    private Options(boolean isSdk, boolean needCmt, boolean gzip, int retryCnt
            , int policy, int priority, boolean standaloneCookie, Map<String, String> extensions
            , Pair<String, String> shardInfo, HashMap<String, List<String>> preResolveIps ) {
        this.isSdk = isSdk;
        this.needCmt = needCmt;
        this.gzip = gzip;
        this.retryCnt = retryCnt;
        this.policy = policy;
        this.priority = priority;
        this.standaloneCookie = standaloneCookie;
        // The source's map is copied into this instance's own map rather than shared.
        addAllExtensions(extensions);
        setCustomShardInfo(shardInfo);
        setPreResolveIps(preResolveIps);
    }

    public boolean isSdk() {
        return isSdk;
    }

    public void setSdk(boolean sdk) {
        isSdk = sdk;
    }

    public boolean isNeedCmt() {
        return needCmt;
    }

    /**
     * Does not call super.clone; the new instance comes from copy and its constructor.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public void setNeedCmt(boolean needCmt) {
        this.needCmt = needCmt;
    }

    public boolean isGzip() {
        return gzip;
    }



    public int getRetryCnt() {
        return retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    /**
     * A request the long link has already prepared (its start hook ran there); the network
     * interceptor then skips the start hook. Nothing marks a request so yet: always false.
     */
    public boolean isTitan() {
        return false;
    }

    public int getPolicy() {
        return policy;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    public Pair<String, String> getCustomShardInfo() {
        return customShardInfo;
    }

    /**
     * An invalid pair is ignored rather than clearing the field. E.g. Pair("a", "") leaves any
     * earlier shard info in place.
     */
    public void setCustomShardInfo(Pair<String, String> customShardInfo) {
        if(customShardInfo != null && !TextUtils.isEmpty(customShardInfo.first) && !TextUtils.isEmpty(customShardInfo.second)){
            this.customShardInfo = new Pair<>(customShardInfo.first, customShardInfo.second);
        }
    }

    public List<String> getPreResolveIps(String hostName){
        // A null or empty host name returns null without a map lookup.
        if (!TextUtils.isEmpty(hostName)){
            return (List<String>) NullSafeOps.safeHashMapGet(preResolveIps,hostName);
        }
        return null;
    }

    public void setPreResolveIps(HashMap<String, List<String>> preResolveIps){
        if (preResolveIps !=null){
            // Filling a separate map and assigning it once means readers of the volatile field
            // never see a half-built map.
            HashMap<String, List<String>> resultPreResolvesIps = new HashMap<>();
            List<String> ipList;
            for(Map.Entry<String, List<String>> entry : preResolveIps.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())){
                    if (entry.getValue() != null){
                        if (NullSafeOps.safeListSize(entry.getValue()) > 0) {
                            ipList = new ArrayList<>();
                            String host = entry.getKey();
                            Iterator iterator = NullSafeOps.safeListIterator(entry.getValue());
                            while (iterator.hasNext()) {
                                String ip = (String) iterator.next();
                                if (IpUtils.isIp(ip)) {
                                    ipList.add(ip);
                                } else {
                                    Logger.e("Quickcall.Options", "setPreResolveIps has invalid ip:%s ,host:%s", ip, host);
                                }
                            }
                            if (NullSafeOps.safeListSize(ipList) > 0){
                                NullSafeOps.safeHashMapPut(resultPreResolvesIps, host, ipList);
                            }
                        }
                    }
                }
            }
            // If nothing survives the filter, the current map is kept, so null, empty or
            // all-invalid input cannot clear IPs set earlier.
            if (resultPreResolvesIps.size() > 0){
                this.preResolveIps = resultPreResolvesIps;
                Logger.i("Quickcall.Options","setPreResolveIps ips:%s", resultPreResolvesIps);
            }
        }
    }

    /**
     * Errors thrown by put are logged with the key and value, then swallowed. A repeated key
     * overwrites the earlier value.
     */
    public void addExtension(String key,String value){
        try {
            extensions.put(key, value);
        } catch (Throwable t) {
            Logger.e("Quickcall.Options","addExtension:error:"+ NullSafeOps.safeThrowableMessage(t) +"  key:"+key+"  value:"+value );
        }
    }

    public void addAllExtensions(Map<String, String> ext){
        // A null map is ignored; keys already present are overwritten by the incoming values.
        if (ext != null) {
            try {
                extensions.putAll(ext);
            } catch (Throwable t) {
                Logger.e("Quickcall.Options", "addAllExtensions:error:" + NullSafeOps.safeThrowableMessage(t));
            }
        }
    }
    public String getExtension(String key){
        return (String) NullSafeOps.safeMapGet(extensions,key);
    }

    /**
     * The api is reported when the caller asked for the affiliated monitor (QuickCall.Builder#setAffiliatedMonitor).
     */
    public boolean isReportEnabled() {
        // The comparison is exact and case-sensitive, so "TRUE", a missing key or any other value
        // gives false.
        return "true".equals(getExtension("extension_need_affiliated_monitor"));
    }

    public Options copy(){
        return new Options(
                isSdk, needCmt, gzip, retryCnt, policy, priority, standaloneCookie, extensions, customShardInfo, preResolveIps);
    }

    @Override
    public String toString() {
        // Extensions and pre-resolved IPs are left out of this text.
        return "Options{" +
                "isSdk=" + isSdk +
                ", needCmt=" + needCmt +
                ", gzip=" + gzip +
                ", retryCnt=" + retryCnt +
                ", policy=" + policy +
                ", priority=" + priority +
                ", standaloneCookie=" + standaloneCookie +
                ", customShardInfo=" + customShardInfo +
                '}';
    }
}
