/*
 * Decides whether a path equals one of a list of patterns or fits a pattern with a "{0}"
 * placeholder. Placeholder patterns are first screened by the literal text before the first '{',
 * then turned into an anchored regular expression in which "{0}" matches one path segment.
 */
package com.valdanor.pinduoduo.net_base.hera.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiUtils {

    public static boolean isApiMatch(String target, List<String> patterns){
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        if (patterns == null || patterns.isEmpty()) {
            return false;
        }
        // An exact string match succeeds before any regex work.
        if(patterns.contains(target)){
            return true;
        }
        Iterator iterator = NullSafeOps.safeListIterator(patterns);
        while(iterator.hasNext()){
            String pattern = (String) iterator.next();
            if(!pattern.contains("{0}")){
                continue;
            }
            // The text before the first '{' is a literal prefix, used as a cheap filter before
            // compiling a regex.
            int index = pattern.indexOf('{');
            if(index == -1){
                Logger.e("ApiUtils","parse pattern error， pattern:%s", pattern);
                continue;
            }
            if(!target.startsWith(SafeOperations.safeSubstringRange(pattern, 0, index))){
                continue;
            }
            // E.g. "/api/{0}/info" becomes "^/api/([^/]+?)/info$". "/api/7/info" matches, while
            // "/api/7/8/info" does not, because the placeholder cannot span a '/'. Every "{0}" in
            // the pattern is replaced.
            String p1 = "^"+pattern.replace("{0}", "([^/]+?)")+"$";
            try {
                Pattern p = Pattern.compile(p1);
                Matcher m = p.matcher(target);
                if(m.matches()){
                    return true;
                }
            } catch (Throwable throwable) {
                Logger.e("ApiUtils","isApiMatch occur:%s,regex:%s", NullSafeOps.safeThrowableMessage(throwable),p1);
            }
        }
        return false;
    }
}
