/*
 * Holds a host resolution result split into IPv4 and IPv6 address lists, plus cache and state
 * integers and an extra map, all filled by Gson from JSON.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class StHostResolveResult {
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    /**
     * Read from the JSON key ext_map. The ipv4 and ipv6 lists stay null when their keys are
     * absent.
     */
    @SerializedName("ext_map")
    public Map<String, String> extMap;
    public List<String> ipv4;
    public List<String> ipv6;

    @Override
    public String toString() {
        return new StringBuffer("StHostResolveResult{")
                .append("gslbcache=").append(gslbcache)
                .append(", httpdnscache=").append(httpdnscache)
                .append(", uidstate=").append(uidstate)
                .append(", ext_map=").append(extMap)
                .append(", ipv4=").append(ipv4)
                .append(", ipv6=").append(ipv6)
                .append('}').toString();
    }
}
