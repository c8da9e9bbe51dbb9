/*
 * Keeps resolved DNS packs per host in three tiers. The first is a live in-memory map, the second
 * a map of IPs that aged out of it, and the third, for hosts that DnsCache marks persistent, a
 * multi-process key-value store holding packs as JSON. putDnsCache merges new IPv4/IPv6 data into
 * the live pack and mirrors it to the store. getDnsCache serves live data, moves IPs more than 20
 * s past their TTL into the expired map and can ask DnsCache to refresh. getStaleCache falls back
 * from live data to expired data to stored data. Expiry mutates live packs in place, while every
 * returned pack is a copy().
 */
package com.valdanor.pinduoduo.basekit.http.dns.cache;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.http.dns.DnsCache;
import com.valdanor.pinduoduo.basekit.http.dns.DnsDelegateProvider;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsIp;
import com.valdanor.pinduoduo.basekit.http.dns.model.HttpDnsPack;
import com.valdanor.pinduoduo.basekit.http.gmonitor.GsonHolder;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * DNS 缓存管理
 */
public class DnsCacheManager {

    /**
     * Used only as the initial capacity of memoryCache.
     */
    private final int maxSize = 64;

    private static final String TAG = "Nova.DnsCacheManager";

    /**
     * Milliseconds before TTL expiry in which getDnsCache records a background refresh; static, so
     * all instances share it and the config listener updates it for all.
     */
    private static long ttlRefreshLimit = 5000;

    /**
     * Set from the AB flag in each constructor call; static, so the last constructed instance
     * decides for every instance.
     */
    private static boolean enableTtlRefresh = false;

    /**
     * Suffix of the key-value store name, which gives HttpDnsCache1.
     */
    private int cacheIndex = 1;

    /**
     * Live packs per host; putDnsCache and expireOldIps change these objects in place, which is
     * why readers get copies.
     */
    private ConcurrentHashMap<String, HttpDnsPack> memoryCache = new ConcurrentHashMap<>(maxSize);
    /**
     * IPs moved out of memoryCache, kept per host for getStaleCache.
     */
    private ConcurrentHashMap<String, HttpDnsPack> expiredCache = new ConcurrentHashMap<>();

    private KvStore persistentStore;

    /**
     * Reads the refresh limit from config and keeps it current through a listener, then reads the
     * TTL-refresh flag once.
     */
    public DnsCacheManager() {

        String updateConfigKey = Configuration.getInstance().getConfiguration("Network.config_key_for_ttl_refresh_limit", "5000");
        updateTtlRefreshLimit(updateConfigKey);
        Logger.i(TAG, "init updateConfigKey:%s", updateConfigKey);
        Configuration.getInstance().registerListener("Network.config_key_for_ttl_refresh_limit", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                if ("Network.config_key_for_ttl_refresh_limit".equals(key)) {
                    Logger.i(TAG, "update updateConfigKey:%s", newValue);
                    updateTtlRefreshLimit(newValue);
                }
            }
        });
        boolean enableTtlRefreshDNS = AbTest.instance().isFlowControl("ab_key_for_enable_ttl_refresh_for_dns_5050", false);
        enableTtlRefresh = enableTtlRefreshDNS;
        Logger.i(TAG, "init enableTtlRefreshDNS:%s", enableTtlRefreshDNS);

        AbTest.instance().addAbChangeListener(new AbChangeListener() {
        });
    }

    /**
     * Built on first use in multi-process mode; synchronized so only one store is created.
     */
    private synchronized KvStore getPersistentStore() {
        if (persistentStore == null) {
            persistentStore = new KvStoreFactory.MmkvStoreBuilder(BizModule.Network, "HttpDnsCache" + cacheIndex).useDefaultConfig().processMode(KvStoreFactory.ProcessMode.multiProcess).build();
        }
        return persistentStore;
    }

    /**
     * 更新 ttlRefreshLimit
     */
    private void updateTtlRefreshLimit(String updateConfigKey) {
        // An empty value leaves the current limit unchanged; an exception while parsing resets it
        // to 5000 ms.
        if (!TextUtils.isEmpty(updateConfigKey)) {
            try {
                ttlRefreshLimit = NumberUtils2.parseLong(updateConfigKey, 5000L);
            } catch (Exception e) {
                ttlRefreshLimit = 5000;
                Logger.e(TAG, "e:" + e.getMessage());
            }
        }
    }


    /**
     * Merges into an existing expired entry by replacing only the non-null sides, so an earlier
     * IPv6 list survives when only IPv4 expires; a first entry stores the given pack object
     * itself.
     */
    private void moveToExpired(String host, HttpDnsPack pack) {
        HttpDnsPack expiredPack = expiredCache.get(host);
        if (expiredPack != null) {
            if (pack.IPv4 != null) {
                expiredPack.IPv4 = pack.IPv4;
            }
            if (pack.IPv6 != null) {
                expiredPack.IPv6 = pack.IPv6;
            }
        } else {
            expiredCache.put(host, pack);
        }
        Logger.i(TAG, "insertToExpiredData:%s", pack.toString());
    }

    /**
     * 将老 IP 移到 expiredData
     *
     * @param pack        通常是当前 DnsCacheManager 中的引用
     * @param offsetMs    允许老 IP 存活时间的偏移值，可负数表示提前过期，正数表示延后过期
     * @param matchedType 匹配到 IP 的类型 ipv4|ipv6|all
     * @return 对应类型的 IP 是否都已过期
     */
    private boolean expireOldIps(HttpDnsPack pack, long offsetMs, int matchedType) {
        // Works on the pack in place: matchedType 0 handles IPv4, 1 handles IPv6 and any other
        // value handles both; a missing side counts as expired.
        String host = pack.domain;

        // A new holder with the same domain and time carries the removed IPs, so the live pack
        // keeps only its unexpired side.
        HttpDnsPack expiredPack = new HttpDnsPack();
        expiredPack.domain = pack.domain;
        expiredPack.time = pack.time;

        if (matchedType == 0) {
            if (isIpExpired(pack.IPv4, offsetMs)) {
                expiredPack.IPv4 = pack.IPv4;
                pack.IPv4 = null;

                // The host leaves memoryCache only when the pack is empty as checked with type 2,
                // so a remaining IPv6 list keeps it cached.
                if (pack.isEmpty(2)) {
                    memoryCache.remove(host);
                }
                moveToExpired(host, expiredPack);
                return true;
            }
            return false;
        }

        if (matchedType == 1) {
            if (isIpExpired(pack.IPv6, offsetMs)) {
                expiredPack.IPv6 = pack.IPv6;
                pack.IPv6 = null;

                if (pack.isEmpty(2)) {
                    memoryCache.remove(host);
                }
                moveToExpired(host, expiredPack);
                return true;
            }
            return false;
        }

        // Both sides are evaluated before either is nulled, so each check sees the original data.
        boolean ipv4Expired = isIpExpired(pack.IPv4, offsetMs);
        boolean ipv6Expired = isIpExpired(pack.IPv6, offsetMs);

        if (ipv4Expired && pack.IPv4 != null) {
            expiredPack.IPv4 = pack.IPv4;
            pack.IPv4 = null;
        }
        if (ipv6Expired && pack.IPv6 != null) {
            expiredPack.IPv6 = pack.IPv6;
            pack.IPv6 = null;
        }

        // 任一过期即移入 expiredData，原缓存 ipv4/ipv6 都为空时才移除
        if (ipv4Expired || ipv6Expired) {

            if (pack.isEmpty(2)) {
                memoryCache.remove(host);
            }

            moveToExpired(host, expiredPack);
        }
        // True only when both sides expired; e.g. IPv4 past TTL with IPv6 fresh moves IPv4 out and
        // returns false, so the caller still serves IPv6.
        return ipv4Expired && ipv6Expired;
    }

    /**
     * Same test and type codes as expireOldIps but without changing the pack, so it can probe the
     * refresh window.
     */
    private boolean isTypeExpired(HttpDnsPack pack, long offsetMs, int matchedType) {
        if (matchedType == 0) {
            return isIpExpired(pack.IPv4, offsetMs);
        }
        if (matchedType == 1) {
            return isIpExpired(pack.IPv6, offsetMs);
        }
        return isIpExpired(pack.IPv4, offsetMs) && isIpExpired(pack.IPv6, offsetMs);
    }

    /**
     * 缓存项是否过期
     *
     * @param ip       httpDnsIp
     * @param offsetMs 过期时间偏移，单位是 ms，负数表示提前过期
     * @return boolean
     */
    private boolean isIpExpired(HttpDnsIp ip, long offsetMs) {

        // A missing IP list is treated as expired.
        if (ip == null) {
            return true;
        }

        long lastUpdateTimeMs = ip.time;
        long ttlMs;
        // The TTL is the larger of the per-IP ttl and a config minimum in seconds, chosen by the
        // enabled DNS mode; e.g. config 300 and ip.ttl 60 give 300000 ms, and offset 20000 expires
        // the IP once it is older than 320000 ms.
        if (DnsDelegateProvider.getInstance().isHttpDnsEnabled()) {
            long configTtlS = DnsCache.getInstance().getConfigInfo().dns_ttl_max;
            ttlMs = Math.max(configTtlS, ip.ttl) * 1000;
        } else if (DnsDelegateProvider.getInstance().isLocalDnsEnabled()) {
            long configTtlS = DnsCache.getInstance().getConfigInfo().dns_bg_ttl_min_mobile;
            ttlMs = Math.max(configTtlS, ip.ttl) * 1000;
        } else {
            long configTtlS = DnsCache.getInstance().getConfigInfo().dns_bg_ttl_min;
            ttlMs = Math.max(configTtlS, ip.ttl) * 1000;
        }
        // A negative offset makes IPs count as expired earlier.
        return System.currentTimeMillis() - lastUpdateTimeMs > ttlMs + offsetMs;
    }

    /**
     * 获取 DNS 缓存
     *
     * @param host             域名
     * @param type             ipv4|ipv6|all
     * @param needPull         缓存不存在或已过期，是否重新拉取
     * @param expiredThreshold 过期阈值
     * @return 缓存副本及是否匹配 type
     */
    public Pair<HttpDnsPack, Boolean> getDnsCache(String host, int type, boolean needPull, long expiredThreshold, boolean isFromLocalDns) {

        // Returns null on a miss, or a copy of the pack with whether it matches type; the live
        // pack is never handed out.
        HttpDnsPack pack = memoryCache.get(host);

        if (pack == null || pack.isEmpty(type)) {

            // After refreshDns the map is read again, so any pack present then is returned even if
            // it does not match type, which the Boolean reports.
            if (needPull) {
                DnsCache.getInstance().refreshDns(host, type, expiredThreshold);
                HttpDnsPack packTemp = memoryCache.get(host);
                if (packTemp != null) {
                    HttpDnsPack temp = packTemp.copy();
                    return new Pair<>(temp, packTemp.match(type));
                }
            }
            Logger.i(TAG, "cache miss " + host + " type:" + type);
            return null;
        }

        // E.g. with ttl 300 s and ttlRefreshLimit 5000, an IP aged 296000 ms is older than 295000
        // but not older than 300000, so a refresh is recorded.
        if (enableTtlRefresh) {
            // The first check finds IPs within ttlRefreshLimit of expiry without moving them. The
            // second check then confirms they are not yet expired. Only in that window is a
            // background refresh recorded, and the current pack is returned without waiting.
            if (isTypeExpired(pack, -1L * ttlRefreshLimit, type) && !isTypeExpired(pack, 0L, type)) {
                DnsCache.getInstance().recordHost(host, type);
                Logger.i(TAG, "touch refresh ");
                return new Pair<>(pack.copy(), pack.match(type));
            }
        }

        // 超出 ttl 20s 仍未更新，视为已过期
        if (expireOldIps(pack, 20 * 1000, type)) {
            Logger.i(TAG, "cache expire host:%s, now:%d", host, System.currentTimeMillis());
            if (needPull) {
                DnsCache.getInstance().refreshDns(host, type, expiredThreshold);

                // The live pack may have been emptied or removed, so the map is read again; null
                // means nothing is cached after the refresh.
                pack = memoryCache.get(host);
                if (pack == null) {
                    return null;
                }
            } else {
                return null;
            }
        }
        // Reached with a pack whose requested type is not fully expired or with refreshed data; a
        // partly expired pack for both types returns its remaining side.
        return new Pair<>(pack.copy(), pack.match(type));
    }

    /**
     * 获取 stale 缓存
     */
    public Pair<HttpDnsPack, Boolean> getStaleCache(String host, int type, boolean isFromLocalDns) {
        // Looks in memoryCache, then expiredCache; the Boolean is true only for an expiredCache
        // hit, while for a stored hit it says whether the stored IPs had expired.
        HttpDnsPack pack = memoryCache.get(host);
        boolean fromExpired = false;
        if (pack == null) {
            pack = expiredCache.get(host);
            fromExpired = true;
        }

        if (pack != null) {
            // A pack found in either map but empty for type yields null without reading the store.
            if (!pack.isEmpty(type)) {
                return new Pair<>(pack.copy(), fromExpired);
            }
        } else {
            if (DnsCache.getInstance().isPersistentHost(host)) {
                try {
                    String packJson = getPersistentStore().getString(host, "");
                    if (!TextUtils.isEmpty(packJson)) {
                        Gson gson = GsonHolder.getGson();
                        HttpDnsPack tryPack = gson.fromJson(packJson, HttpDnsPack.class);
                        // Stored packs that are empty for type or older than maxPersistentTime are
                        // deleted, so later calls skip them.
                        if (!tryPack.isEmpty(type)) {
                            if (System.currentTimeMillis() - tryPack.time < DnsCache.getInstance().getConfigInfo().maxPersistentTime) {
                                // The copy is taken before expireOldIps strips expired sides, so
                                // the caller gets every stored IP; those sides also go into
                                // expiredCache, where the next call finds them.
                                return new Pair<>(tryPack.copy(), expireOldIps(tryPack, 0L, type));
                            }
                            getPersistentStore().remove(host).apply();
                        } else {
                            getPersistentStore().remove(host).apply();
                        }
                    }
                } catch (Exception e) {
                    Logger.i(TAG, "try get ip from mmkv error:" + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * 写入 DNS 缓存
     */
    public void putDnsCache(HttpDnsPack pack, int type) {
        // A new host gets a new pack with the given fields; an existing pack is merged, so a reply
        // with only IPv4 keeps the cached IPv6, and its time is reset to now.
        String host = pack.domain;
        HttpDnsPack currPack = memoryCache.get(host);
        if (currPack == null) {
            currPack = new HttpDnsPack();
            currPack.domain = pack.domain;
            currPack.IPv4 = pack.IPv4;
            currPack.IPv6 = pack.IPv6;
            currPack.clientIp = pack.clientIp;

            memoryCache.put(host, currPack);
        } else {
            currPack.clientIp = pack.clientIp;

            if (pack.IPv4 != null) {
                currPack.IPv4 = pack.IPv4;
            }
            if (pack.IPv6 != null) {
                currPack.IPv6 = pack.IPv6;
            }

            currPack.time = System.currentTimeMillis();
        }
        Logger.i(TAG, "insertDnsCache:%s", pack.toString());

        // The merged live pack, not the argument, is stored as JSON; a failed write is only logged
        // and the in-memory update stays.
        if (DnsCache.getInstance().isPersistentHost(host)) {
            try {
                Gson gson = GsonHolder.getGson();
                String packJson = gson.toJson(currPack);
                getPersistentStore().putString(host, packJson).apply();
                Logger.i(TAG, "insert mmkv key:" + host + " value:" + packJson);
            } catch (Exception e) {
                Logger.w(TAG, "insert host:" + host + " to mmkv error:" + e.getMessage());
            }
        }
    }
}
