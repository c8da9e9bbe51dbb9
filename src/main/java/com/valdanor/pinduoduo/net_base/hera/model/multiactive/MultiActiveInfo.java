/*
 * Plain data holder for multi-active routing: the shard key and value, the business unit routed
 * to, lists of units to preconnect or fall back to, a backup host with its addresses, and GSLB
 * region, unit and scene with cached addresses. Strings and lists start as empty values rather
 * than null.
 */
package com.valdanor.pinduoduo.net_base.hera.model.multiactive;

import java.util.ArrayList;
import java.util.List;

public final class MultiActiveInfo {

    /**
     * 分片的key
     */
    public String shardKey = "";

    /**
     * 分担key的值
     */
    public String shardValue = "";

    /**
     * 路由到的业务单元
     */

    public String bizUnit = "";

    /**
     * 需要提前链接的活跃单元
     */
    public List<String> preLoadBizList = new ArrayList<>();

    public List<String> fallbackBizList = new ArrayList<>();

    public String remark = "";

    /**
     * 备份多活域名及其ip（HttpDnsResolver 解析该域名时直接使用）
     */
    public String backupHost = "";

    public List<String> backupIps = new ArrayList<>();

    /**
     * GSLB 解析用的多活参数及ip缓存
     */
    public String region = "";

    public String unit = "";

    public String zeusScene = "";

    public List<String> cacheIps = new ArrayList<>();

    /**
     * Prints only the shard key, shard value, business unit and preload list; the other fields are
     * left out of the text.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MultiActiveInfo{");
        sb.append("shardKey='").append(shardKey).append('\'');
        sb.append(", shardValue='").append(shardValue).append('\'');
        sb.append(", BizUnit='").append(bizUnit).append('\'');
        sb.append(", preLoadBizList='").append(preLoadBizList).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
