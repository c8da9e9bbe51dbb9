/*
 * Keeps a URL when FetcherRecord reports its host enabled for the business key; otherwise it asks
 * StrategyManager for a backup URL.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.config.FetcherRecord;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

/***
 *  判定 Url 所在域名是否的连接性
 ***/
public class DomainCheckInterceptor implements UrlInterceptor {

    @Override
    public Pair<Boolean, String> intercept(String bizKey, String url, String usingDomain) {
        String host = UrlUtil.getHost(url);
        boolean isConnective = FetcherRecord.checkDomainEnabled(bizKey, host);
        if (isConnective){
            return new Pair<>(true,url);
        }
        //域名不可连接，处理备份域名
        Pair<Boolean, String> backUrl = StrategyManager.getInstance().resolveBackupUrl(bizKey, url, host, null, usingDomain);
        // A backup is used only when its first value is true; otherwise the original URL comes
        // back with false and the backup's second value is discarded.
        if(UnboxGuard.unboxBoolean(backUrl.first)){
            return backUrl;
        }else{
            return new Pair<>(false, url);
        }

     }
}
