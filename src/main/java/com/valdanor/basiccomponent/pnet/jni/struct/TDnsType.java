package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 *@brief 域名解析方式
 *@note kDnsType_unknown 为缺省值
 */
public enum TDnsType {
    /**
     * The numbers are what crosses the native boundary, so entries must not be renumbered; 0 is
     * what StRequest sends for a null source.
     */
    kDnsType_unknown(0),      //缺省值
    kDnsType_gslb(1),         //gslb
    kDnsType_httpdns(2),      //httpdns
    kDnsType_localdns(3),     //local dns
    kDnsType_backup(4),       //backup ip
    kDnsType_hardcode(5);      //hardcode

    private int value = 0;
    private TDnsType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
