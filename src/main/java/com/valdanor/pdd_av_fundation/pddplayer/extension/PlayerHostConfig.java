/*
 * Gson-mapped host settings. It holds the URL prefixes eligible for direct-IP playback and the
 * prefixes allowed over IPv6. The direct list keeps a one-entry default unless parsed JSON or
 * setIpDirectHosts replaces it. The IPv6 list stays null until the JSON supplies it.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlayerHostConfig {
    @SerializedName("ip_direct_host")
    private List<String> ipDirectHosts = Collections.singletonList("http://video.cdn.example");

    @SerializedName("ipv6_host")
    private List<String> ipv6Hosts;

    public List<String> getIpDirectHosts() {
        return ipDirectHosts;
    }

    public void setIpDirectHosts(List<String> ipDirectHosts) {
        this.ipDirectHosts = ipDirectHosts;
    }

    public List<String> getIpv6Hosts() {
        return ipv6Hosts;
    }

    @Override
    public String toString() {
        // Prints each direct prefix followed by ", ", so two entries give "LiveHostConfig:a, b, ".
        // A null or empty list falls back to Object.toString.
        if (ipDirectHosts != null && SafeCalls.size(ipDirectHosts) > 0) {
            StringBuilder sb = new StringBuilder("LiveHostConfig:");
            Iterator<String> it = SafeCalls.iterator(ipDirectHosts);
            while (it.hasNext()) {
                String host = it.next();
                sb.append(host).append(", ");
            }
            return sb.toString();
        }
        return super.toString();
    }
}
