/*
 * Package-private DNS lookup options with fixed defaults, such as localDnsTimeout 2000, expired
 * addresses allowed and an StShardInfo built from empty values.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;

public final class stDnsParams {
    boolean isIpv6 = false;
    boolean allowExpired = true;//设置是否可以使用过期ip
    int biz = 1;
    int localDnsTimeout = 2 * 1000;
    boolean needBan = true;
    boolean keepOne = true;
    boolean sortByScore = true;
    int ipCount_ = 0;

    int allowSourcetype = -1;
    StShardInfo shardInfo = new StShardInfo("", "", "", new ArrayList<>());
}
