/*
 * Decides, per API path, whether a failed request may be retried, based on a server id, the URL
 * and whether the method is POST. A single shared instance from getInstance loads four path lists
 * from a JSON configuration value when it is built and replaces them whenever that value changes.
 * It also reads an on/off AB flag that a listener keeps current. canRetry reduces the URL to its
 * path and checks it against the list chosen by server id and method, using exact entries or
 * entries with {0} as a one-segment wildcard. When the flag is off, the URL is empty, or the
 * server id is neither 0 nor 2, retries are allowed.
 */
package com.valdanor.basiccomponent.titan.api;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.ab.api.ExpKeyChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class RetryLogicManager
{
    /**
     * Shape of the JSON configuration, one list per rule; updateConfig copies over only the lists
     * that are present.
     */
    public static class RetryLogicConfigModel
    {
        List<String> blackListWhenGetNotSure;
        List<String> blackListWhenPostNotSure;
        List<String> blackListWhenGetReachGlb;
        List<String> whiteListWhenPostReachGlb;

    }


    /**
     * The volatile sInstance lets later calls skip the lock. The second null check inside the lock
     * stops two threads that both saw null from each building an instance.
     */
    public static RetryLogicManager getInstance()
    {
        if(sInstance == null)
            synchronized(RetryLogicManager.class)
            {
                if(sInstance == null)
                    sInstance = new RetryLogicManager();
            }
        return sInstance;
    }

    public RetryLogicManager()
    {
        blackListWhenGetNotSure = new ArrayList<>();
        blackListWhenPostNotSure = new ArrayList<>();
        blackListWhenGetReachGlb = new ArrayList<>();
        whiteListWhenPostReachGlb = new ArrayList<>();
        // Defaults to true when the AB key gives no value, and the listener re-reads it so later
        // changes apply to subsequent canRetry calls.
        enableRetryLogic = AbTest.isTrue("abkey_eanble_retry_titan_api_logic_control_5270", true);
        Logger.i("RetryLogicManager", "init enableRetryLogic:%s", Boolean.valueOf(enableRetryLogic));
        AbTest.registerKeyChangeListener("abkey_eanble_retry_titan_api_logic_control_5270", false, new ExpKeyChangeListener() {

            public void onExpKeyChange()
            {
                enableRetryLogic = AbTest.isTrue("abkey_eanble_retry_titan_api_logic_control_5270", true);
                Logger.i("RetryLogicManager", "update enableRetryLogic:%s", Boolean.valueOf(enableRetryLogic));
            }

        });
        // The default is an empty string, so with no configured value all four lists stay empty.
        // With empty lists nothing is blocked except POST to server 2, whose whitelist is then
        // empty.
        updateConfig(Configuration.getInstance().getConfiguration("titan.config_for_retry_titan_apis", ""), true);
        Configuration.getInstance().registerListener("titan.config_for_retry_titan_apis", new ConfigChangeListener() {

            public void onConfigChanged(String key, String oldValue, String newValue)
            {
                if(NullSafeOps.safeStringEquals("titan.config_for_retry_titan_apis", key))
                    updateConfig(newValue, false);
            }

        });
    }

    private static String getPathFromUrl(String url)
    {
        String path = "";
        try
        {
            Uri uri = Uri.parse(url);
            if(uri == null)
            {
                Logger.e("RetryLogicManager", "url:%s parse null", url);
                return "";
            }
            path = uri.getPath();
            if(path != null && !path.startsWith("/"))
                path = (new StringBuilder()).append("/").append(path).toString();
        }
        catch(Throwable throwable)
        {
            Logger.e("RetryLogicManager", "getPathFromUrl e:%s", NullSafeOps.safeThrowableMessage(throwable));
        }
        return path;
    }

    /**
     * A null or empty value changes nothing, and isFirstFetch only affects the log line. Each list
     * is replaced only when present in the JSON, so omitting a key keeps the previous list while
     * an empty array clears it. If parsing throws, the error is logged and all lists stay as they
     * were.
     */
    private void updateConfig(String newValue, boolean isFirstFetch)
    {
        try
        {
            Logger.i("RetryLogicManager", "updateConfig isInit:%s json:%s", Boolean.valueOf(isFirstFetch), newValue);
            if(!TextUtils.isEmpty(newValue))
            {
                RetryLogicConfigModel sourceModel = JSONFormatUtils.fromJson(newValue, RetryLogicConfigModel.class);
                if(sourceModel != null)
                {
                    if(sourceModel.blackListWhenGetNotSure != null)
                        blackListWhenGetNotSure = sourceModel.blackListWhenGetNotSure;
                    if(sourceModel.blackListWhenPostNotSure != null)
                        blackListWhenPostNotSure = sourceModel.blackListWhenPostNotSure;
                    if(sourceModel.blackListWhenGetReachGlb != null)
                        blackListWhenGetReachGlb = sourceModel.blackListWhenGetReachGlb;
                    if(sourceModel.whiteListWhenPostReachGlb != null)
                        whiteListWhenPostReachGlb = sourceModel.whiteListWhenPostReachGlb;
                }
                Logger.i("RetryLogicManager", "blackListWhenGetNotSure:%s , blackListWhenPostNotSure:%s ,blackListWhenGetReachGlb:%s ,whiteListWhenReachGlbJson:%s", new Object[] {
                    blackListWhenGetNotSure, blackListWhenPostNotSure, blackListWhenGetReachGlb, whiteListWhenPostReachGlb
                });
            }
        }
        catch(Throwable e)
        {
            Logger.e("RetryLogicManager", "e:msg:%s", NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * An exact entry returns true at once; otherwise only patterns containing {0} are tried. The
     * literal text before the first brace must prefix the input before a regex is built. Example:
     * /api/user/{0}/info becomes ^/api/user/([^/]+?)/info$, which matches /api/user/42/info but
     * not /api/user/4/2/info.
     */
    private static boolean matchesAnyPattern(String input, List<String> patterns)
    {
        if(TextUtils.isEmpty(input))
            return false;
        if(patterns == null || patterns.isEmpty())
            return false;
        if(patterns.contains(input))
            return true;
        for(Iterator iterator = NullSafeOps.safeListIterator(patterns); iterator.hasNext();)
        {
            String pattern = (String)iterator.next();
            // "{0}" in a pattern stands for one path segment
            if(pattern.contains("{0}"))
            {
                int firstBraceIndex = pattern.indexOf('{');
                if(firstBraceIndex == -1)
                {
                    Logger.e("RetryLogicManager", "parse pattern error\uFF0C pattern:%s", pattern);
                } else
                {
                    String prefix = SafeOperations.safeSubstringRange(pattern, 0, firstBraceIndex);
                    if(input.startsWith(prefix))
                    {
                        String regex = (new StringBuilder()).append("^").append(pattern.replace("{0}", "([^/]+?)")).append("$").toString();
                        if(Pattern.compile(regex).matcher(input).matches())
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Server 0 uses a blacklist for both methods. Server 2 blacklists GET but allows POST only
     * when the path is whitelisted; for example, serverId 2, POST, with /pay/confirm missing from
     * whiteListWhenPostReachGlb gives false. Exceptions are logged and the value held at that
     * moment is returned.
     */
    public boolean canRetry(int serverId, String url, boolean isPostMethod)
    {
        boolean canRetry = true;
        if(enableRetryLogic && !TextUtils.isEmpty(url))
        {
            String path = getPathFromUrl(url);
            try
            {
                if(serverId == 0)
                {
                    if(isPostMethod)
                        canRetry = !matchesAnyPattern(path, blackListWhenPostNotSure);
                    else
                        canRetry = !matchesAnyPattern(path, blackListWhenGetNotSure);
                } else
                if(serverId == 2)
                {
                    if(isPostMethod)
                        canRetry = matchesAnyPattern(path, whiteListWhenPostReachGlb);
                    else
                        canRetry = !matchesAnyPattern(path, blackListWhenGetReachGlb);
                }
                if(!canRetry)
                    Logger.i("RetryLogicManager", (new StringBuilder()).append("api:").append(path).append(",isPostMethod:").append(isPostMethod).append(",canRetry:").append(canRetry).toString());
            }
            catch(Throwable e)
            {
                Logger.e("RetryLogicManager", "canRetry:%s", NullSafeOps.safeThrowableMessage(e));
            }
        }
        return canRetry;
    }

    public static final String TAG = "RetryLogicManager";
    private static final String retryLogicAbKey = "abkey_eanble_retry_titan_api_logic_control_5270";
    /**
     * Static, so it is shared by every instance and updated by the AB listener.
     */
    private static boolean enableRetryLogic;
    private static final String configKey = "titan.config_for_retry_titan_apis";
    private static volatile RetryLogicManager sInstance;
    private List<String> blackListWhenGetNotSure;
    private List<String> blackListWhenPostNotSure;
    private List<String> blackListWhenGetReachGlb;
    private List<String> whiteListWhenPostReachGlb;

}
