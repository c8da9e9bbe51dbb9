/*
 * Loads the script libraries a page needs and answers the ComponentInfoProvider lookups from the
 * results. The libraries are described by a flat config array read in groups of four. Each group
 * becomes a LibLoadTask with a memoized promise, which settles from an inline template, a static
 * LRU of parsed bundles, a liveload cache, or a JsLoader download that M2BundleReader parses.
 * Download URLs may first be rewritten for liveload debugging and for the downgrade CDN. A
 * separate preload path warms the same LRU and sets the task's template, so a later load resolves
 * from that template without downloading. getCombinedResult joins the load promises of the
 * preload-flagged tasks and caches that join until it is rejected.
 */
package com.valdanor.pinduoduo.app_lego.v8.preload;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.bundle.M2BundleModel;
import com.valdanor.pinduoduo.lego.bundle.M2BundleReader;
import com.valdanor.pinduoduo.lego.debug.LegoDebugBridge;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.loader.JsLoader;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.ComponentInfoProvider;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.debug.PerfReporter;
import com.valdanor.pinduoduo.lego.v8.animation.FetchBridge;
import com.valdanor.pinduoduo.lego.v8.utils.TaggedLogger;
import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;
import com.valdanor.pinduoduo.lego.v8.utils.promise.SyncPromise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责一个页面所需M2 lib的加载与预加载
 */
public class LibPreloader implements ComponentInfoProvider {
    private static final String TAG = "M2LibHolder";

    /**
     * Page API key. It is passed to each JsLoader via setUrl, used to look up liveload info, and
     * included in checksum-failure reports.
     */
    final String ssrApi;
    /**
     * Passed straight to every JsLoader this class creates.
     */
    final boolean cacheEnabled;
    /**
     * Enables rewriting bundle_protocol URLs that FetchBridge reports as invalid to the downgrade
     * CDN.
     */
    final boolean faasDowngrade;
    /**
     * Flat groups of four: Integer id, String src, String template, Integer preload flag, where 1
     * means preload.
     */
    final Object[] configArray;

    /**
     * One task per complete group of four; a trailing partial group is ignored, e.g. 9 entries
     * give 2 tasks.
     */
    LibLoadTask[] loaders;

    /**
     * Used by the load path; the preload path logs through LegoLog instead.
     */
    private final TaggedLogger logger;

    /**
     * Per-library state: the two promise paths write template, resourceTag, loaderType and
     * loadTimeMs, and the outer lookups read these fields directly.
     */
    private class LibLoadTask {
        final int id;
        final String url;
        final boolean isPreload;
        String template;
        SyncPromise preloadFuture;
        Promise loadPromise;
        /**
         * Signature of the parsed bundle, returned by getComponentType.
         */
        String resourceTag;
        //加载耗时(ms)，未加载时为-1
        long loadTimeMs = -1;
        /*
         * 加载方式:
         * -1 待加载
         * -2 使用了外部提供的模板，没有加载过程
         * -3 src为空，没有发起加载
         * 8 命中缓存，其余取自加载器的回调
         */
        int loaderType = -1;

        /**
         * Only preload-flagged tasks start work here: with usePreload they start the preload path,
         * otherwise the full load. Other tasks stay idle until a lookup asks for their load
         * promise.
         */
        private LibLoadTask(int id, String src, String template, int isPreload, boolean usePreload) {
            this.id = id;
            this.url = src;
            this.template = template;
            // Any value other than 1, such as 0 or 2, means not preload.
            this.isPreload = isPreload == 1;
            if (this.isPreload) {
                if (usePreload) {
                    this.getPreloadFuture();
                } else {
                    this.getLoadPromise();
                }
            }
        }

        /**
         * A pending or fulfilled future is shared, while a rejected one is discarded and a new
         * preload starts on the next call, so failures are retried.
         */
        private SyncPromise getPreloadFuture() {
            if (this.preloadFuture == null || this.preloadFuture.checkRejected()) {
                this.preloadFuture = SyncPromise.create(this::preloadResource);
            }
            return this.preloadFuture;
        }

        private Promise getLoadPromise() {
            if (this.loadPromise == null || this.loadPromise.getState() == Promise.PromiseState.LePromiseStateRejected) {
                // Captured when this promise is created; a retry after rejection captures a new
                // start time.
                long t0 = System.currentTimeMillis();
                this.loadPromise = Promise.create(p -> loadResource(t0, p));
            }
            return this.loadPromise;
        }

        private void loadResource(long t0, Promise p) {
            //template优先级高于src
            if (!TextUtils.isEmpty(this.template)) {
                // Timing and loaderType are written before the promise settles, so they are
                // already set for anything that reads them after settlement.
                this.loadTimeMs = System.currentTimeMillis() - t0;
                this.loaderType = -2;
                p.resolve(this.template);
            } else if (TextUtils.isEmpty(url)) {
                this.loadTimeMs = System.currentTimeMillis() - t0;
                this.loaderType = -3;
                // A missing src rejects the load here, whereas the preload path fulfils in the
                // same case.
                p.reject("bad src");
            } else {
                // 检查 LRU
                M2BundleModel lruBundle = lruCache.get(this.url);
                // The LRU is keyed by the original src, not by any rewritten download URL, so hits
                // survive the liveload and downgrade rewrites.
                if (lruBundle != null) {
                    // 命中 LRU
                    loaderType = 8;
                    this.template = lruBundle.name;
                    this.resourceTag = lruBundle.signature;
                    this.loadTimeMs = System.currentTimeMillis() - t0;
                    p.resolve(this.template);
                    logger.i(TAG, "load resource success from lru: " + this.url + ", loaderType=" + this.loaderType + ", time=" + 0 + " template.length=" + (this.template == null ? null : SafeCalls.length(this.template)));
                } else {
                    String finalUrl = this.url;
                    boolean liveloadOpt = false;
                    // Liveload 优先
                    if (LegoDependency.getHost().checkApplicationFlag()) {
                        LegoDebugBridge iLegoDebug = DebugRegistry.getInstance().getDebugBridge();
                        if (iLegoDebug != null && iLegoDebug.isLiveloadOn() && iLegoDebug.getLiveloadInfo(ssrApi) != null && iLegoDebug.getLiveloadHttpAddress() != null) {
                            // In liveload mode, bundles parsed earlier are served from
                            // resourceCache, which only liveload downloads fill.
                            M2BundleModel bundleModel = (M2BundleModel) SafeCalls.get(resourceCache, this.url);
                            if (bundleModel != null) {
                                loaderType = 8;
                                this.template = bundleModel.name;
                                this.resourceTag = bundleModel.signature;
                                this.loadTimeMs = System.currentTimeMillis() - t0;
                                p.resolve(this.template);
                                return;
                            }
                            // Reached only on a resourceCache miss; the flag makes a successful
                            // download also populate resourceCache.
                            liveloadOpt = true;
                            //通过切换url,加一个local的liveload调试功能
                            Uri mUri = Uri.parse(this.url);
                            // E.g. src "...?bundle_protocol=1&name=foo" becomes "<liveload
                            // address>/foo"; without that flag, src ".../a/b/lib.js" becomes
                            // "<liveload address>/lib.js".
                            if ("1".equals(UriParamGuard.getQueryParameter(mUri, "bundle_protocol"))) {
                                //有bundle_protocol的场景，取出name，合成liveload的httpAddress
                                final String name = UriParamGuard.getQueryParameter(mUri, "name");
                                finalUrl = SafeCalls.format("%s/%s", iLegoDebug.getLiveloadHttpAddress(), name);
                            } else {
                                //没有的话取出path的最后一段拼到url里面
                                final List<String> pathSegments = mUri.getPathSegments();
                                // With an empty path the index is -1. SafeCalls.getAt is
                                // relied on to handle it.
                                String sub = SafeCalls.getAt(pathSegments, SafeCalls.size(pathSegments) - 1);
                                finalUrl = SafeCalls.format("%s/%s", iLegoDebug.getLiveloadHttpAddress(), sub);
                            }
                            logger.i(TAG, "检测到本页面liveload中，下载地址从 %s 切换为 %s", this.url, finalUrl);
                        }
                    }
                    //faas降级: 换成降级CDN域名
                    if (faasDowngrade && FetchBridge.isInvalidUrl(finalUrl)) {
                        final Uri currentUrl = Uri.parse(finalUrl);
                        final String name = UriParamGuard.getQueryParameter(currentUrl, "name");
                        if ("1".equals(UriParamGuard.getQueryParameter(currentUrl, "bundle_protocol")) && !TextUtils.isEmpty(name)) {
                            final String domain = LegoDependency.getHost().getConfig("lego_faasdowngrade_cdn_domain", "static-cross.pddpic.com");
                            finalUrl = SafeCalls.format("https://%s/lgdownfs/%s", domain, name);
                            logger.i(TAG, "faas downgrade: " + finalUrl);
                        }
                    }
                    // One id ties together the start, success and failure perf reports of this
                    // download.
                    String perfToken = PerfReporter.newUniqueId();
                    final JsLoader loader = new JsLoader(LegoDependency.getHost().getApplication(), finalUrl, cacheEnabled, false);
                    // For LiveLoad
                    final boolean liveload = liveloadOpt;
                    JsLoader.LoadListener listener = new JsLoader.LoadListener() {
                        @Override
                        public void onSuccess(String s, String url, int loaderType, int time) {
                            logger.i(TAG, "load resource success: " + url + ", loaderType=" + loaderType + ", time=" + time + " script.length=" + (s == null ? null : SafeCalls.length(s)));
                            try {
                                // A null parse result or a parse exception rejects the promise;
                                // both cases still record the loader's type and the elapsed time.
                                M2BundleModel bundleModel = M2BundleReader.parse(s);
                                if (bundleModel != null) {
                                    LibLoadTask.this.template = bundleModel.name;
                                    LibLoadTask.this.resourceTag = bundleModel.signature;
                                    LibLoadTask.this.loadTimeMs = System.currentTimeMillis() - t0;
                                    LibLoadTask.this.loaderType = loaderType;
                                    // The promise fulfils with the bundle's name, which also
                                    // becomes template and is what getComponentName returns.
                                    p.resolve(bundleModel.name);
                                    if (liveload) {
                                        resourceCache.put(LibLoadTask.this.url, bundleModel);
                                    }
                                    // Cached under the original src, so the next load or preload
                                    // of the same src from any instance hits the LRU.
                                    lruCache.put(LibLoadTask.this.url, bundleModel);
                                } else {
                                    LibLoadTask.this.loadTimeMs = System.currentTimeMillis() - t0;
                                    LibLoadTask.this.loaderType = loaderType;
                                    p.reject("load resource success, but read null");
                                }
                                // Perf events are reported only while a debug bridge is
                                // registered.
                                if (DebugRegistry.getInstance().hasDebugBridge()) {
                                    PerfReporter.reportSuccess(LibLoadTask.this.url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), t0), new HashMap<>(), perfToken);
                                }
                            } catch (Exception e) {
                                logger.d(TAG, "load resource success, but read fail: " + SafeCalls.getMessage(e));
                                LibLoadTask.this.loadTimeMs = System.currentTimeMillis() - t0;
                                LibLoadTask.this.loaderType = loaderType;
                                p.reject(SafeCalls.getMessage(e));
                            }
                        }

                        // Records the loader's type and elapsed time, then rejects with the
                        // exception message so the next getLoadPromise call retries.
                        @Override
                        public void onError(String s, int loaderType, int time, Exception e) {
                            logger.e(TAG, "load resource failed, url is:" + s);
                            LibLoadTask.this.loadTimeMs = System.currentTimeMillis() - t0;
                            LibLoadTask.this.loaderType = loaderType;
                            p.reject(SafeCalls.getMessage(e));
                            if (DebugRegistry.getInstance().hasDebugBridge()) {
                                PerfReporter.reportFailure(LibLoadTask.this.url, System.currentTimeMillis(), PerfReporter.elapsed(System.currentTimeMillis(), t0), perfToken, e != null ? SafeCalls.getMessage(e) : "");
                            }
                        }
                    };
                    // The JsLoader calls this with a failure reason when a checksum check fails.
                    loader.setListener(this::reportMd5Failure);
                    loader.setUrl(ssrApi);
                    if (DebugRegistry.getInstance().hasDebugBridge()) {
                        PerfReporter.reportStart(finalUrl, System.currentTimeMillis(), 0f, perfToken);
                    }
                    // Starts the download; the promise settles in the listener, not here.
                    loader.loadScriptNow(listener);
                }
            }
        }

        /**
         * Reports the checksum failure to the host with the src and page, then removes the src
         * from the LRU so the cached copy is not served again.
         */
        private void reportMd5Failure(int failReason) {
            final String log = "md5 check fail, url=" + this.url + " page=" + ssrApi;
            PLog.i(TAG, log);
            // Reason 3 selects the first error code; every other reason selects the second.
            int errCode = failReason == 3 ? 101001 : 101002;
            HashMap<String, String> defaultParam = new HashMap<>();
            SafeCalls.put(defaultParam, "lego_url", this.url);
            SafeCalls.put(defaultParam, "lego_ssr_api", ssrApi);
            LegoDependency.getHost().reportErrorWithModule(null, errCode, 100032, defaultParam, log);
            // Eviction is posted to the main thread instead of running on the caller's thread.
            LegoHandler.runOnMain(this::evictFromLru);
        }

        private void evictFromLru() {
            lruCache.remove(this.url);
        }

        /**
         * A lighter variant of loadResource with no liveload handling, no checksum listener and no
         * timing; it only warms the LRU and sets the task's template and loaderType.
         */
        private void preloadResource(SyncPromise p) {
            //template优先级高于src
            if (!TextUtils.isEmpty(this.template) || TextUtils.isEmpty(this.url)) {
                // An empty src fulfils here with whatever template holds, which may be empty.
                p.settle(true, this.template);
                return;
            }
            // 检查 LRU
            M2BundleModel lruBundle = lruCache.get(this.url);
            if (lruBundle != null) {
                loaderType = 8;
                this.template = lruBundle.name;
                this.resourceTag = lruBundle.signature;
                p.settle(true, this.template);
                LegoLog.info(TAG, "preload resource success from lru: " + this.url + ", loaderType=" + loaderType + ", time=" + 0 + " template.length=" + (this.template == null ? null : SafeCalls.length(template)));
                return;
            }
            LegoLog.info(TAG, "preload resource lru cache miss: " + url);
            String finalUrl = this.url;
            //faas降级: 换成降级CDN域名
            if (faasDowngrade && FetchBridge.isInvalidUrl(this.url)) {
                final Uri currUri = Uri.parse(finalUrl);
                final String name = UriParamGuard.getQueryParameter(currUri, "name");
                if ("1".equals(UriParamGuard.getQueryParameter(currUri, "bundle_protocol")) && !TextUtils.isEmpty(name)) {
                    final String domain = LegoDependency.getHost().getConfig("lego_faasdowngrade_cdn_domain", "static-cross.pddpic.com");
                    finalUrl = SafeCalls.format("https://%s/lgdownfs/%s", domain, name);
                    LegoLog.info(TAG, "faas downgrade: " + finalUrl);
                }
            }
            final JsLoader loader = new JsLoader(LegoDependency.getHost().getApplication(), finalUrl, cacheEnabled, false);
            JsLoader.LoadListener listener = new JsLoader.LoadListener() {
                @Override
                public void onSuccess(String s, String url, int loaderType, int time) {
                    LegoLog.info(TAG, "preload resource success: " + url + ", loaderType=" + loaderType + ", time=" + time + " script.length=" + (s == null ? null : SafeCalls.length(s)));
                    try {
                        M2BundleModel bundleModel = M2BundleReader.parse(s);
                        if (bundleModel != null) {
                            LibLoadTask.this.template = bundleModel.name;
                            LibLoadTask.this.resourceTag = bundleModel.signature;
                            LibLoadTask.this.loaderType = loaderType;
                            // Once template is set from the bundle name, a later loadResource
                            // takes its template branch and resolves immediately with loaderType
                            // -2.
                            lruCache.put(LibLoadTask.this.url, bundleModel);
                            p.settle(true, bundleModel.name);
                        } else {
                            LibLoadTask.this.loaderType = loaderType;
                            p.settle(false, "preload resource success, but read null");
                        }
                    } catch (Exception e) {
                        p.settle(false, SafeCalls.getMessage(e));
                    }
                }

                @Override
                public void onError(String s, int loaderType, int time, Exception e) {
                    LegoLog.error(TAG, "preload resource failed, url is:" + s);
                    // loaderType is left unchanged on error here; the rejected future is replaced
                    // on the next getPreloadFuture call.
                    p.settle(false, SafeCalls.getMessage(e));
                }
            };
            loader.setUrl(ssrApi);
            loader.loadScriptNow(listener);
        }
    }

    // ==================== LRU Cache ====================

    /**
     * url -> 解析后的bundle
     */
    private static final LruCache<String, M2BundleModel> lruCache =
            new LruCache<>(20);

    static {
        // The LRU is static, so all instances share it. It starts with room for 20 bundles, and
        // its configured size is read in an IO task after the class loads.
        LegoDependency.getHost().runIo(TAG, () -> initLruMaxSize());
    }

    /**
     * An empty or missing value keeps the size at 20; a non-numeric value is logged and also keeps
     * 20.
     */
    private static void initLruMaxSize() {
        String val = LegoDependency.getHost().getConfig("lego.lib_lru_max_size", "");
        PLog.i(TAG, "lego.lib_lru_max_size " + val);
        if (TextUtils.isEmpty(val)) {
            return;
        }
        try {
            int cacheSize = Integer.parseInt(val);
            // Only a value that differs from the initial 20 triggers a resize, run as a separate
            // compute task; e.g. "40" resizes to 40 and "20" does nothing.
            if (cacheSize != 20) {
                LegoDependency.getHost().runCompute(TAG, () -> resizeLruCache(cacheSize));
            }
        } catch (Exception e) {
            PLog.w(TAG, "parseInt failed", e);
        }
    }

    private static void resizeLruCache(int size) {
        lruCache.resize(size);
    }

    /**
     * liveload 模式下优先检查这里,经过LibPreloader解析后的资源放在这
     */
    private static final Map<String, M2BundleModel> resourceCache = new HashMap<>();

    /**
     * Join of the preload tasks' load promises, reused by getCombinedResult until it is rejected.
     */
    Promise cachedResult;

    /**
     * In each group, elements 0 and 3 must be Integer and elements 1 and 2 must be String or null;
     * otherwise the casts throw ClassCastException.
     */
    LibPreloader(Object[] configArray, String ssrApi, boolean cacheEnabled, boolean faasDowngrade, boolean usePreload, TaggedLogger logger) {
        this.configArray = configArray;
        this.ssrApi = ssrApi;
        this.cacheEnabled = cacheEnabled;
        this.faasDowngrade = faasDowngrade;
        this.logger = logger;
        this.loaders = new LibLoadTask[configArray.length / 4];
        for (int i = 0; i < this.loaders.length; i++) {
            int offset = i * 4;
            // Group i starts at offset 4*i, e.g. task 1 reads elements 4 to 7.
            this.loaders[i] = new LibLoadTask(UnboxGuard.intValue((Integer) configArray[offset]), (String) configArray[offset + 1], (String) configArray[offset + 2], UnboxGuard.intValue((Integer) configArray[offset + 3]), usePreload);
        }
    }

    //需要预加载的lib中有loaderType为3的则返回false
    public boolean isLoadHealthy() {
        // Tasks without the preload flag are ignored, whatever their loaderType.
        for (LibLoadTask loader : loaders) {
            if (loader.isPreload && loader.loaderType == 3) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getComponentName(int type) {
        // Linear search: with duplicate ids the first task wins, and an unknown id gives null. The
        // template stays as configured until a load or preload sets it.
        for (LibLoadTask loader : loaders) {
            if (loader.id == type) {
                return loader.template;
            }
        }
        return null;
    }

    @Override
    public String getComponentType(int type) {
        for (LibLoadTask loader : loaders) {
            if (loader.id == type) {
                return loader.resourceTag;
            }
        }
        return null;
    }

    @Override
    public Promise getComponentStyle(int type) {
        // Asking for a task's load promise starts its load unless one is pending or fulfilled, so
        // this also triggers the lazy load of non-preload tasks.
        for (LibLoadTask loader : loaders) {
            if (loader.id == type) {
                return loader.getLoadPromise();
            }
        }
        return null;
    }

    @Override
    public Map<String, Long> getTimings() {
        // Keyed by src, so tasks that share a src collapse to the last one. A value of -1 means
        // not loaded, and preloading alone never sets a time.
        Map<String, Long> timings = new ArrayMap<>();
        for (LibLoadTask loader : loaders) {
            SafeCalls.put(timings, loader.url, loader.loadTimeMs);
        }
        return timings;
    }

    @Override
    public Map<Integer, Integer> getCounts() {
        Map<Integer, Integer> counts = new ArrayMap<>();
        for (LibLoadTask loader : loaders) {
            // Maps id to loaderType; duplicate ids keep the last task's value.
            SafeCalls.put(counts, loader.id, loader.loaderType);
        }
        return counts;
    }

    public Promise getCombinedResult() {
        // A pending or fulfilled join is returned as is. After a rejection a new join is built,
        // and getLoadPromise recreates each rejected task promise.
        if (cachedResult != null && cachedResult.getState() != Promise.PromiseState.LePromiseStateRejected) {
            //未被拒绝时复用缓存的结果
            return cachedResult;
        }
        List<Promise> components = new ArrayList<>(loaders.length);
        for (LibLoadTask loader : loaders) {
            // Only preload-flagged tasks are joined; e.g. ids 1 (flag 1) and 2 (flag 0) give a
            // join over task 1 alone.
            if (loader.isPreload) {
                components.add(loader.getLoadPromise());
            }
        }
        if (SafeCalls.size(components) > 0) {
            cachedResult = Promise.all(components);
        } else {
            // With no preload tasks, the result is already fulfilled with null.
            cachedResult = Promise.resolved(null);
        }
        return cachedResult;
    }
}
