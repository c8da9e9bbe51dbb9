/*
 * Supplies page details for error reports from whichever LegoContext was last marked active. A
 * lazily created singleton registers itself as an extra-info provider with the current
 * ErrorHandler, whose default ignores everything, and reportError forwards throwables to that
 * handler. The context is held only weakly, so a page that has gone away yields an empty map
 * instead of being kept alive.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import static com.valdanor.pinduoduo.aop_defensor.NullSafeOps.safeMapPut;

import android.net.Uri;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.lego.dependency.ErrorHandler;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoCrashReporter implements ExtraInfoProvider {
    private static ErrorHandler defaultHandler = new ErrorHandler() {
        @Override
        public void registerProvider(ExtraInfoProvider extraInfoProvider) {

        }

        @Override
        public void onError(Throwable throwable) {

        }
    };

    /**
     * Weak so the reporter never keeps a finished page in memory; volatile so a context set on one
     * thread is seen by the thread building a report.
     */
    private volatile WeakReference<LegoContext> activeContext = null;

    /**
     * Registration happens once, on whichever handler is set when getInstance first runs, so
     * setHandler must come before that for the handler to receive this provider.
     */
    private LegoCrashReporter() {
        defaultHandler.registerProvider(this);
    }

    public static void setHandler(ErrorHandler errorHandler) {
        defaultHandler = errorHandler;
    }

    public static LegoCrashReporter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void reportError(Throwable exception) {
        defaultHandler.onError(exception);
    }

    /**
     * Drops one leading slash, so "/goods.html" becomes "goods.html"; empty, null or slash-less
     * paths come back unchanged.
     */
    private static String normalizePath(String path) {
        return (!TextUtils.isEmpty(path) && path.startsWith("/")) ? SafeOperations.safeSubstring(path, 1) : path;
    }

    @Override
    public Map<String, String> getExtraInfo() {
        HashMap<String, String> info = new HashMap<>();

        LegoContext legoContext;
        // Read once into a local so a concurrent setActiveContext cannot swap the reference
        // between the null check and get().
        WeakReference<LegoContext> contextRef = activeContext;

        if (contextRef == null) {
            LegoLog.error("LegoCrashReporter", "getLegoPageInfo no active LegoContext");
            legoContext = null;
        } else {
            legoContext = contextRef.get();
            if (legoContext == null) {
                LegoLog.error("LegoCrashReporter", "getLegoPageInfo LegoContext has been gc");
            } else {
                LegoLog.info("LegoCrashReporter", "getLegoPageInfo currentActive=%s", legoContext);
            }
        }

        if (legoContext == null) {
            return info;
        }

        PayloadHelper.addLegoExtraInfo(info, null);

        JSONObject object = new JSONObject();
        String pageScheme = legoContext.getPageScheme();
        String bizName = legoContext.getBizName();
        String nameFallback = legoContext.getPageNameFallback();
        String pageUrl = legoContext.getPageUrl();
        String callStack = legoContext.getEngineStack();
        String callStackM2 = legoContext.getCallStack();
        String traceId = legoContext.getTraceId();

        // Only non-empty values are written. A JSONException skips the remaining puts, but
        // whatever was added before it still goes into legoPageInfo.
        try {
            if (!TextUtils.isEmpty(pageUrl)) {
                object.put("legoSsrApi", pageUrl);
            }

            if (!TextUtils.isEmpty(pageScheme)) {
                object.put("pageSn", pageScheme);
            }

            if (!TextUtils.isEmpty(bizName)) {
                object.put("businessId", bizName);
            }

            if (!TextUtils.isEmpty(callStack)) {
                object.put("callStack", callStack);
            }

            if (!TextUtils.isEmpty(callStackM2)) {
                object.put("callStackM2", callStackM2);
            }

            if (!TextUtils.isEmpty(nameFallback)) {
                object.put("pageId", nameFallback);
            }

            if (!TextUtils.isEmpty(traceId)) {
                object.put("templateVersion", traceId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        safeMapPut(info, "legoPageInfo", object.toString());

        // A String routerUrl wins: the full value is kept as is, and its path without the leading
        // slash becomes the short form, so "/goods.html?id=1" gives "goods.html". Otherwise both
        // entries use the fallback page name, or the URL-encoded business name plus ".html", so
        // "shop" gives "shop.html".
        Object routerUrl = legoContext.getProperty("routerUrl");
        if (routerUrl instanceof String) {
            String fullUrl = (String) routerUrl;
            safeMapPut(info, "legoExceptionPageUrlWithParams", fullUrl);
            safeMapPut(info, "legoExceptionPageUrl", normalizePath(Uri.parse(fullUrl).getPath()));
        } else {
            String pageName = !TextUtils.isEmpty(nameFallback) ? nameFallback : Uri.encode(bizName) + ".html";
            safeMapPut(info, "legoExceptionPageUrlWithParams", pageName);
            safeMapPut(info, "legoExceptionPageUrl", normalizePath(pageName));
        }


        LegoLog.info("LegoCrashReporter", "getLegoPageInfo info=%s", info);


        return info;
    }

    /**
     * Passing null clears the active page, so later reports carry no page info.
     */
    public void setActiveContext(LegoContext context) {
        if (context == null) {
            activeContext = null;
        } else {
            activeContext = new WeakReference<>(context);
        }
    }

    private static class SingletonHolder {

        private static final LegoCrashReporter INSTANCE = new LegoCrashReporter();
    }
}
