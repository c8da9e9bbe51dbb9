package com.valdanor.pinduoduo.dns;

/**
 * How one lookup found its addresses (its type code) and the id that marks that lookup.
 */
public class IpTypeInfo {
    public final int ipType;
    public final String uniqueId;

    public IpTypeInfo(int ipType, String uniqueId) {
        this.ipType = ipType;
        this.uniqueId = uniqueId;
    }
}
