/*
 * Keeps the CDN recovery strategy and the error-code strategy loaded from remote configuration and
 * current as that configuration changes, in one shared instance. Building the instance loads both
 * configurations once and registers change callbacks with the configuration center and the AB-test
 * service. Each recovery-strategy reload parses JSON into a CdnTotalStrategy, transforms it,
 * publishes it, and rebuilds the downgrade IP set; the callbacks that trigger it then call every
 * ConfigListener and clear two lookup caches. Those caches (domain to firm domain, and domain to
 * detect rule) are filled lazily from the published strategy by their getters and rebuilt after
 * each clear.
 */
package com.valdanor.basiccomponent.cdn.config;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.basiccomponent.cdn.settings.CdnConfigFacade;
import com.valdanor.basiccomponent.cdn.model.CdnDetectUrl;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.ExceptionCodeStrategy;
import com.valdanor.basiccomponent.cdn.model.IpDowngradeAddress;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Cdn配置的管理类
 * <p>
 * 1、注册配置的监听器 { @see #registerListeners();}
 * <p>
 * 2、初始化配置
 * { @see #loadRecoveryStrategy();}
 * { @see #loadErrorCodesConfig();}
 * <p>
 * 3、配置更新回调
 * { @see #loadRecoveryStrategy(); #loadErrorCodesConfig();}
 * { @see #notifyListeners();}
 */
public class CdnConfigManager {
    /**
     * Cached reference to the holder's instance; the holder's class initialization is what makes
     * exactly one instance get built, and this field only saves the lookup.
     */
    private static CdnConfigManager instance;

    /**
     * Volatile so that threads calling the getters see the reference most recently published by a
     * reload running on a callback thread.
     */
    private volatile CdnTotalStrategy totalStrategy;
    /**
     * Replaced as a whole object on each error-code reload and never modified afterwards by this
     * class.
     */
    private ExceptionCodeStrategy exceptionCodeStrategy;

    /**
     * Each rebuild assigns a new set rather than changing the published one, so a caller holding a
     * set returned earlier keeps a consistent snapshot.
     */
    private static volatile HashSet<String> downgradeIps = new HashSet<>();
    /**
     * Holds only domains that matched a detect rule; a domain that matched nothing is not stored,
     * so asking for it again rescans the rule list.
     */
    private static final Map<String, CdnDetectUrl> detectUrlCache = new ConcurrentHashMap<>();
    /**
     * Maps every domain listed under a firm to that firm's own domain; built under the instance
     * lock by getDomainFirmMap and emptied by notifyListeners.
     */
    private static final Map<String, String> domainFirmMap = new ConcurrentHashMap<>();

    /**
     * The initial configuration loads happen here, so the first getInstance call parses both
     * configurations on the calling thread.
     */
    private CdnConfigManager() {
        registerListeners();
    }

    /**
     * The holder class is initialized on first access, and the JVM runs class initialization once,
     * so concurrent first calls still get the same instance.
     */
    public static CdnConfigManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }


    private static class SingletonHolder {
        private final static CdnConfigManager instance = new CdnConfigManager();
    }


    /**
     * Each configuration is loaded once with the "init" tag before its callback is registered, so
     * the getters have data even if no change ever arrives.
     */
    private void registerListeners() {
        //监听恢复策略配置的变更
        loadRecoveryStrategy("init");
        // A change to the recovery-strategy key reloads the strategy and then notifies listeners,
        // which also clears the caches built from the old strategy.
        Configuration.getInstance().registerListener(CdnConfigFacade.getRecoveryStrategy(), new ConfigChangeListener() {

            @Override
            public void onConfigChanged(String key, String value, String newValue) {
                // The callback can be invoked for other keys, so it only acts when the key matches
                // the recovery strategy key.
                if (!NullSafeOps.stringEquals(CdnConfigFacade.getRecoveryStrategy(), key)) {
                    return;
                }
                loadRecoveryStrategy("config changed");
                // 回调
                notifyListeners();
            }
        });

        // This callback is tied to one experiment key, so unlike the configuration-center
        // callbacks it needs no key check; it runs the same reload because loadRecoveryStrategy
        // reads this experiment value first.
        AbTest.registerKeyChangeListener("cdn_recovery_strategy", false, new ExpKeyChangeListener() {
            @Override
            public void onExpKeyChange() {
                loadRecoveryStrategy("config changed");
                // 回调
                notifyListeners();
            }
        });

        //监听错误码配置的变更
        loadErrorCodesConfig("init");
        // Error-code changes only reload the strategy and do not call notifyListeners, since no
        // cache in this class is derived from it.
        Configuration.getInstance().registerListener(CdnConfigFacade.getErrorCodes(), new ConfigChangeListener() {

            @Override
            public void onConfigChanged(String key, String value, String newValue) {
                if (!NullSafeOps.stringEquals(CdnConfigFacade.getErrorCodes(), key)) {
                    return;
                }
                loadErrorCodesConfig("config changed");
            }
        });
    }

    /**
     * 读cdn容灾策略，优先读取AB实验的值，为空时读取配置中心。
     */
    private void loadRecoveryStrategy(String opportunity) {
        // The key is used only for the configuration-center lookup and the log line; the AB value
        // is read by its own experiment name.
        String key = CdnConfigFacade.getRecoveryStrategy();
        String remoteConfig = AbTest.getStringValue("cdn_recovery_strategy", "");
        if (TextUtils.isEmpty(remoteConfig)) {
            //兜底配置
            String fallbackConfig = "{\"route_strategy\":[{\"input\":\"t00img.shopstore.example\",\"output\":\"img.picstore.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t00img_contain_5420\"},{\"input\":\"t16img.shopstore.example\",\"output\":\"commimg.picstore.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_t16img_contain_5420\"},{\"input\":\"ims-bucket.objectstore.example\",\"output\":\"imsproductionimg.picstore.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_imsproduction_contain_5420\"},{\"input\":\"oms-bucket.objectstore.example\",\"output\":\"omsproductionimg.picstore.example\",\"scheme\":2,\"rule\":1,\"abKey\":\"ab_cdn_route_omsproduction_contain_5420\"}],\"free_flow_strategy\":[{\"input\":\"img.picstore.example\",\"output\":\"img-cnc.picstore.example\"},{\"input\":\"avatar2.picstore.example\",\"output\":\"avatar2-cnc.picstore.example\"},{\"input\":\"avatar.picstore.example\",\"output\":\"avatar-cnc.picstore.example\"},{\"input\":\"commimg.picstore.example\",\"output\":\"commimg-cnc.picstore.example\"},{\"input\":\"funimg.picstore.example\",\"output\":\"funimg-cnc.picstore.example\"},{\"input\":\"review.picstore.example\",\"output\":\"review-cnc.picstore.example\"},{\"input\":\"promotion.picstore.example\",\"output\":\"promotion-cnc.picstore.example\"},{\"input\":\"static.picstore.example\",\"output\":\"static-cnc.picstore.example\"},{\"input\":\"ccdn.picstore.example\",\"output\":\"ccdn-cnc.picstore.example\"},{\"input\":\"cfg.picstore.example\",\"output\":\"cfg-cnc.picstore.example\"},{\"input\":\"commfile.picstore.example\",\"output\":\"commfile-cnc.picstore.example\"},{\"input\":\"dl.picstore.example\",\"output\":\"dl-cnc.picstore.example\"}],\"preheat_strategy\":[{\"domain\":\"review.picstore.example\",\"preheat_domains\":{\"review-1.picstore.example\":50,\"review-2.picstore.example\":50}},{\"domain\":\"avatar2.picstore.example\",\"preheat_domains\":{\"avatar2-1.picstore.example\":45,\"avatar2-2.picstore.example\":45,\"avatar2-3.picstore.example\":10}},{\"domain\":\"img.picstore.example\",\"preheat_domains\":{\"img-1.picstore.example\":30,\"img-2.picstore.example\":30,\"img-3.picstore.example\":20,\"img-4.picstore.example\":20}},{\"domain\":\"funimg.picstore.example\",\"preheat_domains\":{\"funimg-1.picstore.example\":50,\"funimg-2.picstore.example\":50}},{\"domain\":\"commimg.picstore.example\",\"preheat_domains\":{\"commimg-1.picstore.example\":50,\"commimg-2.picstore.example\":50}},{\"domain\":\"promotion.picstore.example\",\"preheat_domains\":{\"promotion-1.picstore.example\":50,\"promotion-2.picstore.example\":30,\"promotion-3.picstore.example\":20}},{\"domain\":\"images.mallsite.example\",\"preheat_domains\":{\"images-1.mallsite.example\":60,\"images-2.mallsite.example\":40}},{\"domain\":\"dl.picstore.example\",\"preheat_domains\":{\"dl-1.picstore.example\":50,\"dl-2.picstore.example\":50}},{\"domain\":\"cfg.picstore.example\",\"preheat_domains\":{\"cfg-1.picstore.example\":50,\"cfg-2.picstore.example\":50}},{\"domain\":\"ccdn.picstore.example\",\"preheat_domains\":{\"ccdn-1.picstore.example\":50,\"ccdn-2.picstore.example\":50}},{\"domain\":\"static.picstore.example\",\"preheat_domains\":{\"static-1.picstore.example\":55,\"static-2.picstore.example\":45}}],\"backup_domain_strategy\":[{\"domain\":\"review.picstore.example\",\"backup_domains\":{\"review-1.picstore.example\":50,\"review-2.picstore.example\":50}},{\"domain\":\"avatar2.picstore.example\",\"backup_domains\":{\"avatar2-1.picstore.example\":45,\"avatar2-2.picstore.example\":45,\"avatar2-3.picstore.example\":10}},{\"domain\":\"img.picstore.example\",\"backup_domains\":{\"img-1.picstore.example\":30,\"img-2.picstore.example\":30,\"img-3.picstore.example\":20,\"img-4.picstore.example\":20}},{\"domain\":\"funimg.picstore.example\",\"backup_domains\":{\"funimg-1.picstore.example\":50,\"funimg-2.picstore.example\":50}},{\"domain\":\"commimg.picstore.example\",\"backup_domains\":{\"commimg-1.picstore.example\":50,\"commimg-2.picstore.example\":50}},{\"domain\":\"promotion.picstore.example\",\"backup_domains\":{\"promotion-1.picstore.example\":50,\"promotion-2.picstore.example\":30,\"promotion-3.picstore.example\":20}},{\"domain\":\"images.mallsite.example\",\"backup_domains\":{\"images-1.mallsite.example\":60,\"images-2.mallsite.example\":40}},{\"domain\":\"dl.picstore.example\",\"backup_domains\":{\"dl-1.picstore.example\":50,\"dl-2.picstore.example\":50}},{\"domain\":\"cfg.picstore.example\",\"backup_domains\":{\"cfg-1.picstore.example\":50,\"cfg-2.picstore.example\":50}},{\"domain\":\"ccdn.picstore.example\",\"backup_domains\":{\"ccdn-1.picstore.example\":50,\"ccdn-2.picstore.example\":50}},{\"domain\":\"static.picstore.example\",\"backup_domains\":{\"static-1.picstore.example\":55,\"static-2.picstore.example\":45}},{\"domain\":\"t00img.shopstore.example\",\"backup_domains\":{\"t00img-b.shopstore.example\":100}},{\"domain\":\"avatar.picstore.example\",\"backup_domains\":{\"avatar-b.picstore.example\":100}}],\"ip_strategy\":[{\"domain\":\"^(?!(dl.*|cfg.*|ccdn.*|video4.*|video-snapshot01.*|live-snapshot01.*|live-record01.*|live-record04.*)\\\\.).*\\\\.picstore\\\\.example\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"^t\\\\d+img.shopstore.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"omsproductionimg.shopstore.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"mallsiteimg.shopstore.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"avatar.shopstore.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"imsproductionimg.shopstore.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"^images.*\\\\.mallsite\\\\.example$\",\"match_type\":1,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]},{\"domain\":\"chat-img.usercontent.example\",\"match_type\":0,\"ip_list\":[\"203.0.113.10\",\"203.0.113.20\"]}],\"domain_detect_info\":[{\"domain\":\"^.*\\\\.picstore\\\\.example\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^t\\\\d+img.shopstore.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"avatar-b.picstore.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"t00img-b.shopstore.example\",\"match_type\":0,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^images.*\\\\.mallsite\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"},{\"domain\":\"^.*\\\\.usercontent\\\\.example$\",\"match_type\":1,\"detect_scheme\":1,\"detect_path\":\"/notdel.jpg\"}],\"retry_info\":{\"retry_threshold\":3,\"specific_retry_info\":[{\"domain_list\":[\"avatar2.picstore.example\",\"avatar.picstore.example\",\"avatar.shopstore.example\"],\"retry_threshold\":2,\"platform\":1}]},\"domain_ban_threshold\":5,\"domain_detect_threshold\":50}";
            // Source order: a non-empty AB value wins; otherwise the configuration center is read,
            // and the embedded JSON is used only when the center returns its default. For example,
            // an empty AB value with no center entry parses the embedded text.
            remoteConfig = Configuration.getInstance().getConfiguration(key, fallbackConfig);
        }
        // Logs the whole configuration text on every load together with what triggered it.
        Logger.i("Cdn.ConfigManager", "parseRecoveryStrategy opportunity:" + opportunity + ", configKey:" + key + ", remoteConfig:" + remoteConfig);
        // If parsing yields null, the transforms are skipped, collectDowngradeIps empties the
        // downgrade IPs, and getters that depend on totalStrategy return null or empty results.
        CdnTotalStrategy parsedStrategy = JSONFormatUtils.fromJson(remoteConfig, CdnTotalStrategy.class);

        // Derived data must be rebuilt from the freshly parsed object. The transforms run before
        // the object is published and before downgrade IPs are collected, and notifyListeners is
        // called only after this method returns.
        transformStrategies(parsedStrategy);
        // Volatile write that publishes the already transformed object to readers.
        totalStrategy = parsedStrategy;
        // Runs after publication because collectDowngradeIps reads the totalStrategy field rather
        // than taking a parameter.
        collectDowngradeIps();
    }

    /**
     * 降级策略-错误码配置
     */
    private void loadErrorCodesConfig(String opportunity) {
        String key = CdnConfigFacade.getErrorCodes();
        // Embedded default for the error-code lists, used only when both the facade and the
        // configuration center give nothing.
        String fallbackConfig = "{\"downgrade_code_list\":[412,444,502,503,504,513,711,-1001,-100101,-100102,-100103,-100105,-1003,-100301,-100302," +
                "-100303,-100304,-100501,-100502,-1006,-100606,-1008,-100901,-100902,-100903,-70001,-70002,-70101,-70102," +
                "-70103,-70104,-70105,-70106,-70107,-70108,-70109,-70110,-70111,-70112,-70113,-70150,-70151,-75001,-75002,-75003,-75004],\"use_http_code_list\":[-100104,-1002," +
                "-100201,-100202,-100203,-100204,-100205,-100206,-100207,-100208,-100209,-100210,-100211,-100212,-100213," +
                "-100214,-100215,-100216,-100217,-100218,-100219,-100220,-100221,-100222,-100223,-100224,-100421,-100702," +
                "-70201,-70202,-70203,-70204,-70205,-70206],\"just_retry_code_list\":[-100402,-100403,-100404,-100405,-100407," +
                "-100408,-100419,-100503,-100513,-100515,-1007,-100701,-100904,-100905,-70004,-70005,-70006,-70007,-70008," +
                "-70009,-70105,-70114,-70301,-70302,-70303,-70304,-70401,-70402,-70403,-70501,-70502,-70503,-70504],\"remove_query_code_list\":[400,404],\"ignore_code_list\":[403,451," +
                "-100401,-100406,-1005,-70003,-70109],\"no_report_cmt_code_list\":[-100401,-100402,-100406,-1005],\"apn_wap_code_list\":[-100409,-100410,-100411,-100412],\"evict_closed_connections_code_list\":[-100701],\"apn_wap_failed_count\":5}";
        // Unlike the recovery strategy, the first source here is the facade, with the
        // configuration center consulted only when the facade returns empty text.
        String remoteConfig = CdnConfigFacade.resolve(key, "");
        if (TextUtils.isEmpty(remoteConfig)) {
            remoteConfig = Configuration.getInstance().getConfiguration(key, fallbackConfig);
        }
        Logger.i("Cdn.ConfigManager", "parseErrorCodesConfig opportunity:" + opportunity
                + ", configKey:" + key + ", remoteConfig:" + remoteConfig);
        // The parse result replaces the previous strategy unconditionally, so a parse yielding
        // null makes getExceptionCodeStrategy return null until the next successful reload.
        exceptionCodeStrategy = JSONFormatUtils.fromJson(remoteConfig, ExceptionCodeStrategy.class);

    }

    /**
     * 转换cdnFirm和备用域名策略
     */
    private void transformStrategies(CdnTotalStrategy cdnTotalStrategy) {
        // Given the parsed object before it is published, so readers never see it untransformed.
        if (cdnTotalStrategy == null) {
            return;
        }
        // Both transforms change the parsed object in place.
        cdnTotalStrategy.transformCdnFirmStrategy();
        cdnTotalStrategy.transformBackupStrategy();
    }

    /**
     * IP降级策略数据转换
     */
    private void collectDowngradeIps() {
        // A local copy is taken so that a concurrent reload replacing totalStrategy cannot turn it
        // null between the check and the use.
        CdnTotalStrategy cdnTotalStrategy = totalStrategy;
        // The new set is filled completely before being assigned, so readers of downgradeIps never
        // see a partly built set.
        HashSet<String> ips = new HashSet<>();
        if (cdnTotalStrategy == null) {
            downgradeIps = ips;
            return;
        }
        List<IpDowngradeAddress> ipStrategy = cdnTotalStrategy.getIpStrategy();
        // A missing or empty IP strategy list leaves the set empty, which is still published.
        if (ipStrategy != null && NullSafeOps.size(ipStrategy) > 0) {
            Iterator iterator = NullSafeOps.iterator(ipStrategy);
            while (iterator.hasNext()) {
                IpDowngradeAddress downgradeAddress = (IpDowngradeAddress) iterator.next();
                if (null == downgradeAddress || downgradeAddress.getIpList() == null) {
                    continue;
                }
                // Duplicates collapse: two entries both listing the same two addresses give a set
                // of two.
                ips.addAll(downgradeAddress.getIpList());
            }
        }
        downgradeIps = ips;
    }

    /**
     * Calls each listener in list order, then clears both caches; when no listener is registered
     * only the clearing happens.
     */
    private void notifyListeners() {
        if (NullSafeOps.size(listeners) == 0) {
            detectUrlCache.clear();
            // Cleared under the instance lock so the clear cannot interleave with a rebuild inside
            // getDomainFirmMap; detectUrlCache is a concurrent map and is cleared without it.
            synchronized (this) {
                domainFirmMap.clear();
            }
            return;
        }

        // The size is read again on every pass because the Vector may gain listeners from
        // addListener while this loop runs.
        for (int index = 0; index < NullSafeOps.size(listeners); index++) {
            ConfigListener listener = NullSafeOps.listGet(listeners, index);
            if (listener == null) {
                continue;
            }
            // An exception from one listener is caught so the remaining listeners are still called
            // and the caches still get cleared.
            try {
                listener.onConfigUpdated();
            } catch (Exception e) {
                // Only the list size and failing index are logged, not the exception itself.
                Logger.e("Cdn.ConfigManager", "listenerList.size():" + NullSafeOps.size(listeners) + ", index:" + index);
            }
        }

        detectUrlCache.clear();
        synchronized (this) {
            domainFirmMap.clear();
        }
    }

    /**
     * Returns the last published strategy, which is null if the last parse yielded null.
     */
    public CdnTotalStrategy getCdnTotalStrategy() {
        return totalStrategy;
    }

    /**
     * Returns the published set itself, not a copy.
     */
    public HashSet<String> getDowngradeIps() {
        return downgradeIps;
    }


    /**
     * Builds the map only when it is empty and a strategy is published; otherwise returns it as
     * is. For example, a firm with domain "A" and domain list ["x", "y"] yields x→A and y→A. The
     * shared map itself is returned, and a strategy with no firm list leaves it empty so the next
     * call tries again.
     */
    public Map<String, String> getDomainFirmMap() {
        // Read once before locking so the whole build uses the same strategy even if a reload
        // publishes a new one meanwhile.
        CdnTotalStrategy cdnTotalStrategy = totalStrategy;

        synchronized (this) {
            if (NullSafeOps.mapSize(domainFirmMap) == 0 && cdnTotalStrategy != null) {
                List<CdnFirm> cdnStrategy = cdnTotalStrategy.getCdnFirmStrategy();
                if (cdnStrategy == null || NullSafeOps.size(cdnStrategy) == 0) {
                    return domainFirmMap;
                }
                Iterator iterator = NullSafeOps.iterator(cdnStrategy);
                while (iterator.hasNext()) {
                    CdnFirm cfirm = (CdnFirm) iterator.next();
                    if (cfirm == null) {
                        continue;
                    }
                    List<String> domainList = cfirm.getCdnFirmDomainList();
                    // A firm without a domain has nothing to map its listed domains to, so it is
                    // skipped.
                    if (TextUtils.isEmpty(cfirm.getDomain())) {
                        continue;
                    }
                    Iterator domainIterator = NullSafeOps.iterator(domainList);
                    while (domainIterator.hasNext()) {
                        String domain = (String) domainIterator.next();
                        NullSafeOps.mapPut(domainFirmMap, domain, cfirm.getDomain());
                    }
                }
            }
        }

        return domainFirmMap;
    }

    /**
     * Returns the cached rule for the domain if present; otherwise scans the detect rules in list
     * order and caches the first match. Match type 0 needs exact equality and 1 uses
     * Pattern.matches, which must match the whole domain: pattern "^t\\d+x$" matches "t12x" but
     * not "t12xy". Rules with other match types never match.
     */
    public CdnDetectUrl getCdnDetectUrl(String redirectDomain) {
        CdnDetectUrl cdnDetectUrl = NullSafeOps.mapGet(detectUrlCache, redirectDomain);
        if (cdnDetectUrl != null) {
            return cdnDetectUrl;
        }
        CdnTotalStrategy cdnTotalStrategy = totalStrategy;
        if (cdnTotalStrategy == null) {
            return null;
        }
        List<CdnDetectUrl> detectUrls = cdnTotalStrategy.getCdnDetectStrategy();
        if (detectUrls == null || NullSafeOps.size(detectUrls) == 0) {
            return null;
        }
        // Any exception during the scan, such as an invalid regular expression in a rule, is
        // logged and makes the method return null.
        try {
            for (CdnDetectUrl detectUrl : detectUrls) {
                String domain = detectUrl.getDomain();
                int matchType = detectUrl.getMatchType();

                if (domain == null) {
                    continue;
                }

                // equals
                if (matchType == 0 && redirectDomain.equals(domain)) {
                    detectUrlCache.put(redirectDomain, detectUrl);
                    break;
                }
                // regex
                if (matchType == 1 && Pattern.matches(domain, redirectDomain)) {
                    detectUrlCache.put(redirectDomain, detectUrl);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e("Cdn.ConfigManager", "getCdnDetectUrl redirectDomain:%s, occur e:%s", redirectDomain, Log.getStackTraceString(e));
            return null;
        }

        // Read back from the cache, so the result is null when no rule matched.
        return NullSafeOps.mapGet(detectUrlCache, redirectDomain);
    }

    /**
     * Implemented by code that must react to a recovery-strategy reload; onConfigUpdated runs on
     * the thread that delivered the change callback, and the name is used only in log output.
     */
    public interface ConfigListener {

        String getListenerName();

        void onConfigUpdated();
    }

    /**
     * May be null when the last error-code parse yielded null.
     */
    public ExceptionCodeStrategy getExceptionCodeStrategy() {
        return exceptionCodeStrategy;
    }

    /**
     * 监听器
     */
    private final List<ConfigListener> listeners = new Vector<>();

    /**
     * Synchronized so the contains check and the add happen together, keeping a listener equal to
     * one already registered from being added twice.
     */
    public synchronized void addListener(ConfigListener listener) {
        if (listener == null) {
            Logger.w("Cdn.ConfigManager", "listener is null");
            return;
        }

        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
        Logger.i("Cdn.ConfigManager", "listener:" + listener.getListenerName());
    }
}
