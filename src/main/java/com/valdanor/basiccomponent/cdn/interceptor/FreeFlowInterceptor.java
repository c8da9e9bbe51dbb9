/*
 * Swaps a host for its configured free-flow counterpart, but only while FreeFlowManager reports
 * the FREEFLOW status. Mappings from the CDN strategy are cached by input host in flowCache,
 * loaded while intercept runs, and cleared by onConfigUpdated once the interceptor has registered
 * as a config listener on its first miss. The first value of the result is true only when a
 * mapping matched and its output domain is connective; every other path returns false with the URL
 * unchanged.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.cdn.config.CdnConfigManager;
import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.model.CdnTotalStrategy;
import com.valdanor.basiccomponent.cdn.model.FreeFlow;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.quickcall.freeflow.FreeFlowManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 运营商免费流量地址的配置
 *
 * 仅当 FreeFlowManager.getInstance().getStatus() == FREEFLOW 时生效，
 * 把命中配置的域名替换为免流域名
 ***/
public class FreeFlowInterceptor implements UrlInterceptor, CdnConfigManager.ConfigListener {

    /**key 为免流前域名 **/
    private final Map<String, FreeFlow> flowCache = new ConcurrentHashMap<>();

    private static boolean initialized = false;

    @Override
    public Pair<Boolean, String> intercept(String bizKey, String url, String host) {

        //1. 非免流状态下不处理
        if(FreeFlowManager.getInstance().getStatus() != FreeFlowManager.FreeFlowStatus.FREEFLOW) {
            // Here false means that no rewrite took place.
            return new Pair<Boolean, String>(false, url);
        }
        // The host argument is both the cache key and the text that is later replaced in the URL.
        FreeFlow freeFlow = (FreeFlow) NullSafeOps.safeMapGet(flowCache, host);

        if(freeFlow != null){
            return applyFlow(url, host, freeFlow);
        }

        //未初始化就在这里注册
        if(!initialized){
            CdnConfigManager.getInstance().addListener(this);
            initialized = true;
        }

        //2. 缓存表中没有对应记录，从配置中查找
         CdnTotalStrategy totalStrategy = CdnConfigManager.getInstance().getCdnTotalStrategy();

        if(totalStrategy == null){
            return new Pair<Boolean, String>(false, url);
        }
        List<FreeFlow> freeFlowList = totalStrategy.getFreeFlowStrategy();
        if(freeFlowList == null || NullSafeOps.safeListSize(freeFlowList) == 0) {
            return new Pair<Boolean, String>(false, url);
        }
        Iterator<FreeFlow> iterator = NullSafeOps.safeListIterator(freeFlowList);
        //更新免流地址
        while (iterator.hasNext()) {
            FreeFlow freeFlowInfo = iterator.next();
            // Entries without an input or an output are skipped and never cached; each valid entry
            // met before the match is cached, so later lookups for those hosts skip the scan.
            if(freeFlowInfo == null || TextUtils.isEmpty(freeFlowInfo.getInput())  ||  TextUtils.isEmpty(freeFlowInfo.getOutput()) ){
                continue;
            }
            NullSafeOps.safeMapPut(flowCache, freeFlowInfo.getInput(), freeFlowInfo);
            //3. 如果命中配置文件里的免流控配置，
            if(NullSafeOps.safeStringEquals(host, freeFlowInfo.getInput())){
                return applyFlow(url, host, freeFlowInfo);
            }
        }
        return new Pair<Boolean, String>(false, url);
     }

    private Pair<Boolean, String> applyFlow(String url, String host,FreeFlow cdnFlow){
         if(!TextUtils.isEmpty(cdnFlow.getOutput())){
            // 免流域名不可连接时回退到正常的链路
             boolean freeFlowEnabled = FetcherRecord.isDomainConnective(cdnFlow.getOutput());
            if (freeFlowEnabled){
             //把域名替换为免流域名
               String newUrl = url.replace(host, cdnFlow.getOutput());
               return new Pair<Boolean, String>(true, newUrl);
            }else {
                return new Pair<>(false, url);
            }
         }
        return new Pair<Boolean, String>(false, url);
    }

    @Override
    public void onConfigUpdated() {
        flowCache.clear();
    }

    @Override
    public String getListenerName() {
        return "FreeFlowInterceptor";
    }
}
