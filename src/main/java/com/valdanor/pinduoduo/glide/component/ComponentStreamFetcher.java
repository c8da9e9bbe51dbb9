/*
 * Fetches image bytes for Glide. It first tries a bundled component resource through
 * ComponentParser, and only otherwise downloads through the shared CdnClient. loadData and
 * reloadData block and return a stream read by a resumable fetcher. h and i instead start a direct
 * fetcher whose results arrive later through onComplete and onSuccess. The url field is rewritten
 * along the way: by the bx hook through g_2, by fixDecverFormat, and by the reload paths, which
 * swap the decver 4 format for webp, drop the imageMogr2 query, or set a thumbnail width. The
 * model's aw field is increased after each load and logged.
 */
package com.valdanor.pinduoduo.glide.component;

import android.text.TextUtils;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h.i;
import com.bumptech.glide.k;
import com.bumptech.glide.load.a.c;
import com.bumptech.glide.load.b.b_2;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.DataCallback;
import com.valdanor.basiccomponent.cdn.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.monitor.CdnReportFiller;
import com.valdanor.pinduoduo.glide.monitor.ImageReportUtil;
import com.valdanor.pinduoduo.glide.monitor.ReportIdManager;
import com.valdanor.pinduoduo.glide.pdic.PdicLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComponentStreamFetcher implements c, DataCallback {

    private final CdnClient cdnClient;
    private String url;
    private DataFetcher fetcher;
    /**
     * Set by the first onSuccess and never reset, so at most one stream reaches callback.b for the
     * life of this object.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private c.a_2<InputStream> callback;
    /**
     * Set by e(). It is checked only after the component lookup, so a bundled resource is still
     * delivered after cancellation.
     */
    private boolean cancelled;
    /**
     * Once a reload has built its URL, this flag makes loadData and h skip the bx rewrite so that
     * URL is used as is.
     */
    private boolean reloaded;
    /**
     * startTime and loadModel are kept for onComplete, which runs after h has returned.
     */
    private long startTime;
    private b_2 loadModel;

    public ComponentStreamFetcher(CdnClient cdnClient, String url) {
        this.cdnClient = cdnClient;
        this.url = url;
    }

    @Override
    public Object a(k priority, b_2 model) throws Exception {
        return loadData(priority, model);
    }

    public InputStream loadData(k priority, b_2 model) throws Exception {
        // Runs on every load, before any work is done, not only when something has failed.
        reportLoadError(model);
        String uri = d();
        // The bx rewrite applies only when no reload has happened; after reloadData the URL chosen
        // there is kept.
        if(model != null && model.bx != null && !reloaded){
            uri = g_2.b().Y(uri, model.bx, model);
        }
        // fixDecverFormat works on the field, so the rewritten URL must be stored first.
        url = uri;
        fixDecverFormat();
        long start = com.bumptech.glide.h.e.c();
        byte[] data  = ComponentParser.getInstance().loadComponentBytes(model, start);
        // A component hit returns before any network fetcher is created; aw grows by the ax value
        // that loadComponentBytes stored.
        if (data != null && data.length > 0) {
            if(model != null) {
                model.aw += model.ax;
                com.bumptech.glide.monitor.e.a(model, ", loadData:", model.aw);
            }
            return com.bumptech.glide.h.b_2.a(new ByteArrayInputStream(data), data.length);
        }

        // Checked before the network fetcher exists, so a cancelled load returns null instead of
        // starting a request.
        if (cancelled) {
            return null;
        }
        CdnRequestOptions options = new CdnRequestOptions();
        if (model != null) {
            options.loadId = model.e;
            options.tag = model;
            // When model.m is set, retries are capped at 1; otherwise the default of
            // CdnRequestOptions stands.
            if(model.m) {
                options.retryCount = 1;
            }
            if(model.d != null && model.d.size() > 0) {
                options.addHeaders(model.d);
            }
        }
        options.asyncTimeout = GlideOptimizeParams.getInstance().getAsyncTimeoutValue();
        options.parallelRequestCount = GlideOptimizeParams.getInstance().getParallelRequestCount();
        // Kept in the field so that c() can release it and e() can cancel it.
        fetcher = cdnClient.createResumableFetcher(url, options);
        byte[] result;
        try {
            result = fetcher.fetchBytes();
        }finally {
            CdnReportFiller.fillImageLoadInfo(fetcher.getStats(), model);
            if (model != null) {
                model.aw += com.bumptech.glide.h.e.d(start);
                com.bumptech.glide.monitor.e.a(model, ", loadData:", model.aw);
            }
        }
        return com.bumptech.glide.h.b_2.a(new ByteArrayInputStream(result), result.length);
    }

    /**
     * 异常报告
     */
    private void reportLoadError(b_2 model){
        // Carries the origin URL, bizInfo and loadId when a model exists, plus the value of
        // i.b(20) under "stack". It is reported with code -18 under getReportIdC.
        HashMap<String,String> requestMapExtra = new HashMap<>();
        if (model != null) {
            NullSafeOps.safeMapPut(requestMapExtra, "originUrl", model.z);
            NullSafeOps.safeMapPut(requestMapExtra, "bizInfo", model.bN());
            NullSafeOps.safeMapPut(requestMapExtra, "loadId", String.valueOf(model.e));
        }
        NullSafeOps.safeMapPut(requestMapExtra, "stack", i.b(20));
        ImageReportUtil.reportPmmSimple(ReportIdManager.getReportIdC(), -18, requestMapExtra);
    }

    @Override
    public Object b(k priority, b_2 model, String realUrl) throws Exception {
        return reloadData(priority, model, realUrl);
    }

    @Override
    public void c() {
        // Reading the field once means the null check and the release act on the same object, even
        // if the field is replaced in between.
        DataFetcher f = fetcher;
        if (f != null) {
            f.release();
        }

    }

    @Override
    public String d() {
        return url;
    }

    @Override
    public void e() {
        // The flag is set before the cancel call, so a load that has not yet created its fetcher
        // sees it and stops.
        cancelled = true;
        DataFetcher f = fetcher;
        if (f != null) {
            f.cancel();
        }
    }

    @Override
    public void onComplete(byte[] data, Exception error) {
        // Here fetcher is the direct one created in h. Stats and aw are recorded before the result
        // is delivered.
        CdnReportFiller.fillImageLoadInfo(fetcher.getStats(), loadModel);
        if(loadModel != null){
            loadModel.aw += com.bumptech.glide.h.e.d(startTime);
            com.bumptech.glide.monitor.e.a(loadModel, ", loadData:", loadModel.aw);
        }

        // A null or zero-length body is delivered as a failure, with the given error, which may
        // itself be null.
        if (data == null || data.length == 0) {
            callback.a(null, error);
            return;
        }
        InputStream inputStream = com.bumptech.glide.h.b_2.a(new ByteArrayInputStream(data), data.length);
        callback.a(inputStream, null);
    }

    @Override
    public void onSuccess(byte[] result) {
        // compareAndSet lets only the first success through, even if onSuccess is called again.
        if (started.compareAndSet(false, true)) {
            InputStream inputStream = com.bumptech.glide.h.b_2.a(new ByteArrayInputStream(result), result.length);
            callback.b(inputStream);
        }
    }

    @Override
    public void h(k priority, b_2 model, c.a_2 loadCallback) {
        if(model != null && model.bx != null && !reloaded){
            url = g_2.b().Y(url, model.bx, model);
        }
        fixDecverFormat();
        // Releases a fetcher left from an earlier attempt, for example when i calls this after a
        // failed load.
        c();
        startTime = com.bumptech.glide.h.e.c();
        callback = loadCallback;
        loadModel = model;

        byte[] data  = ComponentParser.getInstance().loadComponentBytes(model, startTime);
        // Both the component hit and the cancel branch return, so no network fetcher is created
        // afterwards.
        if(data != null && data.length > 0){
            if(model != null) {
                model.aw += model.ax;
                com.bumptech.glide.monitor.e.a(model, ", loadData:", model.aw);
            }
            loadCallback.a(com.bumptech.glide.h.b_2.a(new ByteArrayInputStream(data), data.length), null);
            return;
        }

        if(cancelled){
            loadCallback.a(null, null);
            return;
        }
        CdnRequestOptions options = new CdnRequestOptions();
        if (model != null) {
            Exception e = model.bm;
            // After an earlier decode failure, both format segments are removed. This covers
            // either state, since fixDecverFormat may already have turned decver 4 into webp.
            if(e!= null && e.toString().contains("bitmapFactoryDecodeFailed")){
                // 清除掉webp和decver=4
                url = url.replace("/format/webp", "").replace("/format/pdic/decver/4", "");
            }
            options.loadId = model.e;
            options.tag = model;
            if(model.m) {
                options.retryCount = 1;
            }

            if(model.d != null && NullSafeOps.safeMapSize(model.d) > 0) {
                options.addHeaders(model.d);
            }

        }
        options.asyncTimeout = GlideOptimizeParams.getInstance().getAsyncTimeoutValue();
        options.parallelRequestCount = GlideOptimizeParams.getInstance().getParallelRequestCount();
        // Results reach onComplete and onSuccess through this object, registered as the data
        // callback on the new fetcher.
        fetcher = cdnClient.createDirectFetcher(url, options);
        fetcher.setDataCallback(this);
    }

    @Override
    public void i(k priority, b_2 model, String realUrl, c.a_2 loadCallback) {
        c();
        if (TextUtils.isEmpty(realUrl)) {
            Logger.w("Image.StreamFetcher", "reloadData oldUrl empty, url:%s", model != null ? model.A : "empty");
            loadCallback.a(null, null);
            return;
        }
        long loadId = -1;
        if (model != null) {
            loadId = model.e;
        }
        String newReloadUrl;
        if (model != null && model.bp > 0) {    // 设置了宽度时再处理一次
            if (!realUrl.contains("thumbnail")) {
                // For example, bp 300 turns ".../a.jpg" into ".../a.jpg/thumbnail/300x9999%3E".
                newReloadUrl = realUrl + "/" + "thumbnail" + "/" + model.bp + "x9999%3E";
            } else {
                int startIndex = realUrl.indexOf("thumbnail");
                // With "thumbnail/640x9999" in the URL, the range up to the first later "x" is
                // "thumbnail/640", which becomes "thumbnail/300" while the rest is kept.
                int endIndex = realUrl.indexOf("x", startIndex);
                String target = SafeOperations.safeSubstringRange(realUrl, startIndex, endIndex);
                String replace = "thumbnail/" + model.bp;
                newReloadUrl = realUrl.replace(target, replace);
            }
        } else {
            newReloadUrl = toWebpUrl(realUrl);
            // The imageMogr2 query is dropped only when there was no decver 4 segment to swap, so
            // one reload changes one thing.
            if (NullSafeOps.safeStringEquals(realUrl, newReloadUrl)) {
                newReloadUrl = stripImageMogrQuery(newReloadUrl);
            }
        }
        Logger.i("Image.StreamFetcher", "reloadData for pdic error, loadId:" + loadId
                + ", oldUrl:" + realUrl + ", newRequestUrl:" + newReloadUrl);
        url = newReloadUrl;
        // Set before h so that h skips the bx rewrite and keeps this URL.
        reloaded = true;

        h(priority, model, loadCallback);
    }

    private void fixDecverFormat() {
        String urlTmp = url;
        // PdicLoader.init runs on every matching call, before readiness is checked. If it is not
        // ready, ".../format/pdic/decver/4" becomes ".../format/webp".
        if (urlTmp.contains("/format/pdic/decver/4")) {
            PdicLoader.init();
            if (!PdicLoader.isReady()) {
                url = toWebpUrl((url));
            }
        }
    }

    /**
     * Blocking counterpart of i, without the thumbnail branch. It reports the load, releases the
     * old fetcher, and returns null for an empty oldUrl.
     */
    public InputStream reloadData(k priority, b_2 model, String oldUrl) throws Exception {
        reportLoadError(model);
        c();
        if (TextUtils.isEmpty(oldUrl)) {
            Logger.w("Image.StreamFetcher", "reloadData oldUrl empty, url:%s", model != null ? model.A : "empty");
            return null;
        }
        long loadId = -1;
        if (model != null) {
            loadId = model.e;
        }

        // "x/format/pdic/decver/4?imageMogr2/q" first becomes "x/format/webp?imageMogr2/q". If
        // that result is reloaded again, it becomes "x/format/webp".
        String newReloadUrl = toWebpUrl(oldUrl);
        if (oldUrl.equals(newReloadUrl)) {
            newReloadUrl = stripImageMogrQuery(newReloadUrl);
        }
        Logger.i("Image.StreamFetcher", "reloadData for pdic error, loadId:" + loadId
                + ", oldUrl:" + oldUrl + ", newRequestUrl:" + newReloadUrl);
        url = newReloadUrl;
        reloaded = true;
        // Because reloaded is now set, loadData skips the bx rewrite and uses the URL built above.
        return loadData(priority, model);
    }

    private String toWebpUrl(String url) {
        if(url.contains("/format/pdic/decver/4")) {
            // String.replace changes every occurrence, not just the first.
            url = url.replace("/format/pdic/decver/4", "/format/webp");
        }
        return url;
    }

    private String stripImageMogrQuery(String url) {
        if(url.contains("?imageMogr2")){
            // Cuts from the first "?imageMogr2" to the end, so any later query parameters are
            // dropped too.
            url = SafeOperations.safeSubstringRange(url, 0, url.indexOf("?imageMogr2"));
        }
        return url;
    }
}
