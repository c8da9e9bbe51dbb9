/*
 * One step of URL interception: given a business key, a URL and the current domain, it returns a
 * flag and a URL that may have been rewritten.
 */
package com.valdanor.basiccomponent.cdn.interceptor;

import android.util.Pair;

/**
 *  Url 拦截器
 */
public interface UrlInterceptor {


    Pair<Boolean,String> intercept(String bizKey, String url, String usingDomain);

}
