/*
 * Holds one resolved address for a media URL. It keeps the URL rewritten to reach that IP, the IP
 * itself, how the IP was obtained, a DNS response code and the address family.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

public class PlayerHost {
    /**
     * HTTP_DNS (5) is the type PlayerHostConfigManager passes when it builds a host from a DNS
     * lookup.
     */
    public interface Type {
        int DEFAULT = 0;
        int HTTP_DNS = 5;
        int RACE_IP = 4;
    }

    public int type;
    public String ip;
    public String url;
    public int httpDNSResp;
    /**
     * ip family:
     * 2:ipv4, 10:ipv6
     */
    public int ip_family;

    public PlayerHost(String originUrl, String ipAddress, int type, boolean isV6Enable, int httpDNSResp) {
        StringBuilder mStringBuilder = new StringBuilder(originUrl);
        if (isV6Enable) {
            mStringBuilder.insert(6, "/" + "[" + ipAddress + "]");
        } else {
            mStringBuilder.insert(6, "/" + ipAddress);
        }
        this.url = mStringBuilder.toString();
        this.ip = ipAddress;
        this.type = type;
        this.httpDNSResp = httpDNSResp;
        if (isV6Enable) {
            ip_family = 10;
        } else {
            ip_family = 2;
        }
    }
}
