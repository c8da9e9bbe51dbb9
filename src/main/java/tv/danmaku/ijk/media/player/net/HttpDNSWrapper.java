/*
 * Resolves hosts by delegating to UploadUrls. When a positive limit is configured, it also records
 * each requested url or domain in a bounded LRU, so cacheSnapshot can report the most recently
 * looked-up names. Values in the LRU are always empty strings, so only keys and their recency
 * matter. One lock guards both the writes and the snapshot, while the lookups themselves run after
 * the lock is released.
 */
package tv.danmaku.ijk.media.player.net;

import android.support.v4.util.LruCache;

import com.valdanor.core.log.PddLogger;
import com.valdanor.pdd_av_foundation.common.UploadUrls;
import com.valdanor.pdd_av_foundation.common.DnsResolver;
import com.valdanor.pdd_av_foundation.common.PlayerConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HttpDNSWrapper {
    private static final String TAG = "AVCommonShellWrapper";
    private static final String KEY_HTTPDNS_LRU_COUNT = "ab_player_httpdns_lru_count_5830";
    private final LruCache<String, String> mLruCache;
    private final Lock mLock = new ReentrantLock();

    private static volatile HttpDNSWrapper sInstance;

    private HttpDNSWrapper() {
        // An unparsable or non-positive config value leaves the LRU null, which turns off
        // recording and makes cacheSnapshot return null; a value of "20" keeps the 20 most recent
        // names.
        int lruLimit = 0;
        try {
            String s = PlayerConfig.getInstance().getString(KEY_HTTPDNS_LRU_COUNT, "0");
            lruLimit = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            PddLogger.info(TAG, "AVCommonShellWrapper init lruLimit exception " + e);
        }
        if(lruLimit > 0){
            mLruCache = new LruCache<>(lruLimit);
        } else {
            mLruCache = null;
        }
        PddLogger.info(TAG, "AVCommonShellWrapper init lruLimit " + lruLimit);
    }

    public static HttpDNSWrapper getInstance(){
        if(sInstance == null){
            // The class monitor of UploadUrls serializes creation here.
            synchronized (UploadUrls.class) {
                if (sInstance == null) {
                    sInstance = new HttpDNSWrapper();
                }
            }
        }
        return sInstance;
    }

    public List<String> getIP(String url, boolean needIPV6){
        try {
            mLock.lock();
            if(mLruCache != null) {
                // Putting a name that is already present moves it to the most recent slot, so the
                // least recently requested names are evicted first.
                mLruCache.put(url, "");
            }
        }finally {
            mLock.unlock();
        }
        return UploadUrls.getInstance().getIPList(url, needIPV6);
    }

    public DnsResolver.IpResult getIP(String domain, boolean supportIPV6Stack, boolean isContainl33, long firstTimeout, int tcpTimeout, boolean asyncGetCache){
        try {
            mLock.lock();
            if(mLruCache != null) {
                mLruCache.put(domain, "");
            }
        }finally {
            mLock.unlock();
        }
        return UploadUrls.getInstance().getIPResult(domain, supportIPV6Stack, isContainl33, firstTimeout, tcpTimeout, asyncGetCache);
    }

    public Map<String, String> cacheSnapshot(){
        try {
            mLock.lock();
            // The snapshot is a separate map, so callers can read it after the lock is released.
            return mLruCache != null ? mLruCache.snapshot() : null;
        }finally {
            mLock.unlock();
        }
    }
}
