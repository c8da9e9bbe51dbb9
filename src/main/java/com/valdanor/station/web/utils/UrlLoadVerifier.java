/*
 * Decides whether a web page URL may be loaded by checking its scheme and host against allow-sets
 * taken from the remote config key station_web.web_page_load_url_verify, and reports rejected or
 * plain-http loads as metric events. The shared singleton loads its sets lazily: the first
 * verifyUrlWithModule call runs initConfigListener, which registers a config listener and calls
 * loadConfig, and each later config change calls loadConfig again. verifyUrl and isUnverifiedUrl
 * both lead into verifyUrlWithModule, which rejects in a fixed order (empty URL, empty scheme,
 * unlisted scheme, empty host, unlisted host) and sends each rejection through reportLoadError
 * with its own error type. isHttpUrl and toHttpsUrl are string helpers that never read the sets.
 */
package com.valdanor.station.web.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.ConfigChangeListener;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.router.Router;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.functional.UrlParser;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.station.web.config.ComponentIdSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlLoadVerifier {

    private static final String TAG = "WebPageLoadVerify";

    /**
     * Kept volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile UrlLoadVerifier instance;

    private UrlLoadVerifier() {}

    public static UrlLoadVerifier getInstance() {
        // The check outside the lock skips locking once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (UrlLoadVerifier.class) {
                if (instance == null) {
                    instance = new UrlLoadVerifier();
                }
            }
        }
        return instance;
    }

    /**
     * Both sets stay null until the first loadConfig; each load swaps in a newly built HashSet
     * instead of editing the current one, so a reader in verifyUrlWithModule sees either the old
     * set or the new one whole.
     */
    private volatile HashSet<String> legalHostSet;
    private volatile HashSet<String> legalSchemeSet;

    /**
     * Set only after the first loadConfig returns; verifyUrlWithModule reads it without locking so
     * later calls skip the synchronized initConfigListener.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Sends a web_http metric tagged with source_from, is_upgrade as "1" or "0", and scheme, host
     * and path when each is non-empty, with the full URL in the extra map; a null url still
     * reports, only without the URL-derived tags, and any exception is logged and swallowed so
     * reporting never breaks the caller.
     */
    public static void reportWebHttp(String url, String sourceFom, boolean isUpgrade) {
        // When the patch proxy reports the call intercepted, it has handled it and the method
        // returns at once; the same guard opens most methods below, which return the proxy's
        // result where they have one.
        if (EfixPatchProxy.proxyStaticThreeArgs(url, sourceFom, isUpgrade ? (byte) 1 : (byte) 0, 3113).intercepted) {
            return;
        }

        try {
            HashMap<String, String> tag = new HashMap<>();
            HashMap<String, String> extra = new HashMap<>();
            tag.put("event", "web_http");
            tag.put("source_from", sourceFom);
            tag.put("is_upgrade", isUpgrade ? "1" : "0");
            if (url != null) {
                Uri uri = Uri.parse(url);
                String pureUrl = uri.getScheme();
                if (!TextUtils.isEmpty(pureUrl)) {
                    tag.put("scheme", pureUrl);
                }
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    tag.put("host", host);
                }
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    tag.put("page_url_path", path);
                }
            }
            extra.put("page_url", url);
            PmmReportUtil.reportPmm(92472, tag, extra);
        } catch (Exception e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Marks the verifier initialized only after both sets are loaded, so no caller verifies against
     * sets that are still null; a load that throws is tried again by the next caller. Any later
     * config change reloads both sets.
     */
    private synchronized void initConfigListener() {
        // The re-check under the lock makes a thread that waited here return without registering a
        // second listener.
        if (initialized.get()) return;
        PLog.i(TAG, "init internalHostList and registerListener");
        Configuration.getInstance().registerListener("station_web.web_page_load_url_verify", new ConfigChangeListener() {
            @Override
            public void onConfigChanged(String key, String oldValue, String newValue) {
                PLog.i(TAG, "internalHostList onConfigChanged: " + newValue);
                // loadConfig is synchronized on this verifier, so a reload from a config change
                // never interleaves with the initial load.
                loadConfig();
            }
        });
        // Reading the config after registering means a change made around registration is still
        // picked up, either by this read or by the listener.
        loadConfig();
        initialized.set(true);
    }

    /**
     * Replaces a set only when the parsed entity carries that list, and fills a set from built-in
     * defaults only while it is still null. So a later config that drops hostList keeps the
     * previously loaded host set rather than going back to the defaults, and a config with an
     * empty list yields an empty set that rejects every scheme or host.
     */
    private synchronized void loadConfig() {
        String configStr = Configuration.getInstance().getConfiguration("station_web.web_page_load_url_verify", null);
        PLog.i(TAG, "configStr: %s", configStr);
        // When this yields null, neither set is replaced and only the default fill below can
        // apply.
        WebUrlLoadVerifyConfigEntity entity = JSONFormatUtils.fromJson(configStr, WebUrlLoadVerifyConfigEntity.class);
        if (entity != null) {
            if (entity.hostList != null) {
                PLog.i(TAG, "hostList: %s", entity.hostList);
                legalHostSet = new HashSet<>(entity.hostList);
            }
            if (entity.schemeList != null) {
                PLog.i(TAG, "schemeList: %s", entity.schemeList);
                legalSchemeSet = new HashSet<>(entity.schemeList);
            }
        }

        // Default schemes are http and https in lower case; verifyUrlWithModule checks membership
        // with exact string equality.
        if (legalSchemeSet == null) {
            HashSet<String> schemeSet = new HashSet<>();
            schemeSet.add("http");
            schemeSet.add("https");
            legalSchemeSet = schemeSet;
        }
        if (legalHostSet == null) {
            HashSet<String> hostSet = new HashSet<>();
            hostSet.add("portal.shop.example");
            hostSet.add("pages.shop.example");
            hostSet.add("pickup.shop.example");
            hostSet.add("assets.shop.example");
            hostSet.add("console.shop.example");
            hostSet.add("merchant.shop.example");
            hostSet.add("promo.shop.example");
            hostSet.add("touch.mall.example");
            hostSet.add("mirror.shop.example");
            hostSet.add("checkout.shop.example");
            hostSet.add("assist.shop.example");
            hostSet.add("beian.miit.gov.cn");
            hostSet.add("files.shop.example");
            // Only when ServiceEnv.getEnv() returns 2 are the component ids from the router's
            // ComponentIdSource service added to the default hosts; a null list adds nothing.
            if (ServiceEnv.getEnv() == 2) {
                List<String> names = Router.build("htj_web_info_provider").getModuleService(ComponentIdSource.class).getComponentIds();
                if (names != null) {
                    hostSet.addAll(names);
                }
            }
            legalHostSet = hostSet;
        }

        PLog.i(TAG, "legalHostSet: %s, mLegalSchemeSet: %s", legalHostSet, legalSchemeSet);
    }

    /**
     * Builds a load_url_error metric whose error_type is the rejection reason; module and method
     * names are tagged only when non-empty. Scheme, host and the query-stripped path are added
     * once the URL parses, and if parsing throws the report is still sent without them.
     */
    private void reportLoadError(String cURL, String errorCode, String sourceFrom, String moduleName, String methodName) {
        if (EfixPatchProxy.proxyFiveArgs(cURL, errorCode, sourceFrom, moduleName, methodName, this, 3110).intercepted) {
            return;
        }
        HashMap<String, String> tag = new HashMap<>();
        HashMap<String, String> extra = new HashMap<>();
        NullSafeOps.safeHashMapPut(tag, "event", "load_url_error");
        NullSafeOps.safeHashMapPut(tag, "error_type", errorCode);
        NullSafeOps.safeHashMapPut(tag, "source_from", sourceFrom);
        if (!TextUtils.isEmpty(moduleName)) {
            NullSafeOps.safeHashMapPut(tag, "module_name", moduleName);
        }
        if (!TextUtils.isEmpty(methodName)) {
            NullSafeOps.safeHashMapPut(tag, "method_name", methodName);
        }
        NullSafeOps.safeHashMapPut(extra, "page_url", cURL);
        try {
            Uri uri = Uri.parse(cURL);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            tag.put("scheme", scheme);
            tag.put("host", host);
            tag.put("page_url_path", UrlParser.stripQuery(cURL));
        } catch (Exception e) {
            PLog.i(TAG, Log.getStackTraceString(e));
        }
        PmmReportUtil.reportPmm(92472, tag, extra);
    }

    public boolean isHttpUrl(String url) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(url, this, 3094);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        url = url.toLowerCase(Locale.US);
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public String toHttpsUrl(String url) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(url, this, 3098);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        if (TextUtils.isEmpty(url)) return url;

        if (url.toLowerCase(Locale.US).startsWith("http://")) {
            return "https://" + SafeOperations.safeSubstring(url, NullSafeOps.safeStringLength("http://"));
        } else {
            return url;
        }
    }

    /**
     * True only for an http or https URL that fails verification, checked with logging on; a URL
     * with any other scheme, such as a file URL, returns false without being checked against the
     * sets.
     */
    public boolean isUnverifiedUrl(String url, String source) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(url, source, this, 3100);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        return isHttpUrl(url) && !verifyUrl(url, source, true);
    }

    /**
     * Same as verifyUrlWithModule with no module or method name, so rejection reports carry
     * neither tag.
     */
    public boolean verifyUrl(String url, String source, boolean verificationLog) {
        PatchResult patchResult = EfixPatchProxy.proxyThreeArgs(url, source, verificationLog ? (byte) 1 : (byte) 0, this, 3102);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        return verifyUrlWithModule(url, source, verificationLog, null, null);
    }

    /**
     * Returns true when the URL may load. Each rejection logs, reports its own error type and
     * returns false; an exception while parsing or checking reports load_url_crash and also
     * returns false.
     */
    public boolean verifyUrlWithModule(String url, String source, boolean verificationLog, String moduleName, String methodName) {
        PatchResult patchResult = EfixPatchProxy.proxyFiveArgs(url, source, verificationLog ? (byte) 1 : (byte) 0, moduleName, methodName, this, 3105);
        if (patchResult.intercepted) {
            return (Boolean) patchResult.result;
        }
        if (verificationLog) {
            PLog.i(TAG, "verify url: %s, source: %s", url, source);
        }
        // Lock-free check; only the first callers enter the synchronized initConfigListener, which
        // loads both sets before this method reads them.
        if (!initialized.get()) {
            initConfigListener();
        }
        if (TextUtils.isEmpty(url)) {
            // An empty URL passes only while the ab_empty_not_verify_53100 switch is on; otherwise
            // it is rejected as url_empty.
            if (AbTest.isTrue("ab_empty_not_verify_53100", false)) {
                PLog.e(TAG, "urlString isEmpty not verify");
                return true;
            }
            PLog.e(TAG, "urlString isEmpty intercept");
            // 上报URL加载异常
            reportLoadError(url, "url_empty", source, moduleName, methodName);
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                PLog.e(TAG, "scheme isEmpty intercept");
                // 上报URL加载异常
                reportLoadError(url, "scheme_empty", source, moduleName, methodName);
                return false;
            }
            // Exact string match against the set, so the parsed scheme must be spelled as a listed
            // entry.
            if (legalSchemeSet != null && !legalSchemeSet.contains(scheme)) {
                PLog.e(TAG, "scheme verify intercept");
                // 上报URL加载异常
                reportLoadError(url, "scheme_not_match", source, moduleName, methodName);
                return false;
            }
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                PLog.e(TAG, "host isEmpty intercept");
                // 上报URL加载异常
                reportLoadError(url, "host_empty", source, moduleName, methodName);
                return false;
            }
            // Whole-host match with no wildcard or subdomain rule: with the default list
            // "portal.shop.example" passes but "a.portal.shop.example" is rejected as
            // host_not_match.
            if (legalHostSet != null && !legalHostSet.contains(host)) {
                PLog.e(TAG, "host verify intercept");
                // 上报URL加载异常
                reportLoadError(url, "host_not_match", source, moduleName, methodName);
                return false;
            }
            if (verificationLog) {
                PLog.i(TAG, "load url verify success");
            }
            return true;
        } catch (Exception e) {
            PLog.e(TAG, Log.getStackTraceString(e));
            // 上报URL加载异常
            reportLoadError(url, "load_url_crash", source, moduleName, methodName);
            return false;
        }
    }
}
