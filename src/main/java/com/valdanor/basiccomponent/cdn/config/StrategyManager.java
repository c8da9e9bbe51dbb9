/*
 * Chooses a replacement URL when a CDN fetch fails, and answers the code-classification and
 * threshold questions asked by the fetch path and FetcherRecord. resolveUrl tries, in order: the
 * redirect URL for retryable codes, a weighted backup domain, then a random IP from the IP
 * strategy, falling back to the redirect URL. Backup and IP matches are cached per match domain.
 * On its first cache miss the instance registers itself as a config listener, so both caches are
 * emptied when configuration changes. The static helpers read the current ExceptionCodeStrategy or
 * CdnTotalStrategy on every call and return fixed defaults when none is loaded.
 */
package com.valdanor.basiccomponent.cdn.config;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.model.Backup;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.basiccomponent.cdn.model.RetryInfo;
import com.valdanor.basiccomponent.cdn.model.SpecialRetryInfo;
import com.valdanor.basiccomponent.cdn.util.WeightedPicker;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.http.error.NetworkErrorClassifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class StrategyManager implements CdnConfigManager.ConfigListener {
    private static final String TAG = "Cdn.StrategyManager";
    private static StrategyManager instance;
    /**
     * Static, unlike ipCache, yet both are cleared together in onConfigUpdated. Only successful
     * matches are stored, so a domain with no backup entry rescans the strategy on every call.
     */
    private static final Map<String, Backup> backupCache = new ConcurrentHashMap<>();
    private final Map<String, List<String>> ipCache = new ConcurrentHashMap<>();

    /**
     * Set after the first addListener so that later cache misses skip registration.
     */
    private static boolean registered = false;

    private StrategyManager() {
    }

    /**
     * excludeIp lists domains or IPs to skip. domainForMatch is the key looked up in the strategy,
     * while originalDomain is the text replaced in originalUrl. A backup hit wins over an IP hit
     * even when both are configured. When neither yields a candidate, the redirect URL is returned
     * unchanged.
     */
    public String resolveUrl(String sourceUrl, String originalUrl, String originalDomain,
                             List<String> excludeIp, List<Integer> failedRetryableCodes,
                             String referrerUrl, String domainForMatch) {
        // Retryable codes bypass backup and IP selection entirely.
        if (NetworkErrorClassifier.containsRetryableCode(failedRetryableCodes)) {
            Logger.i(TAG, "requestedDomainList:" + excludeIp.toString() + ", downgrade but use redirectUrl:" + referrerUrl);
            return referrerUrl;
        }

        Pair<Boolean, String> backupDomainInfo = resolveBackupUrl(sourceUrl, originalUrl, originalDomain, excludeIp, domainForMatch);
        if (UnboxGuard.unboxBoolean(backupDomainInfo.first)) {
            return backupDomainInfo.second;
        }

        Pair<Boolean, String> ipDomainInfo = resolveIpUrl(originalUrl, originalDomain, excludeIp, domainForMatch);
        if (UnboxGuard.unboxBoolean(ipDomainInfo.first)) {
            return ipDomainInfo.second;
        }
        return referrerUrl;
    }

    /**
     * Returns (true, new URL) only when a backup entry matches domainForMatch exactly and at least
     * one of its domains survives filtering. Every other path returns (false, originalUrl).
     * Entries with a null domain or an empty backup list are ignored, and the first exact match is
     * cached.
     */
    public Pair<Boolean, String> resolveBackupUrl(String sourceUrl, String originalUrl, String originalDomain, List<String> excludeIp, String domainForMatch) {
        Backup backup = NullSafeOps.safeMapGet(backupCache, domainForMatch);
        if (backup != null) {
            return pickBackupDomain(sourceUrl, originalUrl, originalDomain, backup, excludeIp);
        }
        if (!registered) {
            CdnConfigManager.getInstance().addListener(this);
            registered = true;
        }
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy == null) {
            return new Pair<>(false, originalUrl);
        }

        List<Backup> backupStrategy = totalStrategy.getBackupStrategy();
        if (backupStrategy != null && NullSafeOps.safeListSize(backupStrategy) != 0) {
            Iterator<Backup> iterator = NullSafeOps.safeListIterator(backupStrategy);
            while (iterator.hasNext()) {
                Backup item = iterator.next();
                if (item == null) {
                    continue;
                }

                String platformDomain = item.getDomain();
                List<String> backupDomainList = item.getBackupDomainList();
                if (platformDomain == null || NullSafeOps.safeListSize(backupDomainList) == 0) {
                    continue;
                }

                if (NullSafeOps.safeStringEquals(domainForMatch, platformDomain)) {
                    NullSafeOps.safeMapPut(backupCache, domainForMatch, item);
                    return pickBackupDomain(sourceUrl, originalUrl, originalDomain, item, excludeIp);
                }
            }
            return new Pair<>(false, originalUrl);
        }
        return new Pair<>(false, originalUrl);
    }

    /**
     * Match type 0 compares the entry domain exactly. Type 1 treats it as a regular expression
     * that must match the whole of domainForMatch. Other types are skipped. The first matching
     * entry's IP list is cached, so patterns are not re-evaluated for that domain until the config
     * changes.
     */
    public Pair<Boolean, String> resolveIpUrl(String originalUrl, String originalDomain, List<String> excludeIp, String domainForMatch) {
        if (NullSafeOps.safeMapGet(ipCache, domainForMatch) != null) {
            return pickIpDomain(originalUrl, originalDomain, (List<String>) NullSafeOps.safeMapGet(ipCache, domainForMatch), excludeIp);
        }
        if (!registered) {
            CdnConfigManager.getInstance().addListener(this);
            registered = true;
        }
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy == null) {
            return new Pair<>(false, originalUrl);
        }

        List<IpDowngradeAddress> ipStrategy = totalStrategy.getIpStrategy();
        if (ipStrategy != null && NullSafeOps.safeListSize(ipStrategy) != 0) {
            Iterator<IpDowngradeAddress> iterator = NullSafeOps.safeListIterator(ipStrategy);
            while (iterator.hasNext()) {
                IpDowngradeAddress address = iterator.next();
                if (address == null) {
                    continue;
                }

                String platformDomain2 = address.getDomain();
                int typeValue = address.getMatchType();
                List<String> ipList = address.getIpList();
                if (platformDomain2 == null || ipList == null || NullSafeOps.safeListSize(ipList) == 0) {
                    continue;
                }

                if (typeValue == 0 && NullSafeOps.safeStringEquals(platformDomain2, domainForMatch)) {
                    NullSafeOps.safeMapPut(ipCache, domainForMatch, ipList);
                    return pickIpDomain(originalUrl, originalDomain, ipList, excludeIp);
                } else if (typeValue == 1 && Pattern.matches(platformDomain2, domainForMatch)) {
                    NullSafeOps.safeMapPut(ipCache, domainForMatch, ipList);
                    return pickIpDomain(originalUrl, originalDomain, ipList, excludeIp);
                }
            }
            return new Pair<>(false, originalUrl);
        }
        return new Pair<>(false, originalUrl);
    }

    /**
     * Skips the original domain, excluded entries, and domains FetcherRecord reports disabled.
     * That check also counts toward a disabled domain's probe, so each resolve can trigger
     * re-detection.
     */
    private Pair<Boolean, String> pickBackupDomain(String sourceUrl, String originalUrl, String originalDomain, Backup backup, List<String> excludeIp) {
        List<String> backupDomainList = backup.getBackupDomainList();
        List<String> domainList = new ArrayList<>();
        List<Integer> firmWeightList = new ArrayList<>();
        for (int i = 0; i < NullSafeOps.safeListSize(backupDomainList); i++) {
            String backupDomain = NullSafeOps.safeListGet(backupDomainList, i);
            if (backupDomain == null) continue;
            if (!NullSafeOps.safeStringEquals(originalDomain, backupDomain) && (excludeIp == null || !excludeIp.contains(backupDomain))) {
                if (!FetcherRecord.checkDomainEnabled(sourceUrl, backupDomain)) {
                    continue;
                }
                domainList.add(backupDomain);
                // The weight is read at index i of the full backup list, which keeps it paired
                // with its domain even after earlier domains were skipped.
                int backupWeight = UnboxGuard.unboxInteger(
                        NullSafeOps.safeListGet(backup.getBackupWeightList(), i));
                firmWeightList.add(backupWeight);
            }
        }

        int size = NullSafeOps.safeListSize(domainList);
        if (size == 0) {
            return new Pair<>(false, originalUrl);
        }

        int targetIndex;
        if (size == 1) {
            targetIndex = 0;
        } else {
            // A pick outside the surviving list falls back to a uniform random choice among the
            // surviving domains.
            int pickIndex = WeightedPicker.getInstance().pickWeightedIndex(firmWeightList, false);
            targetIndex = (pickIndex < 0 || pickIndex >= size)
                    ? WeightedPicker.getInstance().nextInt(size)
                    : pickIndex;
        }
        String destDomain = NullSafeOps.safeListGet(domainList, targetIndex);
        if (destDomain == null) {
            return new Pair<>(false, originalUrl);
        }
        // String.replace swaps every occurrence of originalDomain, including any in the path or
        // query.
        String destUrl = originalUrl.replace(originalDomain, destDomain);
        return new Pair<>(true, destUrl);
    }

    /**
     * Picks uniformly at random among the listed IPs not in excludeIp. Returns (false,
     * originalUrl) when none remain.
     */
    private static Pair<Boolean, String> pickIpDomain(String originalUrl, String originalDomain, List<String> ipList, List<String> excludeIp) {
        final List<String> filteredIps = new ArrayList<>();
        Iterator<String> iterator = NullSafeOps.safeListIterator(ipList);
        while (iterator.hasNext()) {
            String candidateIp = iterator.next();
            if (candidateIp == null){
                continue;
            }
            if (excludeIp == null || !excludeIp.contains(candidateIp)) {
                filteredIps.add(candidateIp);
            }
        }

        if (NullSafeOps.safeListSize(filteredIps) == 0) {
            return new Pair<>(false, originalUrl);
        }

        int listSize = NullSafeOps.safeListSize(filteredIps);
        int randomIndex = WeightedPicker.getInstance().nextInt(listSize);
        String destIp = NullSafeOps.safeListGet(filteredIps, randomIndex);
        if (destIp != null) {
            String resolvedUrl = originalUrl;
            // An IP not listed for https is reached over plain http
            if (originalUrl.startsWith("https://")) {
                if (!isHttpsIpAllowed(destIp)) {
                    resolvedUrl = originalUrl.replace("https://", "http://");
                }
            }
            String ipReplacedUrl = resolvedUrl.replace(originalDomain, destIp);
            return new Pair<>(true, ipReplacedUrl);
        }
        return new Pair<>(false, originalUrl);
    }

    /**
     * True only when the strategy exists, its https IP list exists and that list contains the IP.
     * Any missing piece forces plain http.
     */
    private static boolean isHttpsIpAllowed(String destIp) {
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();

        return !(totalStrategy == null
                || totalStrategy.getHttpsIpList() == null
                || !totalStrategy.getHttpsIpList().contains(destIp));
    }

    /**
     * The holder class defers construction until the first call. The cached field only
     * short-circuits later lookups.
     */
    public static StrategyManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * True when the configured downgrade IP list contains the domain. FetcherRecord uses this to
     * skip health tracking for such domains.
     */
    public static boolean isDomainListed(String domain) {
        return CdnConfigManager.getInstance().getDowngradeIps().contains(domain);
    }

    /**
     * Reporting is on by default. Without a strategy, or with an empty list, every code is
     * reported, and only listed codes are suppressed.
     */
    public static boolean shouldReportCmtCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return true;
        }
        List<Integer> noReportCmtList = exceptionCodeStrategy.getNoReportCmtCodeList();
        if (noReportCmtList == null || NullSafeOps.safeListSize(noReportCmtList) == 0) {
            return true;
        }
        return !noReportCmtList.contains(code);
    }

    /**
     * Same rule as shouldReportCmtCode, applied to the Marmot suppression list.
     */
    public static boolean shouldReportMarmotCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return true;
        }
        List<Integer> noReportMarmotList = exceptionCodeStrategy.getNoReportMarmotCodeList();
        if (noReportMarmotList == null || NullSafeOps.safeListSize(noReportMarmotList) == 0) {
            return true;
        }
        return !noReportMarmotList.contains(code);
    }

    /**
     * This check and the other is...Code checks below return false when the strategy or its list
     * is missing or empty, so an absent config never classifies a code.
     */
    public static boolean isApnWapCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> apnWapList = exceptionCodeStrategy.getApnWapCodeList();
        if (apnWapList == null || NullSafeOps.safeListSize(apnWapList) <= 0) {
            return false;
        }
        return apnWapList.contains(code);
    }

    public static boolean isIgnoreCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> ignoreList = exceptionCodeStrategy.getIgnoreCodeList();
        if (ignoreList == null || NullSafeOps.safeListSize(ignoreList) <= 0) {
            return false;
        }
        return ignoreList.contains(code);
    }

    public static boolean isDowngradeCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> downgradeList = exceptionCodeStrategy.getDowngradeCodeList();
        if (downgradeList == null || NullSafeOps.safeListSize(downgradeList) <= 0) {
            return false;
        }
        return downgradeList.contains(code);
    }

    /**
     * Each range is an inclusive [min, max] pair, and entries that are not exactly two elements
     * long are skipped. So [500, 599] matches 503 and 599 but not 600.
     */
    public static boolean isDowngradeCodeInRange(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<List<Integer>> downgradeRangeList = exceptionCodeStrategy.getDowngradeCodeRangeList();
        if (downgradeRangeList == null || downgradeRangeList.isEmpty()) {
            return false;
        }
        Iterator<List<Integer>> iterator = NullSafeOps.safeListIterator(downgradeRangeList);
        while (iterator.hasNext()) {
            List<Integer> range = iterator.next();
            if (range == null || NullSafeOps.safeListSize(range) != 2) {
                continue;
            }
            int minCode = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(range, 0));
            int maxCode = UnboxGuard.unboxInteger(NullSafeOps.safeListGet(range, 1));
            if (code >= minCode && code <= maxCode) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUseHttpCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> useHttpList = exceptionCodeStrategy.getUseHttpCodeList();
        if (useHttpList == null || NullSafeOps.safeListSize(useHttpList) <= 0) {
            return false;
        }
        return useHttpList.contains(code);
    }

    public static boolean isJustRetryCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> justRetryList = exceptionCodeStrategy.getJustRetryCodeList();
        if (justRetryList == null || NullSafeOps.safeListSize(justRetryList) <= 0) {
            return false;
        }
        return justRetryList.contains(code);
    }

    public static boolean isRemoveQueryCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> removeQueryList = exceptionCodeStrategy.getRemoveQueryCodeList();
        if (removeQueryList == null || NullSafeOps.safeListSize(removeQueryList) <= 0) {
            return false;
        }
        return removeQueryList.contains(code);
    }

    /**
     * A missing strategy, or a threshold of zero or below, falls back to 5 failures.
     */
    public static int getApnWapFailedThreshold() {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy != null) {
            int apnWapFailedCountThreshold = exceptionCodeStrategy.getApnWapFailedCountThreshold();
            if (apnWapFailedCountThreshold > 0) {
                return apnWapFailedCountThreshold;
            }
        }
        return 5;
    }

    public static boolean isEvictClosedConnectionCode(int code) {
        ExceptionCodeStrategy exceptionCodeStrategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (exceptionCodeStrategy == null) {
            return false;
        }
        List<Integer> evictList = exceptionCodeStrategy.getEvictClosedConnectionsCodeList();
        if (evictList == null || NullSafeOps.safeListSize(evictList) <= 0) {
            return false;
        }
        return evictList.contains(code);
    }

    /**
     * The configured value is returned as is. 5 applies only when no total strategy is loaded.
     */
    public static int getFailedCountThreshold() {
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy != null) {
            return totalStrategy.getFailedCountThreshold();
        }
        return 5;
    }

    /**
     * Number of lookups of a disabled domain before FetcherRecord probes it again. Defaults to 50
     * without a strategy.
     */
    public static int getDowngradeCountThreshold() {
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy != null) {
            return totalStrategy.getDowngradeCountThreshold();
        }
        return 50;
    }

    /**
     * Returns the configured retry count plus one, so a threshold of 3 gives 4, matching the
     * default used when no strategy or retry info exists. The first special entry for platform 1
     * or 3 whose domain list contains the domain overrides the general value.
     */
    public static int getRetryThreshold(String domain) {
        CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (totalStrategy == null) {
            return 4;
        }
        RetryInfo retryInfo = totalStrategy.getRetryInfo();
        if (retryInfo == null) {
            return 4;
        }
        int result = retryInfo.getRetryThreshold() + 1;
        List<SpecialRetryInfo> specialRetryInfoList = retryInfo.getSpecialRetryInfoList();
        if (specialRetryInfoList == null || NullSafeOps.safeListSize(specialRetryInfoList) == 0) {
            return result;
        }
        Iterator<SpecialRetryInfo> iterator = NullSafeOps.safeListIterator(specialRetryInfoList);
        while (iterator.hasNext()) {
            SpecialRetryInfo specialRetryInfo = iterator.next();
            if (specialRetryInfo == null) {
                continue;
            }
            boolean isAndroid = specialRetryInfo.getPlatform() == 1;
            boolean isBoth = specialRetryInfo.getPlatform() == 3;
            if (!isAndroid && !isBoth) {
                continue;
            }

            List<String> specialRetryDomainList = specialRetryInfo.getDomainList();
            if (specialRetryDomainList != null && specialRetryDomainList.contains(domain)) {
                return specialRetryInfo.getRetryThreshold() + 1;
            }
        }
        return result;
    }

    /**
     * Replaces every occurrence of originalDomain in the URL with its mapped domain. Returns the
     * URL unchanged when the map has no entry.
     */
    public static String mapDomain(String originalDomain, String originalUrl) {
        String firmMap = NullSafeOps.safeMapGet(CdnConfigManager.getInstance().getDomainFirmMap(), originalDomain);
        if (firmMap == null) {
            return originalUrl;
        }
        return originalUrl.replace(originalDomain, firmMap);
    }

    /**
     * Emptying both caches forces the next resolve to rescan the new backup and IP strategies.
     */
    @Override
    public void onConfigUpdated() {
        backupCache.clear();
        ipCache.clear();
    }

    @Override
    public String getListenerName() {
        return "StrategyManager";
    }

    private static class InstanceHolder {
        private static final StrategyManager instance = new StrategyManager();
    }

}
