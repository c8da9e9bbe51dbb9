/*
 * Writes the session's login cookies into the web engine's CookieManager for the service hosts and
 * can wipe all cookies. syncCookies chooses a host list, sets the three cookies from buildCookies
 * on each host, adds staging markers in env 1, and flushes on an IO thread. Behind an AB switch, a
 * release build that finds a staging marker clears all cookies instead of syncing. clearAllCookies
 * removes everything, and loginStatusReceiver calls it for a logout message. Both entry points
 * ensure MecoInitializer has run before touching CookieManager.
 */
package com.valdanor.station.web.utils;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.biztools.utils.state.SessionState;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.web.init.MecoInitializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import garnolix.webkit.CookieManager;

/**
 * Cookie 处理工具类
 */
public class CookieUtils {

    /**
     * Built from ServiceEnv when the class loads, so these hosts reflect the environment at that
     * moment.
     */
    private static String[] defaultHosts = {
            ServiceEnv.getLogisticsHost(),
            ServiceEnv.getDefaultApiHost(),
            ServiceEnv.getOrionHost(),
    };

    /**
     * Used when the remote host config cannot be parsed, or parses to null or an empty array.
     */
    private static String[] fallbackHosts = new String[]{
            "api.parcel.example",
            "www.parcel.example",
    };

    /**
     * Filled once by getHostList and reused for the rest of the process, so a later configuration
     * change is not picked up.
     */
    private static String[] cachedHosts;

    // Clears all cookies once a logout is broadcast.
    private static final MessageReceiver loginStatusReceiver = new MessageReceiver() {
        @Override
        public void onReceive(JsonMessage message) {
            // All three must hold: the clear-cookie switch is on, the message name matches, and
            // data.login is false. optBoolean returns false for a missing key, so a status message
            // without login also clears.
            if (AbUtils.isClearCookieEnabled()
                    && NullSafeOps.equals("message_login_status_changed", message.name)
                    && !message.data.optBoolean("login")) {
                clearAllCookies();
            }
        }
    };


    public static void syncCookies(Context context, SessionState tempUserInfo) {

        try {
            // The engine is initialised on demand because CookieManager.getInstance is used right
            // after.
            if(!MecoInitializer.isMecoReady()){
                MecoInitializer.ensureInit(PddActivityThread.getApplication());
            }

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            String[] hostList;

            // Example: env 0 or 1 uses the configured hosts from getHostList; env 2 and above uses
            // defaultHosts.
            if(ServiceEnv.getEnv() < 2){
                hostList = getHostList();
            }else{
                hostList = defaultHosts;
            }

            if (AbTest.isTrue("ab_syn_cookie_opt_5200", false)) {
                try {
                    // Only release builds, meaning debug off and not silent, run the staging
                    // check.
                    boolean releaseVersion = !AppInfo.isDebugEnabled() && !AppInfo.isSilent();
                    if (releaseVersion) {
                        boolean hasStaging = false;
                        for (String host : hostList) {
                            String cookie = cookieManager.getCookie(host);
                            // A staging marker on any chosen host removes every cookie and skips
                            // the sync, leaving no login cookies until the next sync.
                            if (cookie != null && cookie.contains("cookie_feature_env=staging")) {
                                hasStaging = true;
                                break;
                            }
                        }
                        if (hasStaging) {
                            cookieManager.removeAllCookie();
                            return;
                        }
                        // A second pass over defaultHosts catches a marker when hostList came from
                        // config and differs from the defaults.
                        for (String host : defaultHosts) {
                            String cookie = cookieManager.getCookie(host);
                            if (!TextUtils.isEmpty(cookie) && cookie.contains("cookie_feature_env=staging")) {
                                cookieManager.removeAllCookie();
                                return;
                            }
                        }

                    }
                } catch (Exception e) {
                    // A failure in the check is only logged, and the sync continues.
                    PLog.i("CookieUtils", "staging or test clearAllCookies: " + e.getMessage());
                }
            }

            Logger.i("CookieUtils", "uid:" + AppSession.getInstance().getAccount().getUid() + " TempUserInfo:" + (tempUserInfo != null ? tempUserInfo.tag : ""));
            for (String url : hostList) {
                // buildCookies runs again for each host, re-reading the session each time. Every
                // host gets the same three name=value pairs, with no Domain or Path attributes.
                for (String cookie : buildCookies(tempUserInfo)) {
                    cookieManager.setCookie(url, cookie);
                }
            }

            // In env 1 only, these three hosts are marked staging. The leading-dot Domain
            // attribute extends each marker to that host's subdomains.
            if(ServiceEnv.getEnv() == 1){
                cookieManager.setCookie("api.parcel.example", "cookie_feature_env=staging;" + "Domain=.api.parcel.example;Path=/");
                cookieManager.setCookie("www.parcel.example", "cookie_feature_env=staging;" + "Domain=.www.parcel.example;Path=/");
                cookieManager.setCookie("portal.parcel.example", "cookie_feature_env=staging;" + "Domain=.portal.parcel.example;Path=/");
            }

            // On LOLLIPOP and later the flush runs on an IO thread so syncCookies does not wait
            // for it; older versions flush inline.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "CookieUtils#synCookies", () -> flushCookies(cookieManager));
            } else {
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
            // Any exception is logged as a stack trace, and cookies already set before the failure
            // stay set.
            PLog.i("CookieUtils", Log.getStackTraceString(e));
        }
    }


    private static void flushCookies(CookieManager cookieManager) {
        cookieManager.flush();
    }

    /**
     * Removes every cookie for every host, not only the ones set here, then flushes on the calling
     * thread.
     */
    public static void clearAllCookies() {
        if(!MecoInitializer.isMecoReady()){
            MecoInitializer.ensureInit(PddActivityThread.getApplication());
        }

        PLog.i("CookieUtils", "CookieUtils clearAllCookies");
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().flush();
    }

    /**
     * Uses the temporary identity only when tempUserInfo has non-empty text and tag and the
     * account has neither token nor uid. Example: token "" and uid "" with text "abc" give
     * SUB_PASS_ID=abc and userId=abc. Otherwise the account values are used as they are.
     */
    private static List<String> buildCookies(SessionState tempUserInfo) {
        List<String> cookies = new ArrayList<>();

        String token = AppSession.getInstance().getAccount().getToken();
        String uid = AppSession.getInstance().getAccount().getUid();
        String pddid = AppSession.getInstance().getPddId();

        if (tempUserInfo != null && !TextUtils.isEmpty(tempUserInfo.text) && !TextUtils.isEmpty(tempUserInfo.tag)
                && TextUtils.isEmpty(token) && TextUtils.isEmpty(uid)) {
            cookies.add("SUB_PASS_ID=" + tempUserInfo.text);
            cookies.add("userId=".concat(tempUserInfo.text));
            cookies.add("pddId=".concat(pddid));
        } else {
            // concat throws NullPointerException for a null token, uid or pddid, and syncCookies'
            // catch then logs it, ending that sync.
            cookies.add("SUB_PASS_ID=".concat(token));
            cookies.add("userId=".concat(uid));
            cookies.add("pddId=".concat(pddid));
        }
        return cookies;
    }

    private static String[] getHostList(){
        if(cachedHosts != null){
            return cachedHosts;
        }else{
            try{
                // The value is parsed as a JSON array of host strings, for example
                // ["a.example","b.example"].
                String hostJson = Configuration.getInstance().getConfiguration("station_base.url_config","");

                // An unparsable value throws and falls back in the catch; a result that is null or
                // empty is replaced by fallbackHosts below.
                if(hostJson == null){
                    cachedHosts = fallbackHosts;
                }else{
                    Type type = new TypeToken<String[]>(){}.getType();
                    // Uses the shared Gson from Foundation's services, cast from the value that
                    // service returns.
                    Gson gson = (Gson) Foundation.getInstance().getServices().getDefaultGson().get();
                    cachedHosts = gson.fromJson(hostJson, type);
                }

            }catch (Exception e){
                e.printStackTrace();
                cachedHosts = fallbackHosts;
            }
            if(cachedHosts == null || cachedHosts.length == 0){
                cachedHosts = fallbackHosts;
            }
        }
        return cachedHosts;
    }
}
