/*
 * Base for preload holders that fetch a script bundle, turn it into a preload task and feed that
 * task to a LoadStateMachine, which pairs it with a view callback. downloadBundle wraps one
 * JsLoader run in a Promise that resolves with a LoadedResource. toCacheResult parses that
 * resource into a LegoPreloadTask, drops it when the host needs an upgrade, and waits on the SSR
 * engine's combined result when the task has one. rebuildFromCache turns a task into a
 * PreloadSession and serves as the session factory handed to the state machine. The callback stays
 * null until attachView runs, so each notify method checks it first.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.loader.JsLoader;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.ErrorTrackerImpl;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.context.LegoResultCallback;
import com.valdanor.pinduoduo.lego.v8.context.PayloadHelper;
import com.valdanor.pinduoduo.lego.v8.utils.LegoLogger;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;

import java.util.HashMap;

public abstract class BasePreloadHolder implements PreloadHolder {
    /**
     * Binding info given to the callback: subclasses fill it and then call notifyViewReset, and
     * attachView binds it at once when isSsr is already set.
     */
    protected final LegoPreloadInfo request = new LegoPreloadInfo();
    protected final LoadStateMachine stateMachine;
    protected final TaggedLogger logger;
    protected LoadStateMachine.PreloadCallback callback;
    protected LegoResultCallback resultCallback = new LegoResultCallback();
    protected final String page;
    protected boolean forbidCompackage;
    /**
     * Set only by the three-argument constructor and passed to evalCachedTemplate in
     * rebuildFromCache; otherwise it stays null.
     */
    protected String dataUrl;
    /**
     * A single reporter shared by every holder instance; subclasses can supply another one through
     * getReporter.
     */
    protected static final PayloadHelper defaultReporter = new ErrorTrackerImpl();

    /**
     * ssrUrl becomes the page and is also parsed for the forbid_compackage flag; ssrApi only tags
     * the logger, which the state machine shares.
     */
    protected BasePreloadHolder(String ssrUrl, String ssrApi) {
        this.page = ssrUrl;
        this.logger = new LegoLogger(ssrApi);
        this.stateMachine = new LoadStateMachine(logger);
        forbidCompackage = parseForbidCompackage(ssrUrl);
    }

    protected BasePreloadHolder(String page, String url, String api) {
        this(page, api);
        dataUrl = url;
    }

    /**
     * Settles task from one loader pass: it resolves with a LoadedResource on success and rejects
     * with null on error.
     */
    private void loadResource(String bundle, boolean encoded, Promise task) {
        JsLoader loader = new JsLoader(getContext(), bundle, forbidCompackage, encoded);
        JsLoader.LoadListener asyncLoader = new JsLoader.LoadListener() {
            @Override
            public void onSuccess(String bundle, String path, int type, int ts) {
                LegoLog.info("LegoV8BaseHolder", "load resource success: " + path + ", loaderType=" + type + ", time=" + ts + " script.length=" + (bundle != null ? NullSafeOps.safeStringLength(bundle) : null));
                task.resolve(new LoadedResource(bundle, path, type, ts));
            }

            @Override
            public void onError(String path, int type, int ts, Exception exception) {
                LegoLog.error("LegoV8BaseHolder", "load resource failed, url is:" + path, exception);
                task.reject(null);
                // Only failures from loader type 3 are forwarded to an attached view; other types
                // just reject the promise.
                if (type == 3 && callback != null) {
                    callback.onBundleFailed();
                }
            }
        };
        loader.setListener(type -> onMd5Mismatch(bundle, type));
        loader.loadScriptNow(asyncLoader);
    }

    private void onMd5Mismatch(String url, int type) {
        String msg = "md5 check fail, url=" + url + " page=" + page;
        PLog.i("LegoV8BaseHolder", msg);
        // Loader type 3 maps to code 101001 and any other type to 101002; both are sent with
        // module 100032 and the same map and message.
        int errorCode = type == 3 ? 101001 : 101002;
        HashMap<String, String> dataMap = new HashMap<>();
        NullSafeOps.safeMapPut(dataMap, "lego_url", url);
        NullSafeOps.safeMapPut(dataMap, "page", page);
        NullSafeOps.safeMapPut(dataMap, "lego_ssr_api", getSsrApi());
        LegoDependency.getHost().reportErrorWithModule(null, errorCode, 100032, dataMap, msg);
        LegoCrashReporter.reportError(new RuntimeException(msg));
    }

    private boolean parseForbidCompackage(String ssrUrl) {
        Uri legoUri = Uri.parse(ssrUrl);
        // Only a forbid_compackage value of exactly 1 turns the flag on; with 0 as the fallback, a
        // missing parameter leaves it off.
        return UrlParamUtils.getIntParam(legoUri, "forbid_compackage", 0) == 1;
    }

    protected static PreloadSession loadTemplate(LegoPreloadTask cache, String path, String page, long startTs, long timeout, String url, TaggedLogger tag, LegoResultCallback callback, boolean reset) throws Exception {
        long start = SystemClock.elapsedRealtime();
        return LegoV8LoadManager.evalCachedTemplate(LegoDependency.getHost().getApplication(), cache, path, start, startTs, timeout, url, tag, callback, reset);
    }

    protected void reportError(String msg) {
        // A null or empty message becomes "unknown reason", so the log and the toast never carry
        // blank text.
        if (TextUtils.isEmpty(msg)) {
            msg = "unknown reason";
        }
        logger.e("LegoV8BaseHolder", msg);
        getReporter().showToast(null, getContext(), 101003, msg);
    }

    @Override
    public String getSsrApi() {
        // The base holder reports no SSR API, so parseBundle and the md5 report receive null
        // unless a subclass overrides this.
        return null;
    }

    @Override
    public void attachView(LoadStateMachine.PreloadCallback callback) {
        this.callback = callback;
        // If markReady has already run, binding here covers a bundle that finished before the view
        // arrived; otherwise notifyViewReset binds later.
        if (request.isSsr) {
            this.callback.bindHolder(request);
        }
        stateMachine.onEvent(LoadStateMachine.LoadEvent.VIEW_READY_EVENT, this.callback);
    }

    protected void notifyViewReset() {
        if (callback != null) {
            callback.bindHolder(request);
        }
    }

    protected void notifyPageVisible() {
        if (callback != null) {
            callback.onPageVisible();
        }
    }

    protected void notifyPageHidden() {
        if (callback != null) {
            callback.onPageHidden();
        }
    }

    protected Promise downloadBundle(String url, boolean encoded) {
        LegoLog.info("LegoV8BaseHolder", "downloadBundle: " + url);
        return Promise.create(q -> loadResource(url, encoded, q));
    }

    protected PayloadHelper getReporter() {
        return defaultReporter;
    }

    protected Context getContext() {
        return LegoDependency.getHost().getApplication();
    }

    protected Promise resultFromData(LoadedResource data) {
        return toCacheResult(data, false);
    }

    protected Promise toCacheResult(LoadedResource res, boolean encoded) {
        LegoPreloadTask cache = LegoV8LoadManager.parseBundle(res.script, res.url, res.loaderType, res.loadTime, getSsrApi(), forbidCompackage, encoded, false, logger);
        LegoLog.info("LegoV8BaseHolder", "toCacheResult cache = %s, cache.templateStr.length = %s", cache, cache != null && cache.routeUrl != null ? NullSafeOps.safeStringLength(cache.routeUrl) : null);
        // A task whose router URL needs a newer host version is reported and dropped, so the
        // promise below rejects.
        if (cache != null && LegoDependency.getHost().needUpgrade(getContext(), cache.routerUrl)) {
            reportError(SafeCalls.formatSafely("请升级app: %s < %s", LegoDependency.getHost().getVersionName(getContext()), cache.routerUrl));
            cache = null;
        }
        if (cache != null && cache.ssrEngine != null) {
            LegoPreloadTask parseResult = cache;
            // With an SSR engine, the result waits on the engine's combined result: success yields
            // the parsed task itself and discards the engine data, and failure maps to a rejected
            // promise.
            return cache.ssrEngine.getCombinedResult().then(data -> passThrough(parseResult, data), data -> emptyResult(data));
        } else if (cache != null) {
            return Promise.resolved(cache);
        } else {
            return Promise.rejected(null);
        }
    }
    private static Object emptyResult(Object data) {
        return Promise.rejected(null);
    }

    private static Object passThrough(LegoPreloadTask data, Object data2) {
        return data;
    }


    protected PreloadSession rebuildFromCache(LegoPreloadTask cache) {
        PreloadSession content = null;
        try {
            // Both timing values are -1 and reset is false here; evaluation uses this holder's
            // page and dataUrl.
            content = LegoV8LoadManager.evalCachedTemplate(getContext(), cache, page, SystemClock.elapsedRealtime(), -1L, -1L, dataUrl, logger, resultCallback, false);
        } catch (Exception e) {
            // On failure it shows code 101004 and returns null, which the state machine treats as
            // a bundle that could not be built, so it sets pendingRefresh.
            getReporter().showToast(null, getContext(), 101004, "reset handleCacheResult fail: " + NullSafeOps.safeExceptionMessage(e));
            e.printStackTrace();
        }
        return content;
    }
}
