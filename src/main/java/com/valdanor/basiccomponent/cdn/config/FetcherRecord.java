/*
 * Tracks the health of each CDN domain in two process-wide maps and decides when a domain should
 * be avoided and when it may be tried again. onFetchFailed counts failures whose codes the
 * strategy classifies, and disables a domain once a threshold is hit. checkDomainEnabled reports
 * that state and, after enough lookups of a disabled domain, starts a background probe. A
 * successful probe, or any caller, can run markDomainRecovered to re-enable the domain and zero
 * its counters. Thresholds, code lists and probe URL settings all come from StrategyManager and
 * CdnConfigManager at call time.
 */
package com.valdanor.basiccomponent.cdn.config;

import android.text.TextUtils;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.basiccomponent.cdn.model.DualCounter;
import com.valdanor.basiccomponent.cdn.model.FlaggedCounter;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetcherRecord {
    private static final String TAG = "Cdn.FetcherRecord";
    /**
     * Keyed by domain. The primary count holds downgrade failures since the last recovery, and the
     * secondary count holds how many times a disabled domain has been looked up since the last
     * probe.
     */
    private static final Map<String, DualCounter> domainStatuses = new ConcurrentHashMap<>();
    /**
     * Keyed by domain and counts failures whose codes isApnWapCode accepts. Only onFetchFailed
     * creates entries, so a domain without one is treated as connective.
     */
    private static final Map<String, FlaggedCounter> connectiveStatuses = new ConcurrentHashMap<>();

    /**
     * Domains that isDomainListed accepts are never counted. Downgrade codes are tested first, so
     * a code in both lists only feeds the downgrade counter. With the default threshold of 5, the
     * fifth downgrade failure disables the domain.
     */
    public static void onFetchFailed(String domain, int errorCode, String failedMsg) {
        if (StrategyManager.isDomainListed(domain)) {
            return;
        }
        ensureDomainStatus(domain);
        if (StrategyManager.isDowngradeCode(errorCode)) {
            DualCounter domainStatus = NullSafeOps.safeMapGet(domainStatuses, domain);
            if (domainStatus == null){
                Logger.w(TAG, "onFetchFailed domainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            domainStatus.incrementPrimaryCount();
            if (domainStatus.getPrimaryCount() >= StrategyManager.getFailedCountThreshold()) {
                domainStatus.setEnabled(false);
                Logger.i(TAG, "domain:%s downgrading, errorCode:%d, failedCount:%d, failedMsg:%s", domain,
                        errorCode, domainStatus.getPrimaryCount(), failedMsg);
            }
        } else if (StrategyManager.isApnWapCode(errorCode)) {
            // Uses the same class monitor as the synchronized ensureDomainStatus. Two threads
            // failing on a new domain therefore cannot each install a counter and lose one
            // increment.
            synchronized (FetcherRecord.class) {
                if (NullSafeOps.safeMapGet(connectiveStatuses, domain) == null) {
                    NullSafeOps.safeMapPut(connectiveStatuses, domain, new FlaggedCounter(domain));
                }
            }
            FlaggedCounter connectiveDomainStatus = NullSafeOps.safeMapGet(connectiveStatuses, domain);
            if (connectiveDomainStatus == null){
                Logger.w(TAG, "onFetchFailed connectiveDomainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, failedMsg);
                return;
            }
            connectiveDomainStatus.increment();
            if (connectiveDomainStatus.getCount() >= StrategyManager.getApnWapFailedThreshold()) {
                connectiveDomainStatus.setEnabled(false);
                Logger.i(TAG, "domain:%s close domain connective, errorCode:%d, failedCount:%d, failedMsg:%s", domain,
                        errorCode, connectiveDomainStatus.getCount(), failedMsg);
            }
        }
    }

    /**
     * Resets both counters but only creates the domain record. A missing connectivity record stays
     * absent, which already reads as connective.
     */
    public static void markDomainRecovered(String domain) {
        if (StrategyManager.isDomainListed(domain)) {
            return;
        }

        ensureDomainStatus(domain);
        DualCounter domainStatus = NullSafeOps.safeMapGet(domainStatuses, domain);
        if (domainStatus != null) {
            if (!domainStatus.isEnabled()) {
                Logger.i(TAG, "domain:%s upgrading success, now can be use directly, needn't downgrading", domain);
            }
            domainStatus.setEnabled(true);
            domainStatus.setPrimaryCount(0);
        }

        FlaggedCounter connectiveDomainStatus = NullSafeOps.safeMapGet(connectiveStatuses, domain);
        if (connectiveDomainStatus != null) {
            if (!connectiveDomainStatus.isEnabled()) {
                Logger.i(TAG, "domain:%s now can be support domain connective", domain);
            }
            connectiveDomainStatus.setEnabled(true);
            connectiveDomainStatus.setCount(0);
        }
    }

    /**
     * Unknown domains get a fresh record and so report enabled. Each call on a disabled domain
     * advances the secondary count. With the default threshold of 50, calls 1 to 50 raise it from
     * 0 to 50, and call 51 starts a probe and resets it to 0 while still returning false.
     */
    public static boolean checkDomainEnabled(String sourceUrl, String domain) {
        ensureDomainStatus(domain);
        DualCounter domainStatus = NullSafeOps.safeMapGet(domainStatuses, domain);
        if (domainStatus != null) {
            boolean enabled = domainStatus.isEnabled();
            if (!enabled) {
                Logger.i(TAG, "domain:%s is disable", domain);
                if (domainStatus.getSecondaryCount() >= StrategyManager.getDowngradeCountThreshold()) {
                    Logger.i(TAG, "domain:%s start upgrading detect", domain);
                    startUpgradeDetect(sourceUrl, domain);
                    domainStatus.setSecondaryCount(0);
                } else {
                    domainStatus.incrementSecondaryCount();
                }
            }
            return enabled;
        }
        return true;
    }

    public static boolean isDomainConnective(String domain) {
        FlaggedCounter connectiveDomainStatus = NullSafeOps.safeMapGet(connectiveStatuses, domain);
        if (connectiveDomainStatus != null) {
            boolean enabled = connectiveDomainStatus.isEnabled();
            if (!enabled) {
                Logger.i(TAG, "domain:%s is close domain connective", domain);
            }
            return enabled;
        }
        return true;
    }

    /**
     * Synchronized on the class so that a concurrent check-then-put cannot replace a record
     * another thread is already updating.
     */
    private static synchronized void ensureDomainStatus(String domain) {
        if (NullSafeOps.safeMapGet(domainStatuses, domain) == null) {
            NullSafeOps.safeMapPut(domainStatuses, domain, new DualCounter(domain));
        }
    }

    /**
     * The probe runs on the image IO pool so the caller is not blocked. A filter registered for
     * the source URL takes precedence over the default DomainDetectImpl. If the probe accepts the
     * URL, markDomainRecovered re-enables the domain. If it rejects it, the domain stays disabled
     * until the next round. Exceptions are logged and dropped, leaving state unchanged.
     */
    private static void startUpgradeDetect(final String sourceUrl, final String domain) {
        final String detectUrl = buildDetectUrl(domain);
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "FetcherRecordManager#asyncCdnDetect", new NoLogRunnable() {
            @Override
            public void run() {
                try {
                    CdnUrlFilter urlFilter = DetectorRegistry.getInstance().get(sourceUrl);
                    CdnUrlFilter cdnDetector = (urlFilter == null) ? new DomainDetectImpl() : urlFilter;
                    if (cdnDetector.accept(detectUrl)) {
                        Logger.i(TAG, "detectUrl:%s has upgrading detect success", detectUrl);
                        FetcherRecord.markDomainRecovered(domain);
                    } else {
                        Logger.i(TAG, "detectUrl:%s has upgrading detect failed", detectUrl);
                        FetcherRecord.ensureDomainStatus(domain);
                        DualCounter domainStatus = NullSafeOps.safeMapGet(domainStatuses, domain);
                        if (domainStatus == null){
                            return;
                        }
                        domainStatus.setEnabled(false);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "asyncDetect host has exception, url:%s, e:%s", detectUrl, e.toString());
                }
            }
        });
    }

    private static String buildDetectUrl(String domain) {
        CdnDetectUrl cdnDetectUrl = CdnConfigManager.getInstance().getCdnDetectUrl(domain);
        String scheme = "http://";
        String path = "/notdel.jpg";
        if (cdnDetectUrl != null) {
            if (cdnDetectUrl.getDetectScheme() == 1) {
                scheme = "https://";
            }
            if (!TextUtils.isEmpty(cdnDetectUrl.getDetectPath())) {
                path = cdnDetectUrl.getDetectPath();
            }
        }
        return scheme + domain + path;
    }

}
