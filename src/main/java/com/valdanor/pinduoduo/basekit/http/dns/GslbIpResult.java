/*
 * Holds a GSLB lookup result: IP strings, an int IP type and extra info that is null unless set,
 * with a readable toString.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import java.util.List;
import java.util.Map;

public class GslbIpResult {
    public List<String> ips;
    public int ipType;
    public Map<String, String> extraInfo = null;

    @Override
    public String toString() {
        return "GslbIpResult{ips=" + this.ips + ", IpType=" + this.ipType + ", extraInfo=" + this.extraInfo + "}";
    }
}
