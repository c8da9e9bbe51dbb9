/*
 * Holds a redirect target, plus cache and state integers and an extra string map, filled by Gson
 * from JSON and printed by toString.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StHostRedirectInfo {
    public String redirect;
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    /**
     * Gson reads this from the JSON key ext_map, and toString prints it under the same key.
     */
    @SerializedName("ext_map")
    public Map<String, String> extMap;

    @Override
    public String toString() {
        return new StringBuffer("StHostRedirectInfo{")
                .append("redirect='").append(redirect).append('\'')
                .append(", gslbcache=").append(gslbcache)
                .append(", httpdnscache=").append(httpdnscache)
                .append(", uidstate=").append(uidstate)
                .append(", ext_map=").append(extMap)
                .append('}').toString();
    }
}
