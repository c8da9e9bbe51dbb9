/*
 * Mutable holder of connection details kept in public fields: cip, vip, ipType, host, proxyType, a
 * foreground flag, a code, a string map extInfo and a realConn flag. copy and clone both go
 * through the full constructor. The strings are shared with the source, but extInfo is a fresh
 * HashMap filled from the source's entries, so changing one profile's map does not affect the
 * other.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.HashMap;
import java.util.Map;

public class ConnectProfile implements Cloneable {

    public String cip;

    public String vip;

    public String ipType;

    public String host;

    public String proxyType;

    public boolean foreground;

    public String code;

    /**
     * The field initializer runs before any constructor body, so this map exists whenever
     * mergeExtInfo runs; it is null only if a caller later assigns null to this public field.
     */
    public Map<String, String> extInfo = new HashMap<>();

    public  boolean realConn = false;

    public ConnectProfile() {
    }


    public ConnectProfile(String cip, String vip, String ipType, String host, String proxyType, boolean foreground, String code, Map<String, String> extInfo,boolean realConn) {
        this.cip = cip;
        this.vip = vip;
        this.ipType = ipType;
        this.host = host;
        this.proxyType = proxyType;
        this.foreground = foreground;
        this.code = code;
        mergeExtInfo(extInfo);
        this.realConn = realConn;
    }

    private void mergeExtInfo(Map<String, String> extInfo) {
        // A null argument leaves extInfo empty. Entries are copied in, so later changes to the
        // passed map do not reach this profile.
        if (extInfo != null && this.extInfo != null) {
            this.extInfo.putAll(extInfo);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    public ConnectProfile copy(){
        return new ConnectProfile(this.cip, this.vip, this.ipType, this.host, this.proxyType, this.foreground, this.code, this.extInfo,this.realConn);
    }

    @Override
    public String toString() {
        return "ConnectProfile{" +
                "cip='" + cip + '\'' +
                ", vip='" + vip + '\'' +
                ", ipType='" + ipType + '\'' +
                ", host='" + host + '\'' +
                ", proxyType='" + proxyType + '\'' +
                ", foreground=" + foreground +
                ", code='" + code + '\'' +
                ", extInfo=" + extInfo +
                ", realConn=" + realConn +
                '}';
    }
}
