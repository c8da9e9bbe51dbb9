/*
 * Rewrites a URL from its current domain to a secondary CDN domain picked by weight, using
 * per-domain rules from the global CDN strategy. Rules are cached by domain in firmCache, filled
 * while intercept scans the strategy, and emptied by onConfigUpdated once the interceptor has
 * registered as a config listener on its first cache miss. The first value of the result is false
 * only when the weighted pick lands on a domain that FetcherRecord reports as not connective;
 * every other outcome yields true, with the URL either rewritten or unchanged.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.config.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.model.CdnFirm;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.util.WeightedPicker;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  二方厂商的 Url 拦截器
 */
public class CdnFirmInterceptor implements UrlInterceptor, CdnConfigManager.ConfigListener {

    private final Map<String, CdnFirm> firmCache = new ConcurrentHashMap<>();
    private static boolean initialized = false;

    @Override
    public Pair<Boolean, String> intercept(String bizKey, String url, String usingDomain) {
        CdnFirm cdnFirm = (CdnFirm) NullSafeOps.safeMapGet(firmCache, usingDomain);

        if(cdnFirm != null){
            return pickFirmDomain(url, usingDomain, cdnFirm);
        }

        //未初始化就在这里注册
        if(!initialized){
            CdnConfigManager.getInstance().addListener(this);
            initialized = true;
        }

        CdnTotalStrategy data = CdnConfigManager.getInstance().getCdnTotalStrategy();
        if (data == null) {
            return new Pair<Boolean, String>(true, url);
        }
        List<CdnFirm> firmList = data.getCdnFirmStrategy();
        if(firmList == null || NullSafeOps.safeListSize(firmList) == 0)
        {
            return new Pair<Boolean, String>(true, url);
        }
        // Every valid rule met before the match is cached, so later lookups for those domains skip
        // the scan; rules with a null domain or an empty domain list are skipped and never cached.
        Iterator<CdnFirm> iterator = NullSafeOps.safeListIterator(firmList);
        while (iterator.hasNext()) {
            CdnFirm firmRule = iterator.next();
            if(firmRule == null) {
                continue;
            }
            String codeDomain = firmRule.getDomain();
            List<String> cdnDomainList = firmRule.getCdnFirmDomainList();
            if (codeDomain == null || NullSafeOps.safeListSize(cdnDomainList) == 0) {
                continue;
            }
            NullSafeOps.safeMapPut(firmCache, codeDomain, firmRule);
            if(NullSafeOps.safeStringEquals(usingDomain, codeDomain)) {
                 return pickFirmDomain(url, usingDomain, firmRule);
            }
        }
        return new Pair<Boolean, String>(true, url);

    }

    /**
     * 挑选二方 CDN 域名
     */
    private Pair<Boolean, String> pickFirmDomain(String url, String usingDomain, CdnFirm cdnFirm) {
        // 按权重挑选二方域名，挑中的域名不可连接时返回原 url 并标记失败
        int selectIndex = WeightedPicker.getInstance().pickWeightedIndex(cdnFirm.getCdnFirmWeightList(), true);
         // Guards against the picker returning a negative index or one past the end of the domain
         // list, for example three weights but only two domains; the URL is then kept unchanged
         // and flagged true.
         if(selectIndex < 0 || selectIndex >= NullSafeOps.safeListSize(cdnFirm.getCdnFirmDomainList())) {
            return new Pair<Boolean, String>(true, url);
         }
        String domain = NullSafeOps.safeListGet(cdnFirm.getCdnFirmDomainList(),selectIndex);
        if(TextUtils.isEmpty(domain)){
            return new Pair<Boolean, String>(true, url);
        }
        // Only a connective domain is substituted; String.replace swaps every occurrence of
        // usingDomain, so with usingDomain a.cdn and pick b.cdn, a.cdn/x becomes b.cdn/x.
        boolean isConnective = FetcherRecord.isDomainConnective(domain);
        if(isConnective){
            //将 URL 里原本的 Domain 替换为二方的 domain
             url = url.replace(usingDomain, domain);
         }else {
            // 二方域名不可用，返回原来的 url
            return new Pair<>(false, url);
        }
        return new Pair<Boolean, String>(true, url);
     }



    @Override
    public void onConfigUpdated() {
        firmCache.clear();
     }

    @Override
    public String getListenerName() {
        return "CdnFirmInterceptor";
    }

}
