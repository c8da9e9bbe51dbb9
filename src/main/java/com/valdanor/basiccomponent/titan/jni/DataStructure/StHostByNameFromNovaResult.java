/*
 * Holds one host lookup result that Gson fills from JSON, and prints it through toString.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class StHostByNameFromNovaResult {
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    public int iptype;
    /**
     * Gson fills redirect from the JSON key cname and extMap from ext_map; the other fields use
     * their own names as keys. Keys absent from the JSON leave ints at 0 and references null.
     */
    @SerializedName("cname")
    public String redirect;
    public List<String> ips;
    @SerializedName("ext_map")
    public Map<String, String> extMap;

    @Override
    public String toString() {
        return new StringBuffer("StHostByNameFromNovaResult{")
                .append("gslbcache=").append(gslbcache)
                .append(", httpdnscache=").append(httpdnscache)
                .append(", uidstate=").append(uidstate)
                .append(", iptype=").append(iptype)
                .append(", redirect='").append(redirect != null? redirect : "null").append('\'')
                .append(", ips=").append(ips)
                .append(", ext_map=").append(extMap)
                .append('}').toString();
    }
}
