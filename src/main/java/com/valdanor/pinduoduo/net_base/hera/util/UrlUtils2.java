/*
 * Extracts the path, host or scheme of a URL with android.net.Uri, and strips a query by plain
 * text search. Null or empty input gives "" from every method.
 */
package com.valdanor.pinduoduo.net_base.hera.util;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

public class UrlUtils2 {

    public static String getPath(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        Uri uri = Uri.parse(url);
        if(uri == null){
            Logger.e("UrlUtils","url:%s parse null",url);
            return "";
        }
        // getPath can be null, e.g. for an opaque URI such as "mailto:x"; null is returned
        // unchanged.
        String path = uri.getPath();
        if(path != null && !path.startsWith("/")){
            path = "/" + path;
        }
        return path;
    }

    public static String getHost(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        Uri uri = Uri.parse(url);
        if(uri == null){
            Logger.e("UrlUtils","url:%s parse null",url);
            return "";
        }
        // May be null when the URL has no authority, e.g. "/a/b".
        return uri.getHost();
    }


    public static String getScheme(String url){
        if(TextUtils.isEmpty(url)){
            return "";
        }
        Uri uri = Uri.parse(url);
        if(uri == null){
            Logger.e("UrlUtils","url:%s parse null",url);
            return "";
        }
        // May be null for a relative URL with no scheme.
        return uri.getScheme();
    }


    public static String stripQuery(String url) {
        if(TextUtils.isEmpty(url)){
            return "";
        }
        int index = url.indexOf("?");
        if(index < 0){
            return url;
        }
        return SafeOperations.safeSubstringRange(url, 0,index);
    }
}
