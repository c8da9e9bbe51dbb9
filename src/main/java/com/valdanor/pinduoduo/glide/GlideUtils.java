/*
 * Static image-loading helpers built on Glide, plus a fluent Builder that turns a model (usually a
 * URL string) into a Glide request. Builder setters only record options. A terminal call (into,
 * preload, fetch, downloadOnly, getRealLoadUrl) prepares the model once in prepareModel: it
 * creates the request's StringCallback record and normalizes the scheme. When
 * ForkOptions.isEngineBuildsUrl is true, the URL stays unchanged and the CDN settings ride on the
 * record as a LoadKey; otherwise buildUrl appends imageMogr2 segments and convertModelUrl may
 * switch the format to pdic. The prepared URL is registered with LoadMonitorManager, and each
 * result passes through LoadRequestListener for reporting before reaching the caller's Listener.
 * Static state caches screen metrics and WebP/AVIF decode support, and three small maps let
 * isInMemoryCache find preloaded images by host plus path.
 */
package com.valdanor.pinduoduo.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melvetor.android.common.build.AppBuildConfig;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.cache.MemoryCacheInfo;
import com.bumptech.glide.fork.FitXYTransformation;
import com.bumptech.glide.fork.ForkOptions;
import com.bumptech.glide.fork.ForkUtil;
import com.bumptech.glide.fork.SuperResolutionTransformation;
import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.CacheLookup;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.disk.impl.CacheConfig;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.monitor.ImageMonitor;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;
import com.valdanor.basiccomponent.cdn.util.UrlUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.Base64Util;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.category.CacheConfigFactory;
import com.valdanor.pinduoduo.glide.category.DefaultCategory;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.glide.config.model.CdnParams;
import com.valdanor.pinduoduo.glide.config.model.GlideOptimizeParams;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkInfo;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkManager;
import com.valdanor.pinduoduo.glide.localwatermark.WatermarkTransformation;
import com.valdanor.pinduoduo.glide.monitor.ImageLoadRecord;
import com.valdanor.pinduoduo.glide.monitor.LoadMonitorManager;
import com.valdanor.pinduoduo.glide.pdic.PdicLoader;
import com.valdanor.pinduoduo.glide.target.BitmapRequestTarget;
import com.valdanor.pinduoduo.glide.target.DownloadCallback;
import com.valdanor.pinduoduo.glide.transform.CustomTransformation;
import com.valdanor.pinduoduo.glide.util.ImageQualityUtil;
import com.valdanor.pinduoduo.glide.util.SampleSizeRounder;
import com.valdanor.pinduoduo.glide.util.TitanConfig;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory.MmkvStoreBuilder;
import com.valdanor.pinduoduo.kv.KvStoreFactory.ProcessMode;
import com.valdanor.pinduoduo.module.BizModule;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;
import com.valdanor.station.R;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class GlideUtils {
    private static final String TAG = "Image.GlideUtils";
    /**
     * Shared by getWidthAndQuality, ImageScreenSize and getResourceFromSourceCache to choose
     * between wide (at least 1080) and narrow tables.
     */
    private static int screenWidth;
    /**
     * Only ever changes from false to true, so once support is seen, isWebpSupport answers without
     * touching the KvStore again.
     */
    private static boolean webpSupported;
    /**
     * Tri-state cache for isAVIFSupport: null until the first check decides, then fixed for the
     * rest of the process.
     */
    private static Boolean avifSupported;
    /**
     * Gives each Builder a distinct, increasing loadId in initBuilder, starting at 0, so
     * monitoring records of concurrent requests can be told apart.
     */
    private static final AtomicLong loadIdGenerator = new AtomicLong(0);
    /**
     * Stays 0 when the density lookup throws, so getScreenDensityDpi retries on the next call.
     */
    private static int screenDensityDpi;
    /**
     * 是否已触发pdic so的加载
     */
    private static boolean pdicLoaded;

    /**
     * Any '?' counts, even a trailing one as in 'p.jpg?', so such a URL is treated as already
     * carrying a query and left to the experiment-only path.
     */
    static boolean containsQuery(String url) {
        return url.contains("?");
    }

    /**
     * Wide or narrow choices made elsewhere depend on this value; a screen width of 0 counts as
     * narrow everywhere it is compared with 1080.
     */
    private static int getScreenWidth() {
        // 0 means not yet fetched. If BusinessProxy.getScreenWidth returns 0, the lookup is
        // repeated on every call.
        if (screenWidth == 0) {
            screenWidth = BusinessProxy.getScreenWidth();
        }
        return screenWidth;
    }

    /**
     * Reads densityDpi from the application context's display metrics. An exception is swallowed
     * and 0 is returned, so the next call tries again.
     */
    private static int getScreenDensityDpi() {
        if (screenDensityDpi == 0) {
            try {
                screenDensityDpi = NewBaseApplication.getContext().getResources().getDisplayMetrics().densityDpi;
                Logger.i(TAG, "getScreenDensityDpi:" + screenDensityDpi);
            } catch (Exception ignore) {
            }
        }
        return screenDensityDpi;
    }

    /**
     * 获取根据实验修改后的质量
     *
     * @param originQuality 原始质量因子
     * @param pageSn        用于匹配实验的page_sn
     * @return 修改后的质量因子
     */
    static int getQualityByExperiment(int originQuality, String pageSn) {
        // Any exception from the experiment lookup falls back to the unchanged input, so callers
        // always get a usable quality.
        try {
            return ImageConfigManager.getInstance().getQualityForPage(originQuality, pageSn);
        } catch (Exception e) {
            Logger.e(TAG, "QualityExperiment occur e: " + e);
        }

        return originQuality;
    }

    /**
     * Handles URLs that already carry a query when the client adds no CDN params: only the number
     * after '/quality/' is swapped for the page's experimental quality. Example:
     * '.../quality/70/thumbnail/500x' on a page whose experiment maps 70 to 60 becomes
     * '.../quality/60/thumbnail/500x'. An empty pageSn, no quality segment, a non-numeric or
     * non-positive value, an unchanged quality or any exception returns the URL as given.
     */
    private static String getExpQualityUrl(String imageOriginUrl, Builder<?> builder) {
        try {
            if (TextUtils.isEmpty(builder.pageSn)) {
                return imageOriginUrl;
            }

            if (imageOriginUrl.contains("/quality/")) {
                String replaceStr = "/quality/";
                int originQuality;
                // startIndex is just past '/quality/'; the value ends at the next '/' or, when
                // there is none, runs to the end of the string.
                int startIndex = imageOriginUrl.indexOf(replaceStr) + replaceStr.length();
                int endIndex = imageOriginUrl.indexOf('/', startIndex);
                if (endIndex == -1) {
                    originQuality = NumberUtils2.parseIntOrDefault(imageOriginUrl.substring(startIndex), 0);
                } else {
                    originQuality = NumberUtils2.parseIntOrDefault(imageOriginUrl.substring(startIndex, endIndex), 0);
                }
                // parseIntOrDefault yields 0 for text that is not a number, so malformed values
                // are skipped here as well.
                if (originQuality > 0) {
                    int expQuality = ImageConfigManager.getInstance().getQualityForPage(originQuality, builder.pageSn);
                    if (originQuality == expQuality) {
                        return imageOriginUrl;
                    }

                    // Both qualities go on the request's monitoring record, when one exists, so
                    // reports can show what the experiment changed.
                    if (builder.loadCallbackBean != null) {
                        builder.loadCallbackBean.originQuality = originQuality;
                        builder.loadCallbackBean.experimentQuality = expQuality;
                    }

                    // String.replace swaps every occurrence of '/quality/<original>', not just the
                    // first.
                    return imageOriginUrl.replace(replaceStr + originQuality, replaceStr + expQuality);
                }
            }
            return imageOriginUrl;
        } catch (Exception e) {
            Logger.e(TAG, "getExpQualityUrl occur e: " + e);
        }
        return imageOriginUrl;
    }

    /**
     * 获取page_sn相关参数，异常时返回空Map
     *
     * @param context context
     * @return page_sn的MAP
     */
    private static Map<String, String> getPageSnMap(Context context) {
        // A null context or an exception gives a new empty map, so initBuilder can test the result
        // with EmptyCheckUtils without an extra null check.
        try {
            if (context != null) {
                return BusinessProxy.getHeaders(context);
            }
        } catch (Exception e) {
            Logger.e(TAG, "getPageSn occur e: " + e);
        }
        return new HashMap<>();
    }

    /**
     * 根据传入的原始url与参数构造新的CDN链接
     *
     * @param imageOriginUrl 原始图片url地址
     * @return 拼接了CDN参数的url
     */
    private static String buildUrl(String imageOriginUrl, Builder<?> builder) {
        // Decides in order. A URL with a query and no client CDN params only gets the quality
        // experiment. A .gif or .webp URL is returned unchanged. A host not trusted by
        // checkTencentyunOsUrl is returned unchanged. Only the remaining URLs get imageMogr2
        // segments appended. Besides returning the URL, it mutates the builder: quality, width,
        // cdnFlag, diskCacheStrategy, watermark and transformations may change, and the monitoring
        // record is filled in.
        boolean hasQueryPart = containsQuery(imageOriginUrl);
        if (!builder.clientCdnParams && hasQueryPart) {
            return getExpQualityUrl(imageOriginUrl, builder);
        }
        // The check is a substring test, so '.gif' or '.webp' anywhere in the path or query
        // matches.
        if (isGifOrWebp(imageOriginUrl)) {
            // No CDN transcoding is requested for these formats, so the downloaded source itself
            // is cached.
            builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            return imageOriginUrl;
        }

        boolean tencentyun = checkTencentyunOsUrl(imageOriginUrl);
        if (!tencentyun) {
            return imageOriginUrl;
        }
        StringBuilder builderObj = new StringBuilder(imageOriginUrl);
        int originQuality = builder.quality;

        // With an ImageScreenSize, width and quality come from the experiment table for that size
        // and page, and cdnFlag selects the width-first thumbnail form below. Without one, only
        // the builder's own quality passes through the page experiment.
        if (builder.imageCdnParams != null) {
            Pair<Integer, Integer> pair = getExpQuality(builder.imageCdnParams, builder.pageSn);
            builder.width = UnboxGuard.intValue(pair.second);
            // The quality reported as original is the size's base quality, not whatever the
            // builder held before.
            originQuality = builder.imageCdnParams.getQuality();
            builder.quality = UnboxGuard.intValue(pair.first);
            // CDN参数使用场景
            builder.cdnFlag = true;
        } else {
            builder.quality = getQualityByExperiment(builder.quality, builder.pageSn);
        }
        if (builder.loadCallbackBean != null) {
            builder.loadCallbackBean.originQuality = originQuality;
            builder.loadCallbackBean.experimentQuality = builder.quality;
            builder.loadCallbackBean.cdnWidth = builder.width;
        }

        // The short-circuit order keeps addWatermark, which prepends a WatermarkTransformation,
        // from running unless local watermarks are enabled and a watermark is set.
        boolean useWatermark = ForkOptions.getInstance().isLocalWatermarkEnabled() && !TextUtils.isEmpty(builder.watermark)
                && Builder.addWatermark(builder);
        // True when a watermark is set but cannot be drawn locally; it is then sent to the CDN as
        // a pipe-separated operation after the imageMogr2 part.
        boolean noSupportLocalWatermark = !TextUtils.isEmpty(builder.watermark) && !useWatermark;
        // paramsChanged is set by every CDN setter (quality, width, scale, crop, blur, watermark
        // and so on). Without it no imageMogr2 segment is written, though a CDN watermark is still
        // appended below.
        if (builder.paramsChanged) {
            // A URL that already has a query reaches this point only with clientCdnParams; its
            // segments are then appended to the existing query instead of starting a new one.
            if (!hasQueryPart) {
                // The quality-restore parameters from ForkOptions form their own pipe-separated
                // operation placed before imageMogr2.
                if (builder.keepQualityRestore) {
                    builderObj.append("?").append(ForkOptions.getInstance().getQualityRestoreParams()).append("|").append("imageMogr2");
                } else {
                    builderObj.append("?").append("imageMogr2");
                }
            }

            // When the watermark goes to the CDN, webp is not requested here; it is added after
            // the watermark step instead.
            if (!noSupportLocalWatermark) {
                if (isWebpSupport() && builder.isWebp && canUseWebp(imageOriginUrl)) {
                    builderObj.append("/format/webp");
                }
            }
            builderObj.append("/quality/").append(builder.quality);
            //处理裁剪，缩放，宽度，高度
            if (builder.cdnFlag) {
                // Exactly one resize segment is written. With cdnFlag, width beats scale and uses
                // the bounded form: width 480 gives '/thumbnail/480x9999%3E', where %3E is the
                // URL-encoded '>'. Without cdnFlag, scale beats width: scale 50 gives
                // '/thumbnail/!50p', and width 480 gives '/thumbnail/480x'. A crop is written only
                // when both crop sides are set and no scale or width applies.
                if (builder.width != -1) {
                    builderObj.append("/thumbnail/").append(builder.width).append("x").append("9999%3E");
                } else if (builder.scale != -1) {
                    builderObj.append("/thumbnail/").append("!").append(builder.scale).append("p");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    builderObj.append("/crop/").append(builder.cropWidth).append("x").append(builder.cropHeight);
                }
            } else {
                if (builder.scale != -1) {
                    builderObj.append("/thumbnail/").append("!").append(builder.scale).append("p");
                } else if (builder.width != -1) {
                    builderObj.append("/thumbnail/").append(builder.width).append("x");
                } else if (builder.cropWidth != -1 && builder.cropHeight != -1) {
                    builderObj.append("/crop/").append(builder.cropWidth).append("x").append(builder.cropHeight);
                }
            }

            //处理GaussBlur
            if (builder.gaussRadius != -1) {
                // A radius of -1 means no blur. gaussSigma defaults to 5, so gaussRadius(10) alone
                // gives '/blur/10x5'.
                builderObj.append("/blur/").append(builder.gaussRadius).append("x").append(builder.gaussSigma);
            }
        }
        // CDN watermark path: the watermark's thumbnail percent is tied to the image width, then
        // the watermark operation is appended.
        if (noSupportLocalWatermark) {
            // watermarkSize is the divisor of the percent below, so it is raised to at least 400
            // first.
            if (builder.watermarkSize < 400) {
                Logger.i(TAG, "modify watermark percent, loadId:" + builder.loadId + ", origin wmSize:" + builder.watermarkSize
                        + ", width:" + builder.width);
                builder.watermarkSize = 400;
            }
            // Example: width 480 with watermarkSize 400 gives percent 480*100/400 = 120, in
            // integer arithmetic. A width of -1 or 0 leaves the watermark text as it was set.
            if (builder.width > 0) {
                builder.watermark = modifyTencentYunWaterMark(builder.watermark, builder.width * 100 / builder.watermarkSize, builder.width);
            }

            builderObj.append("|").append(builder.watermark);
            // Webp is requested as a trailing operation so that it applies after the watermark has
            // been drawn.
            if (isWebpSupport() && canUseWebp(imageOriginUrl)) {
                builderObj.append("|").append("imageMogr2");
                builderObj.append("/format/webp");
            }
            // Marks the record so monitoring can tell a CDN watermark from a local one.
            if (builder.loadCallbackBean != null) {
                builder.loadCallbackBean.cdnWatermark = true;
            }
        }
        return builderObj.toString();
    }

    /**
     * Plain substring test, matching anywhere in the URL rather than only as the extension.
     */
    static boolean isGifOrWebp(String imageOriginUrl) {
        return imageOriginUrl.contains(".gif") || imageOriginUrl.contains(".webp");
    }

    /**
     * Checks whether the URL's host plus path, without scheme, query or fragment, is available as
     * a bundled resource. A URL with host h and path /img/x.png is looked up as 'h/img/x.png'. An
     * unparsable URL, or one without a host or path, gives false.
     */
    private static boolean isFromComponentPackage(String url) {
        URI uri = null;
        try {
            uri = URI.create(url);
        } catch (Exception e) {
            Logger.e(TAG, "isFromComponentPackage URI.create occur e:" + e + ", url:" + url);
        }
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return BusinessProxy.isResourceAvailable(host + path);
    }

    /**
     * 判断图片URL地址是否位于可信腾讯域名云上
     */
    public static boolean checkTencentyunOsUrl(String url) {
        // Null, empty and non-'http'-prefixed URLs are rejected first; the prefix test also admits
        // 'https'. The host is then checked against ImageConfigManager's trusted list.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return false;
        }
        String host = UrlUtil.getHost(url);
        return ImageConfigManager.getInstance().isTrustedImageHost(host);
    }

    /**
     * 取消网络映像下载对特定目标。
     *
     * @param view The view to cancel deferred requests from.
     */
    public static void clear(View view) {
        Glide.clear(view);
    }

    /**
     * 清除磁盘缓存，主线程调用时切换到IO线程执行。
     */
    public static void clearDiskCache(Context context, final CacheConfig cacheConfig, final boolean clearAll) {
        // On the main thread the clear runs as an IO task, and on any other thread it runs inline,
        // so a background caller blocks until it finishes. Exceptions thrown while scheduling or
        // running inline are logged and swallowed; ones thrown inside the queued task are not
        // caught here.
        try {

            Runnable runnable = new NoLogRunnable() {
                @Override
                public void run() {
                    long start = com.bumptech.glide.util.LogTime.getLogTime();
                    CacheLookup.clearDiskCache(Glide.get(context), cacheConfig, clearAll);
                    Logger.w(TAG, "clearDiskCache, cost:" + com.bumptech.glide.util.LogTime.getElapsedMillis(start));
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideUtils#clearDiskCache", runnable);
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            Logger.w(TAG, "clearDiskCache, e:" + e);
        }
    }

    /**
     * 清理图片加载器的内存缓存
     */
    public static void clearMemory(Context context) {
        // Skipped when Glide is not set up, so calling it does not start Glide just to clear an
        // empty cache.
        if (Glide.isSetup()) {
            Logger.w(TAG, "clearMemory");
            Glide.get(context).clearMemory();
        }
    }

    /**
     * 灰度清理接口，控制页面离开时是否清理内存
     */
    public static void clearMemoryGray(Context context) {
        // Returns without clearing when isPageCloseClearMemory() is true, and clears memory
        // otherwise.
        if (ImageFlowControl.getInstance().isPageCloseClearMemory()) {
            return;
        }
        clearMemory(context);
    }

    /**
     * 判断是否可以追加webp格式参数
     */
    static boolean canUseWebp(String originImageUrl) {
        // Only a URL ending in '.png' while Titan is enabled refuses webp. The test is endsWith,
        // so 'a.png?x' does not count as png.
        return !TitanConfig.isTitanEnabled() || !originImageUrl.endsWith(".png");
    }

    /**
     * The webp and watermark URL helpers leave such URLs unchanged, since they already carry
     * processing or are animated formats.
     */
    private static boolean isProcessedUrl(String sourceUrl) {
        return containsQuery(sourceUrl) || isGifOrWebp(sourceUrl);
    }

    /**
     * Appends a crop at fixed quality 60. The URL is returned unchanged when it is empty, a size
     * is not positive, it is gif or webp, or its host is untrusted. A URL already containing
     * 'imageMogr2' gets the segments appended unless it already has '/crop/'. Otherwise a new
     * query starts: 'p.jpg' with 300x200 becomes 'p.jpg?imageMogr2/quality/60/crop/300x200'.
     */
    public static String getCropUrlForMicroMessenger(String originUrl, int cropWidth, int cropHeight) {

        if (TextUtils.isEmpty(originUrl)) {
            return originUrl;
        }

        if (cropWidth <= 0 || cropHeight <= 0) {
            Logger.w(TAG, "getCropUrlForMicroMessenger cropWidth:" + cropWidth + ", cropHeight:" + cropHeight + " invalid, url:" + originUrl);
            return originUrl;
        }

        if (isGifOrWebp(originUrl)) {
            return originUrl;
        }

        boolean tencentyun = checkTencentyunOsUrl(originUrl);
        if (!tencentyun) {
            return originUrl;
        }
        StringBuilder builderObj = new StringBuilder(originUrl);
        if (originUrl.contains("imageMogr2")) {
            if (!originUrl.contains("/crop/")) {
                builderObj.append("/quality/")
                        .append(60)
                        .append("/crop/")
                        .append(cropWidth).append("x").append(cropHeight);
            }
        } else {
            builderObj.append("?").append("imageMogr2")
                    .append("/quality/")
                    .append(60)
                    .append("/crop/")
                    .append(cropWidth).append("x").append(cropHeight);
        }
        return builderObj.toString();
    }

    /**
     * Returns (quality, width) for the size from the page's experiment. On an exception it falls
     * back to the size's own values. buildUrl reads first as quality and second as width.
     */
    public static Pair<Integer, Integer> getExpQuality(ImageScreenSize imageScreenSize, String pageSn) {
        try {
            return ImageConfigManager.getInstance().getScreenQualityAndWidth(imageScreenSize, pageSn);
        } catch (Exception e) {
            Logger.e(TAG, "QualityExperiment occur e: " + e);
        }

        return new Pair<>(imageScreenSize.getQuality(), imageScreenSize.getWidth());
    }

    /**
     * 获取强制裁剪为指定尺寸图片的支持URL地址
     *
     * @param originUrl   图片原始地址
     * @param forceWidth  指定裁剪宽度
     * @param forceHeight 指定裁剪高度
     * @return 指定为该参数后支持地址
     */
    public static String getForceSizeUrl(String originUrl, int forceWidth, int forceHeight) {

        // Same guards as getCropUrlForMicroMessenger. A URL that already has imageMogr2 and
        // '/thumbnail/' is returned unchanged; one with imageMogr2 but no thumbnail gets quality
        // and thumbnail appended without webp. Example with webp support: 'p.jpg' at 300x300
        // becomes 'p.jpg?imageMogr2/format/webp/quality/60/thumbnail/300x300!'.
        if (TextUtils.isEmpty(originUrl)) {
            return originUrl;
        }

        if (forceWidth <= 0 || forceHeight <= 0) {
            Logger.w(TAG, "getForceSizeUrl forceWidth:" + forceWidth + ", forceHeight:" + forceHeight + " invalid, url:" + originUrl);
            return originUrl;
        }

        if (isGifOrWebp(originUrl)) {
            return originUrl;
        }

        boolean tencentyun = checkTencentyunOsUrl(originUrl);
        if (!tencentyun) {
            return originUrl;
        }
        StringBuilder builderObj = new StringBuilder(originUrl);
        if (originUrl.contains("imageMogr2")) {
            if (!originUrl.contains("/thumbnail/")) {
                builderObj.append("/quality/")
                        .append(60)
                        .append("/thumbnail/")
                        .append(forceWidth).append("x").append(forceHeight)
                        .append("!");
            }
        } else {
            builderObj.append("?").append("imageMogr2");
            // Webp is requested only when the device supports it, as in buildUrl.
            if (isWebpSupport()) {
                builderObj.append("/format/webp");
            }
            builderObj.append("/quality/")
                    .append(60)
                    .append("/thumbnail/")
                    .append(forceWidth).append("x").append(forceHeight)
                    .append("!");
        }
        return builderObj.toString();
    }

    /**
     * 获取指定图片地址的内存缓存信息
     *
     * @param context  上下文
     * @param imageUrl url地址
     * @return 内存缓存信息列表
     */
    public static List<MemoryCacheInfo> getMemoryCacheInfoList(Context context, String imageUrl) {
        // Must be called on the main thread. Watermark and blur URLs are excluded. The lookup key
        // is host plus path, with the scheme and query dropped.
        Util.assertMainThread();
        if ((context == null) || TextUtils.isEmpty(imageUrl)) {
            Logger.w(TAG, "getMemoryCacheInfoList context or imageUrl illegality, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        if (imageUrl.contains("watermark") || imageUrl.contains("/blur/")) {
            Logger.w(TAG, "getMemoryCacheInfoList not satisfied for watermark or blur, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        String urlHostPath = imageUrl;
        try {
            Uri uri = Uri.parse(imageUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "getMemoryCacheInfoList e:" + e + ", imageUrl:" + imageUrl);
        }
        if (TextUtils.isEmpty(urlHostPath)) {
            Logger.w(TAG, "getMemoryCacheInfoList urlHostPath illegality, imageUrl:" + imageUrl);
            return new ArrayList<>();
        }

        return CacheLookup.getMemoryCacheInfoList(Glide.get(context), urlHostPath);
    }

    /**
     * sizeType参数已不再使用
     *
     * @param context  上下文
     * @param imageUrl url地址
     * @param sizeType 未使用
     * @return 内存缓存信息列表
     */
    @Deprecated
    public static List<MemoryCacheInfo> getMemoryCacheInfoList(Context context, String imageUrl, int sizeType) {
        return getMemoryCacheInfoList(context, imageUrl);
    }

    /**
     * 获取本地源数据缓存存储路径
     *
     * @param context  上下文
     * @param imageUrl 图片url地址
     * @return 本地存储路径
     */
    public static String getResourceFromSourceCache(Context context, String imageUrl) {
        // Finds the disk source-cache file for a URL, or null. A URL without a query is looked up
        // as is. For one with a query, the query is replaced by the CDN parameter sets the app
        // usually requests, tried in order until one is cached: first webp at quality 50 and width
        // 375 on wide screens or 240 otherwise. Then comes each configured CdnParams entry, or,
        // when none are configured, quality 70 at width 500.
        if ((context == null) || (imageUrl == null)) {
            Logger.w(TAG, "getResourceFromSourceCache context or url null, url:" + imageUrl);
            return null;
        }

        // Only beta builds assert that this runs off the main thread; release builds run it on any
        // thread.
        if (AppBuildConfig.isBeta) {
            Util.assertBackgroundThread();
        }

        String diskCachePath;
        String convertUrl;
        int queryIndex = imageUrl.indexOf("?");
        if (queryIndex != -1) {
            String prefix = SafeOperations.safeSubstringRange(imageUrl, 0, queryIndex);
            String part = "?imageMogr2/format/webp/quality/50/thumbnail/";
            // Example on a screen 1080 wide: 'p.jpg?x' is looked up as
            // 'p.jpg?imageMogr2/format/webp/quality/50/thumbnail/375x9999%3E'.
            String midUrl = prefix + part + (getScreenWidth() >= 1080 ? 375 : 240) + "x";
            convertUrl = midUrl + "9999%3E";
            diskCachePath = CacheLookup.getSourceCacheFilePath(context, convertUrl);
            if (diskCachePath == null) {
                List<CdnParams> cdnParamsList = GlideOptimizeParams.getInstance().getCdnParamsList();
                if (!EmptyCheckUtils.isEmpty(cdnParamsList)) {
                    Iterator it = NullSafeOps.safeListIterator(cdnParamsList);
                    while (it.hasNext()) {
                        CdnParams cdnParams = (CdnParams) it.next();
                        // Entries that are null, have a quality outside 1..100 or a non-positive
                        // thumbnail are skipped; the first entry with a cached file ends the
                        // search.
                        if (cdnParams == null || cdnParams.getQuality() <= 0 || cdnParams.getQuality() > 100 || cdnParams.getThumbnail() <= 0) {
                            continue;
                        }
                        String thumbnailPrefix = prefix + "?imageMogr2/format/webp" + "/quality/" + cdnParams.getQuality() + "/thumbnail/" + cdnParams.getThumbnail() + "x";
                        convertUrl = thumbnailPrefix + "9999%3E";
                        diskCachePath = CacheLookup.getSourceCacheFilePath(context, convertUrl);
                        if (diskCachePath != null) {
                            break;
                        }
                    }
                } else {
                    String url = prefix + "?imageMogr2/format/webp" + "/quality/70/thumbnail/500x";
                    convertUrl = url + "9999%3E";
                    diskCachePath = CacheLookup.getSourceCacheFilePath(context, convertUrl);
                }
            }
        } else {
            diskCachePath = CacheLookup.getSourceCacheFilePath(context, imageUrl);
            if (diskCachePath != null) {
                Logger.i(TAG, "getResourceFromSourceCache diskCachePath:" + diskCachePath + ", url:" + imageUrl);
            }
            return diskCachePath;
        }
        if (diskCachePath != null) {
            Logger.i(TAG, "getResourceFromSourceCache diskCachePath:" + diskCachePath + ", url:" + imageUrl + ", convertUrl:" + convertUrl);
        }
        return diskCachePath;
    }

    /**
     * Builds a CDN URL with an optional watermark for a URL that has no query and is not gif or
     * webp; unlike getWebpSupportUrl, no trusted-host check is made. Quality is clamped by
     * ImageQualityUtil and imageSize rounded down by SampleSizeRounder. Without a watermark, webp
     * is requested up front; with one, webp follows the watermark as a separate operation.
     */
    @Deprecated
    public static String getTencentYunWaterMarkUrl(String url, int imageSize, int quality, int thumbnailPercent, String percentWaterMarkUrl) {
        String result = url;
        if (!TextUtils.isEmpty(url) && !isProcessedUrl(url)) {
            boolean addWatermark = !TextUtils.isEmpty(percentWaterMarkUrl);
            StringBuilder stringBuilder = new StringBuilder(url);
            stringBuilder.append("?").append("imageMogr2");
            if (!addWatermark && isWebpSupport() && canUseWebp(url)) {
                stringBuilder.append("/format/webp");
            }
            stringBuilder.append("/quality/").append(ImageQualityUtil.clampQuality(quality, true));
            if (imageSize > 0) {
                stringBuilder.append("/thumbnail/").append(SampleSizeRounder.roundDown(imageSize)).append("x");
            }

            if (addWatermark) {
                stringBuilder.append("|").append(percentWaterMarkUrl);
                if (isWebpSupport() && canUseWebp(url)) {
                    stringBuilder.append("|").append("imageMogr2");
                    stringBuilder.append("/format/webp");
                }
            }
            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * 返回对应当前工程支持的Webp地址
     *
     * @param originalUrl 图片原始地址
     * @return 对应Webp地址
     */
    public static String getWebpSupportUrl(String originalUrl, int quality) {
        // Uses FULL_SCREEN's width, which is 800 on wide screens and 720 on narrow ones. Quality
        // is clamped here and again in the four-argument form.
        return getWebpSupportUrl(originalUrl, ".webp", ImageScreenSize.FULL_SCREEN.getWidth(), ImageQualityUtil.clampQuality(quality, true));
    }

    /**
     * 带图片解码宽度与质量因子获取支持Webp的地址
     */
    public static String getWebpSupportUrl(String originalUrl, int decodeWidth, int quality) {
        // A decodeWidth of -1 omits the thumbnail segment entirely.
        return getWebpSupportUrl(originalUrl, ".webp", decodeWidth, ImageQualityUtil.clampQuality(quality, true));
    }

    /**
     * suffix参数未使用
     */
    @Deprecated
    public static String getWebpSupportUrl(String originalUrl, String suffix, int decodeWidth, int quality) {
        // Only URLs with no query, not gif or webp, on a trusted host are rewritten: 'imageMogr2',
        // webp when supported and allowed, the clamped quality, and an optional bounded thumbnail.
        // Example with webp support and a quality that clamps to 70: 'p.jpg' at width 720 becomes
        // 'p.jpg?imageMogr2/format/webp/quality/70/thumbnail/720x9999%3E'.
        String result = originalUrl;
        if (!TextUtils.isEmpty(originalUrl) && !isProcessedUrl(originalUrl) && checkTencentyunOsUrl(originalUrl)) {
            StringBuilder stringBuilder = new StringBuilder(originalUrl);
            if (!originalUrl.endsWith("?")) {
                stringBuilder.append("?");
            }

            stringBuilder.append("imageMogr2");

            if (isWebpSupport() && canUseWebp(originalUrl)) {
                stringBuilder.append("/format/webp");
            }
            quality = ImageQualityUtil.clampQuality(quality, true);
            stringBuilder.append("/quality/").append(quality);
            if (decodeWidth != -1) {
                stringBuilder.append("/thumbnail/").append(decodeWidth).append("x");
                // 9999%3E is appended only when a thumbnail segment was written.
                stringBuilder.append("9999%3E");
            }
            result = stringBuilder.toString();
        }
        return result;
    }

    /**
     * Maps a requested display width to a CDN width and quality in one of three bands, using the
     * wide tables when the screen is at least 1080 pixels. It returns {width, quality}.
     */
    public static int[] getWidthAndQuality(int width) {
        int finalWidth;
        int finalQuality;

        int screenWidth1 = getScreenWidth();
        int small;
        int medium;
        int large;
        int smallQuality;
        int mediumQuality;
        int largeQuality;

        if (screenWidth1 >= 1080) {
            small = GlideOptimizeParams.getInstance().getSizeSmallWide();
            medium = GlideOptimizeParams.getInstance().getSizeMediumWide();
            large = GlideOptimizeParams.getInstance().getSizeLargeWide();

            smallQuality = GlideOptimizeParams.getInstance().getSmallSizeQualityWide();
            mediumQuality = GlideOptimizeParams.getInstance().getMediumSizeQualityWide();
            largeQuality = GlideOptimizeParams.getInstance().getLargeSizeQualityWide();
        } else {
            small = GlideOptimizeParams.getInstance().getSizeSmall();
            medium = GlideOptimizeParams.getInstance().getSizeMedium();
            large = GlideOptimizeParams.getInstance().getSizeLarge();

            smallQuality = GlideOptimizeParams.getInstance().getSmallSizeQuality();
            mediumQuality = GlideOptimizeParams.getInstance().getMediumSizeQuality();
            largeQuality = GlideOptimizeParams.getInstance().getLargeSizeQuality();
        }

        // The band limits move with split1 and split2 from GlideOptimizeParams: small up to 1/3 +
        // split1/6 of the screen, medium up to 1/2 + split2/2, and large beyond that.
        float percent = ((float) width) / screenWidth1;
        //默认小图
        finalWidth = small;
        finalQuality = smallQuality;

        // Example with both splits 0 on a 1080 screen: width 400 gives 0.37, past 1/3 but within
        // 1/2, so medium. A negative width, such as -1 for unset, falls in the small band. A
        // screen width of 0 gives infinity or NaN; NaN fails every <= test, so both cases land in
        // the large band.
        if (!(percent <= 0.33333334f + 0.16666666f * GlideOptimizeParams.getInstance().getSplit1())) {
            if (percent <= 0.5f + 0.5f * GlideOptimizeParams.getInstance().getSplit2()) {
                //中图
                finalWidth = medium;
                finalQuality = mediumQuality;
            } else {
                //大图
                finalWidth = large;
                finalQuality = largeQuality;
            }
        }

        // 240宽度固定使用60质量，80及以上的质量降为70
        if (finalWidth == 240) {
            finalQuality = 60;
        } else if (finalQuality >= 80) {
            finalQuality = 70;
        }

        return new int[]{finalWidth, finalQuality};
    }

    /**
     * Tests AVIF decoding once and caches the answer in memory and in the KvStore as 1 for yes, -1
     * for no, or 0 for untested. SDK levels up to R are rejected without testing and without
     * writing the store. The test decodes only the bounds of the embedded data and accepts the
     * platform when BitmapFactory reports 36x36. Any other outcome, including a failed Base64
     * decode, stores -1, so the test is not repeated in a later process.
     */
    public static boolean isAVIFSupport() {
        Boolean cached = avifSupported;
        if (cached != null) {
            return UnboxGuard.booleanValue(cached);
        }

        //Android 11及以前的系统不支持Avif
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            avifSupported = false;
            return false;
        }

        KvStore kvStore = new MmkvStoreBuilder(BizModule.Image, "module_pdd_glide")
                .processMode(ProcessMode.appendProcessName)
                .build();
        int avifTag = kvStore.getInt("key_is_avif_support", 0);

        if (avifTag != 0) {
            //已经检测过了
            avifSupported = avifTag == 1;
            return UnboxGuard.booleanValue(avifSupported);
        }

        try {
            String base64Avif = "data:image/avif;base64,AAAAHGZ0eXBhdmlmAAAAAGF2aWZtaWYxbWlhZgAAAc1tZXRhAAAAAAAAACFoZGxyAAAAAAAAAABwaWN0AAAAAAAAAAAAAAAAAAAAAA5waXRtAAAAAAABAAAARmlsb2MAAAAAREAAAwACAAAAAAHxAAEAAAAAAAABPgABAAAAAAMvAAEAAAAAAAAA7gADAAAAAAQdAAEAAAAAAAAAvgAAAE1paW5mAAAAAAADAAAAFWluZmUCAAAAAAEAAGF2MDEAAAAAFWluZmUCAAAAAAIAAGF2MDEAAAAAFWluZmUCAAABAAMAAEV4aWYAAAAA12lwcnAAAACxaXBjbwAAABNjb2xybmNseAACAAIABoAAAAAMYXYxQ4EAHAAAAAAUaXNwZQAAAAAAAAAkAAAAJAAAAA5waXhpAAAAAAEIAAAAOGF1eEMAAAAAdXJuOm1wZWc6bXBlZ0I6Y2ljcDpzeXN0ZW1zOmF1eGlsaWFyeTphbHBoYQAAAAAMYXYxQ4EADAAAAAAUaXNwZQAAAAAAAAAkAAAAJAAAABBwaXhpAAAAAAMICAgAAAAeaXBtYQAAAAAAAAACAAEEgYYHiAACBIIDhIUAAAAoaXJlZgAAAAAAAAAOYXV4bAACAAEAAQAAAA5jZHNjAAMAAQABAAAC8m1kYXQSAAoGGBVjjYVAMrECFwAggUDdMCF198+69+cfjzgd+Qkn/wzKZo62AIIuF8IHM7XUWxIFBLU7hsBv3NMxokfOu5QoCXs1wojqwd0ip7e7lzdY0WWBuIMcBDaecpd+eZ5zPM6WO919G1Zy2ChMWWTkIuOnZWqBmxrfaqah849HwA/5kHkw3uCYWSLIx4K5lAgERNr2Zko2D/8HqFww4OabZShfiXOsNSyHxHlOzCzvlSxVTfbJoCiUkLVjT5BDNqEhP5BCmwOm8P2W13RBYJFDai0CsVBHu1shsm6v1jwBfN+wKIrL068mfw6Z1efrWRN08iX6huaTtWfZ+VDsdJzgBR02g/8rLeAHNiJ9W1VOMOyxibWjuc/Hysg2XY2j4W+WVZSQQ+azCGXAE26PDSTNYtlRW3jN75sdUcItX7QSAAoJGBVjjYIEBA0IMt4BFwAIIIIFAN1JGD6Hafc7xv5yJwxr4Y7Fvb6+WMAIWYgvhMk3mkV86b03bD/9jS1U8vBcCvT9nqNFb8flTJUjKiWBdcxIUEctnMQBzbboDjngQEH4ALXi/RSSkVMXFO92DIWW2D6ijUbkzNjmQzWf9j3YtFuXhf//+kdGABGzBb8Ox8E0/ghBT3utoCNHVpzOnu1fLxLplOG6WpitRZSajivQkWxUNm2q85IRIEqdVIgAcIg1E9sUQlb4loKuEIhJGjvaRfM6rvXud9XsbmF84nlqYrPoSQL/BT7ae+UgAAAABkV4aWYAAElJKgAIAAAABgASAQMAAQAAAAEAAAAaAQUAAQAAAFYAAAAbAQUAAQAAAF4AAAAoAQMAAQAAAAIAAAATAgMAAQAAAAEAAABphwQAAQAAAGYAAAAAAAAASAAAAAEAAABIAAAAAQAAAAYAAJAHAAQAAAAwMjEwAZEHAAQAAAABAgMAAKAHAAQAAAAwMTAwAaADAAEAAAD//wAAAqAEAAEAAAAkAAAAA6AEAAEAAAAkAAAAAAAAAA==";
            //字符串解码
            String prefix = "data:image/avif;base64,";
            // The data-URI prefix is stripped so that only the Base64 payload is decoded.
            base64Avif = base64Avif.substring(prefix.length());

            byte[] binary = Base64Util.decode(base64Avif);
            if (binary != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels; on
                // a decode error BitmapFactory sets them to -1, which fails the size test.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(binary, 0, binary.length, options);
                //解码后获得图片高度
                int outHeight = options.outHeight;
                int outWidth = options.outWidth;
                if (outHeight == 36 && outWidth == 36) {
                    kvStore.putInt("key_is_avif_support", 1);
                    avifSupported = true;
                    //测试通过
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "isAVIFSupport throw:%s", e);
        }

        kvStore.putInt("key_is_avif_support", -1);
        avifSupported = false;
        return false;
    }

    /**
     * 检查本地是否存在图片缓存
     *
     * @param context  上下文
     * @param imageUrl 图片url地址
     * @return true 在本地存在缓存
     */
    public static boolean isExistsLocalImageCache(Context context, String imageUrl) {
        // True when the disk source cache holds the URL or, failing that, when its host plus path
        // is a bundled resource. A null context or URL gives false.
        if ((context == null) || (imageUrl == null)) {
            Logger.w(TAG, "isExistsLocalImageCache don't match compulsive condition, url:" + imageUrl);
            return false;
        }
        if (CacheLookup.getSourceCacheFilePath(context, imageUrl) != null) {
            return true;
        }

        return isFromComponentPackage(imageUrl);
    }

    /**
     * 带CacheConfig的检查本地是否存在图片缓存
     *
     * @param context     上下文
     * @param imageUrl    图片url地址
     * @param cacheConfig 缓存配置
     * @return true 在本地存在缓存
     */
    public static boolean isExistsLocalImageCache(Context context, String imageUrl, CacheConfig cacheConfig) {
        // Same as the two-argument form, but searches the disk cache selected by the given
        // CacheConfig.
        if ((context == null) || (imageUrl == null)) {
            Logger.w(TAG, "isExistsLocalImageCache with CacheConfig don't match compulsive condition, url:" + imageUrl);
            return false;
        }
        if (CacheLookup.getSourceCacheFilePath(context, imageUrl, cacheConfig) != null) {
            return true;
        }

        return isFromComponentPackage(imageUrl);
    }

    /**
     * 是否存在指定图片的内存缓存
     *
     * @param context  上下文
     * @param imageUrl 图片url地址
     * @return 是否存在内存缓存
     */
    public static MemoryCacheInfo isInMemoryCache(Context context, String imageUrl) {
        // Main-thread only. Empty, watermark and blur URLs report not cached. Lookups then go in
        // order: a byte-array preload registered under the URL's host plus path, then a URL
        // preload registered the same way, then the host plus path itself.
        Util.assertMainThread();

        if (TextUtils.isEmpty(imageUrl)) {
            Logger.w(TAG, "isInMemoryCache not satisfied for empty, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }

        if (imageUrl.contains("watermark") || imageUrl.contains("/blur/")) {
            Logger.w(TAG, "isInMemoryCache not satisfied for watermark or blur, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }

        String urlHostPath = imageUrl;
        try {
            Uri uri = Uri.parse(imageUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "isInMemoryCache occur e:" + e + ", url:" + imageUrl);
        }

        if (context == null || TextUtils.isEmpty(urlHostPath)) {
            Logger.w(TAG, "isInMemoryCache context or urlHostPath illegality, imageUrl:" + imageUrl);
            return new MemoryCacheInfo(false);
        }

        String modifiedImageUrl = (String) NullSafeOps.safeMapGet(memoryCacheUrlMap, urlHostPath);
        if (!TextUtils.isEmpty(modifiedImageUrl)) {
            // For a byte-array preload, the stored value is the SHA-256 hex of the bytes, the same
            // string that preload used as its signature.
            MemoryCacheInfo result = CacheLookup.getMemoryCacheInfo(Glide.get(context), modifiedImageUrl, true, false);
            if (result.isInMemoryCache()) {
                // The four-entry bytesCache may have evicted the bytes while the map entry
                // remains; the result is then returned without a model.
                byte[] bytes = bytesCache.get(urlHostPath);
                if (bytes != null && bytes.length > 0) {
                    result.setModel(bytes);
                }
            }
            return result;
        }

        String specifiedUrl = (String) NullSafeOps.safeHashMapGet(preloadUrlMap, urlHostPath);
        if (!TextUtils.isEmpty(specifiedUrl)) {
            return CacheLookup.getMemoryCacheInfo(Glide.get(context), specifiedUrl, false, false);
        }

        return CacheLookup.getMemoryCacheInfo(Glide.get(context), urlHostPath, false, false);
    }

    /**
     * Once support is seen, it is cached in the static flag and the KvStore. Until then, each call
     * reads the store and, while the stored retry count is 0 to 3, decodes the bounds of the
     * embedded sample and accepts support when both sides come back as 16. Each attempt bumps the
     * count whether it passed or not, so at most four attempts are made across processes.
     */
    public static boolean isWebpSupport() {
        if (webpSupported) {
            return true;
        }
        KvStore kvStore = new MmkvStoreBuilder(BizModule.Image, "module_pdd_glide")
                .processMode(ProcessMode.appendProcessName)
                .build();
        webpSupported = kvStore.getBoolean("key_is_webp_support", false);
        Logger.i(TAG, "isWebpSupport:" + webpSupported);
        if (!webpSupported) {
            int webpRetry = kvStore.getInt("key_webp_retry_count", 0);
            // After four counted attempts, the store's false is returned without decoding again.
            if (webpRetry > 3) {
                return webpSupported;
            }
            try {
                //16*16的webp测试图
                String base64Webp = "data:image/webp;base64,UklGRlAAAABXRUJQVlA4WAoAAAAQAAAADwAADwAAQUxQSBIAAAABBxAR/Q8ABOH/3EFE/1MDAABWUDggGAAAADABAJ0BKhAAEAACACYlpAADcAD+/PQAAA==";
                //字符串解码
                String prefix = "data:image/webp;base64,";
                base64Webp = base64Webp.substring(prefix.length());

                byte[] binary = Base64Util.decode(base64Webp);
                if (binary != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(binary, 0, binary.length, options);
                    //解码后获得图片高度
                    int outHeight = options.outHeight;
                    int outWidth = options.outWidth;
                    if (outHeight == 16 && outWidth == 16) {
                        webpSupported = true;
                        kvStore.putBoolean("key_is_webp_support", true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            kvStore.putInt("key_webp_retry_count", webpRetry + 1);
        }
        return webpSupported;
    }

    /**
     * 解析base64格式的图片字符串并加载到ImageView
     */
    public static void loadBase64StringImageResource(Context context, ImageView imageView, String imageUrl) {
        // Everything after the first 'base64,' is the payload, so any MIME prefix such as
        // 'data:image/png;base64,' is ignored. The SHA-256 hex of the decoded bytes is the
        // signature, so identical payloads share a cache key and different payloads get different
        // keys.
        if ((context == null) || TextUtils.isEmpty(imageUrl)) {
            Logger.i(TAG,"don't match compulsive condition");
            return;
        }

        int prefixIndex = imageUrl.indexOf("base64,");
        if (prefixIndex != -1) {
            int startIndex = prefixIndex + NullSafeOps.safeStringLength("base64,");
            String base64String = SafeOperations.safeSubstring(imageUrl, startIndex);
            byte[] data = Base64Util.decode(base64String);
            if (data == null || data.length == 0) {
                Logger.w(TAG, "loadBase64StringImageResource Base64.decode failed, base64String:" + imageUrl);
                return;
            }

            String signature = Util.sha256BytesToHex(data);

            GlideUtils.with(context).load(data).signature(signature).into(imageView);
        } else {
            Logger.w(TAG, "loadBase64StringImageResource isn't match, base64String:" + imageUrl);
        }
    }

    /**
     * A realImageWidth of 0 means the '_client' width branch is never taken; only the percent
     * thumbnail is used.
     */
    public static String modifyTencentYunWaterMark(String oldWaterMarkUrl, int percent) {
        return modifyTencentYunWaterMark(oldWaterMarkUrl, percent, 0);
    }

    /**
     * 根据百分比，动态修改腾讯云水印 dx  dy base64wm 参数
     *
     * @param oldWaterMarkUrl 原水印url
     * @param percent         修改百分比
     * @param realImageWidth  图片宽度
     * @return 水印url
     */
    public static String modifyTencentYunWaterMark(String oldWaterMarkUrl, int percent, int realImageWidth) {
        // Takes the text after the first 'image' and the one character after it, up to the next
        // '/', Base64-decodes it to the watermark image URL, appends a thumbnail operation and
        // puts the URL-safe re-encoding back in place. Any 'dx/<n>' and 'dy/<n>' values are then
        // scaled by percent/100 in integer arithmetic: dx 20 at percent 120 becomes 24. An empty
        // input, percent <= 0 or a payload of fewer than two bytes returns an empty string. An
        // exception returns the text with whatever replacements were already made.
        try {
            if (!TextUtils.isEmpty(oldWaterMarkUrl) && percent > 0) {
                String base64Part = oldWaterMarkUrl.substring(oldWaterMarkUrl.indexOf("image") + 6);
                int sub = base64Part.indexOf("/");
                if (sub != -1) {
                    base64Part = base64Part.substring(0, sub);
                }
                byte[] base64PartBytes = Base64Util.decode(base64Part);
                if (base64PartBytes != null && base64PartBytes.length > 1) {
                    String realUrl = new String(base64PartBytes);
                    // _client水印按图片宽度缩放，否则按百分比缩放
                    if (oldWaterMarkUrl.contains("_client") && realImageWidth > 0) {
                        realUrl = realUrl + "?imageMogr2" + "/thumbnail/" + realImageWidth + "x";
                    } else {
                        realUrl = realUrl + "?imageMogr2" + "/thumbnail/!" + percent + "p";
                    }
                    oldWaterMarkUrl = oldWaterMarkUrl.replace(base64Part, ForkUtil.encodeBase64UrlSafe(realUrl.getBytes(Charset.defaultCharset())));
                    // Each offset is read up to the next '/' or the end of the string, scaled, and
                    // written back by text replacement.
                    if (oldWaterMarkUrl.indexOf("dx/") != -1) {
                        int dxHead = oldWaterMarkUrl.indexOf("dx/");
                        int dyHead = oldWaterMarkUrl.indexOf("dy/");
                        String dxStr = oldWaterMarkUrl.substring(dxHead + 3);
                        if (dxStr.indexOf("/") != -1) {
                            dxStr = dxStr.substring(0, dxStr.indexOf("/"));
                        }
                        int dxValue = NumberUtils2.parseInt(dxStr);
                        dxValue = dxValue * percent / 100;
                        String dyStr = oldWaterMarkUrl.substring(dyHead + 3);
                        if (dyStr.indexOf("/") != -1) {
                            dyStr = dyStr.substring(0, dyStr.indexOf("/"));
                        }
                        int dyValue = NumberUtils2.parseInt(dyStr);
                        dyValue = dyValue * percent / 100;
                        oldWaterMarkUrl = oldWaterMarkUrl.replace("dx/" + dxStr, "dx/" + dxValue);
                        oldWaterMarkUrl = oldWaterMarkUrl.replace("dy/" + dyStr, "dy/" + dyValue);
                    }
                    return oldWaterMarkUrl;
                }
            }
            return "";
        } catch (Exception e) {
            Logger.e(TAG, "modifyTencentYunWaterMark occur e:%s, percent:%d, watermark:%s", e.toString(), percent, oldWaterMarkUrl);
            return oldWaterMarkUrl;
        }
    }

    /**
     * 解析base64格式的图片字符串并预加载
     */
    public static void preloadBase64StringImageResource(Context context, String imageUrl, int width, int height) {
        // Same payload parsing and SHA-256 signature as loadBase64StringImageResource, but the
        // bytes are decoded into Glide's caches without a view. Non-positive sizes leave decoding
        // unsized, because the request builders override only when both sides are positive.
        if ((context == null) || TextUtils.isEmpty(imageUrl)) {
            Logger.i(TAG, "don't match compulsive condition");
            return;
        }

        int prefixIndex = imageUrl.indexOf("base64,");
        if (prefixIndex != -1) {
            int startIndex = prefixIndex + NullSafeOps.safeStringLength("base64,");
            String base64String = SafeOperations.safeSubstring(imageUrl, startIndex);
            byte[] data = Base64Util.decode(base64String);
            if (data == null || data.length == 0) {
                Logger.w(TAG, "preloadBase64StringImageResource Base64.decode failed, base64String:" + imageUrl);
                return;
            }

            String signature = Util.sha256BytesToHex(data);

            GlideUtils.with(context).load(data).decodeDesiredSize(width, height).signature(signature).preload();
        } else {
            Logger.w(TAG, "preloadBase64StringImageResource isn't match, base64String:" + imageUrl);
        }
    }

    /**
     * 预加载图片到内存缓存中，以便在异步的时候可以直接从内存缓存中拿到图片
     *
     * @param context  上下文
     * @param cdnUrl   cdn地址
     * @param imageUrl 图片url地址
     * @param width    解码尺寸
     */
    public static void preloadImageIntoMemoryCache(Context context, String cdnUrl, String imageUrl, int width) {
        // Registers cdnUrl's host plus path against imageUrl in preloadUrlMap so that
        // isInMemoryCache can later find an image loaded under a different URL. It then decodes
        // imageUrl into memory at width x width with no disk caching. Once the map holds 20
        // entries it is cleared completely before the new entry is added.
        if ((context == null) || TextUtils.isEmpty(cdnUrl) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        if (preloadUrlMap.size() >= 20) {
            preloadUrlMap.clear();
        }

        String urlHostPath = cdnUrl;
        try {
            Uri uri = Uri.parse(cdnUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "preloadImageIntoMemoryCache occur e:" + e + ", cdnUrl:" + cdnUrl);
        }

        NullSafeOps.safeHashMapPut(preloadUrlMap, urlHostPath, imageUrl);

        // A width of 0 or less becomes half the screen width, for example 540 on a 1080 screen,
        // and is used for both sides.
        if (width <= 0) {
            // 默认使用屏幕宽一半的尺寸
            width = getScreenWidth() / 2;
        }

        GlideUtils.with(context).load(imageUrl).override(width, width).diskCacheStrategy(DiskCacheStrategy.NONE).preload();
    }

    /**
     * Holds 4 entries and is keyed by host plus path, just like memoryCacheUrlMap.
     */
    private final static com.bumptech.glide.util.LruCache<String, byte[]> bytesCache = new com.bumptech.glide.util.LruCache<String, byte[]>(4);

    /**
     * Maps the host plus path of a byte-array preload's cdnUrl to the SHA-256 hex signature of its
     * bytes. isInMemoryCache checks it first, and it is cleared completely once it grows past 20
     * entries.
     */
    private static final Map<String, String> memoryCacheUrlMap = new ConcurrentHashMap<>();

    /**
     * Installed by initBuilder so listener is never null. Returning false lets Glide show results
     * and errors on the target as usual.
     */
    private static final Listener defaultListener = new Listener() {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
            return false;
        }
    };

    /**
     * 预加载图片到内存缓存中，以便在异步的时候可以直接从内存缓存中拿到图片
     *
     * @param context   上下文
     * @param cdnUrl    cdn地址
     * @param imageData 图片数据
     * @param width     解码尺寸
     */
    public static void preloadImageIntoMemoryCache(Context context, String cdnUrl, byte[] imageData, int width) {
        // Same as the five-argument form with no listener, which leaves the Builder's default
        // no-op listener in place.
        preloadImageIntoMemoryCache(context, cdnUrl, imageData, width, null);
    }

    /**
     * 预加载图片到内存缓存中，以便在异步的时候可以直接从内存缓存中拿到图片
     *
     * @param context   上下文
     * @param cdnUrl    cdn地址
     * @param imageData 图片数据
     * @param width     解码尺寸
     */
    public static void preloadImageIntoMemoryCache(Context context, String cdnUrl, byte[] imageData, int width, Listener listener) {
        // Registers cdnUrl's host plus path in memoryCacheUrlMap, pointing to the signature, and
        // in bytesCache, pointing to the bytes. It then decodes the bytes at width x width into
        // memory. isInMemoryCache later resolves cdnUrl to this entry and can hand back the bytes
        // as the model.
        if ((context == null) || TextUtils.isEmpty(cdnUrl) || imageData == null || imageData.length == 0) {
            Logger.w(TAG, "preloadImageIntoMemoryCache return, cdnUrl:" + cdnUrl);
            return;
        }

        String urlHostPath = cdnUrl;
        try {
            Uri uri = Uri.parse(cdnUrl);
            urlHostPath = uri.getHost() + uri.getPath();
        } catch (Exception e) {
            Logger.e(TAG, "preloadImageIntoMemoryCache occur e:" + e + ", cdnUrl:" + cdnUrl);
        }

        if (width <= 0) {
            // 默认使用屏幕宽一半的尺寸
            width = getScreenWidth() / 2;
        }

        String signatureKey = Util.sha256BytesToHex(imageData);

        // The test is '> 20', so up to 21 entries are kept before a full clear, one more than
        // preloadUrlMap allows.
        if (NullSafeOps.safeMapSize(memoryCacheUrlMap) > 20) {    // 控制缓存大小
            memoryCacheUrlMap.clear();
        }

        NullSafeOps.safeMapPut(memoryCacheUrlMap, urlHostPath, signatureKey);
        bytesCache.put(urlHostPath, imageData);

        // A null listener is ignored by Builder.listener, so the default no-op listener stays in
        // place.
        GlideUtils.with(context).load(imageData)
            .signature(signatureKey)
            .listener(listener)
            .override(width, width)
            .childThreadPreload()
            .preload();
    }

    /**
     * Hooks for tryToLoadImageFromMemoryCache. onFallback receives the shared Builder so the
     * caller can configure a normal load; onTransformed receives a mutable ARGB_8888 copy of the
     * loaded bitmap and the URL it was loaded under.
     */
    public interface ImageCallback {
        void onFallback(Builder<String> builder, String url);

        void onTransformed(ImageView imageView, Bitmap bitmap, String bitmapKey);
    }

    /**
     * Forwards the trim level to Glide only when Glide is already set up, so an early call does
     * not start it.
     */
    public static void trimMemory(Context context, int level) {
        if (Glide.isSetup()) {
            Logger.w(TAG, "trimMemory, level:" + level);
            Glide.get(context).trimMemory(level);
        }
    }

    /**
     * 尝试使用内存缓存中的图片加载，缓存不满足条件时通过callback兜底加载
     */
    public static void tryToLoadImageFromMemoryCache(final Context context, final ImageView imageView, final String imageUrl, String bitmapKey, final ImageCallback callback) {
        // Main-thread only. The cached entry is reused when no callback is given, or when the
        // image is in memory and bitmapKey is non-empty and differs from the cached transformation
        // id. In that case the request is rebuilt from the cached URL, size and transformation id,
        // and a copy of the bitmap goes to onTransformed. In every other case onFallback
        // configures the builder. The final into() starts the load in both cases.
        Util.assertMainThread();
        if (context == null || TextUtils.isEmpty(imageUrl)) {
            Logger.i(TAG, "don't match compulsive condition");
            return;
        }

        // minimal means fall back. It stays true when the image is not in memory or bitmapKey is
        // empty; otherwise it equals the result of comparing the key with the cached
        // transformation id.
        boolean minimal = true;
        final MemoryCacheInfo memoryCacheInfo = isInMemoryCache(context, imageUrl);
        if (memoryCacheInfo.isInMemoryCache() && !TextUtils.isEmpty(bitmapKey)) {
            minimal = NullSafeOps.safeStringEquals(bitmapKey, memoryCacheInfo.getTransformationId());
        }

        // One builder serves both paths, so onFallback's configuration is still in effect when the
        // final into() runs.
        final Builder<String> builder = GlideUtils.with(context);
        if (minimal && callback != null) {
            Logger.i(TAG, "minimum guarantee to load image");
            callback.onFallback(builder, imageUrl);
        } else {
            Logger.i(TAG, "use memory cache to load image");

            builder.override(memoryCacheInfo.getWidth(), memoryCacheInfo.getHeight()).load(memoryCacheInfo.getRealLoadUrl())
                    .listener(new Listener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            if (callback != null) {
                                callback.onFallback(builder, imageUrl);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                            // The copy gives the callback a mutable bitmap of its own, separate
                            // from the one Glide's cache holds.
                            if (resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable && callback != null) {
                                Bitmap bitmap = ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) resource).getBitmap();
                                if (bitmap != null) {
                                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    callback.onTransformed(imageView, bitmap, memoryCacheInfo.getRealLoadUrl());
                                } else {
                                    Logger.e(TAG, "occur unknow error, toTransformBitmap null");
                                    callback.onFallback(builder, imageUrl);
                                    builder.diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                                }
                            }
                            // Returning true consumes the result, so the request does not show it
                            // in the view, and the callback is responsible for displaying it.
                            // Without a callback or a bitmap, the request shows the result itself.
                            return resource instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable && callback != null;
                        }
                    }).transform(new CustomTransformation(memoryCacheInfo.getTransformationId()));
        }

        builder.diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
    }

    /**
     * Rewrites URLs on pre-connect hosts to the pdic format when monitoring is enabled and
     * ImageMonitor has not flagged the decoder. A bare .jpg or .jpeg gets a new query, so 'p.jpg'
     * becomes 'p.jpg?imageMogr2/format/pdic/decver/4/quality/60' when the page experiment keeps
     * 60. An imageMogr2 URL has '/format/webp' swapped instead. Other URLs are returned unchanged.
     * The first rewrite queues PdicLoader.init on an IO thread.
     */
    public static String tryToModifyUrlToPdic(String originUrl, String pageSn) {
        String resultUrl = originUrl;
        if (BusinessProxy.isMonitorEnabled() && ImageConfigManager.getInstance().isPreConnectHost(UrlUtil.getHost(originUrl))) {
            boolean needModifyUrl = false;
            if (ImageMonitor.getInstance().isDecoderBroken()) {
                return resultUrl;
            }
            if (originUrl.endsWith(".jpg") || originUrl.endsWith(".jpeg")) {
                resultUrl = originUrl + "?imageMogr2/format/pdic/decver/4/quality/" + getQualityByExperiment(60, pageSn);
                needModifyUrl = true;
            } else if (originUrl.contains("/format/webp") && originUrl.contains("imageMogr2")) {
                // webp格式替换为pdic
                resultUrl = originUrl.replace("/format/webp", "/format/pdic/decver/4");
                needModifyUrl = true;
            }
            //修改了url 加载so
            if (needModifyUrl && !pdicLoaded) {
                pdicLoaded = true;
                ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideUtils#tryLoadSo", new Runnable() {
                    @Override
                    public void run() {
                        PdicLoader.init();
                    }
                });
            }
        }
        return resultUrl;
    }

    /**
     * Each call creates a new Builder with its own loadId.
     */
    public static <T> Builder<T> with(Context context) {
        return new Builder<>(context);
    }

    /**
     * A fragment without a context falls back to the application context in the Builder
     * constructor.
     */
    public static <T> Builder<T> with(Fragment fragment) {
        return new Builder<>(fragment);
    }

    public enum ImageFormat2 {
        AVIF,
        WEBP,
        ;
    }

    /**
     * 图片格式指定
     */
    public static boolean supportImageFormat(ImageFormat2 imageFormat) {
        // A null or any other value returns false.
        if (imageFormat == ImageFormat2.AVIF) {
            return isAVIFSupport();
        } else if (imageFormat == ImageFormat2.WEBP) {
            return isWebpSupport();
        }
        return false;
    }

    /**
     * Each constant pairs a CDN width with a quality. On screens narrower than 1080 pixels the
     * widths shrink: 800 to 720, 500 to 400, 375 to 240, and anything else to 144. Constructors
     * run when the enum is first used, so the screen width read then fixes the choice for the
     * process, and a width of 0 at that moment selects the narrow values.
     */
    public enum ImageScreenSize {
        FULL_SCREEN(800, 70),
        HALF_SCREEN(500, 60),
        THIRD_SCREEN(375, 50),
        QUARTER_SCREEN(144, 60);

        private int width;
        private int quality;

        ImageScreenSize(int width, int quality) {
            this.width = width;
            this.quality = quality;
            if (getScreenWidth() < 1080) {
                if (width == 800) {
                    this.width = 720;
                } else if (width == 500) {
                    this.width = 400;
                } else if (width == 375) {
                    this.width = 240;
                } else {
                    this.width = 144;
                }
            }
        }

        public int getWidth() {

            return width;
        }

        /**
         * THIRD_SCREEN on a narrow screen has width 240, so it reports quality 60 instead of its
         * base 50, and that value is stored back into the field.
         */
        public int getQuality() {
            // 240宽度固定使用60质量
            if (getWidth() == 240) {
                quality = 60;
            }
            return quality;
        }
    }

    /**
     * Selects which GlideOptimizeParams quality quality(ImageQualityLevel) reads.
     */
    public enum ImageQualityLevel {
        HALF, DEFAULT, FAST, GOODS_DETAIL
    }

    /**
     * glide加载图片后的监听
     */
    public interface Listener {
        /**
         * Returning true consumes the event, so Glide does not put the error drawable or resource
         * on the target itself.
         */
        boolean onException(Exception e, Object model, Target target, boolean isFirstResource);

        /**
         * The argument order differs from Glide's RequestListener, which passes isFromMemoryCache
         * before isFirstResource; LoadRequestListener swaps them when forwarding.
         */
        boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache);
    }

    /**
     * Receives each outcome with an ImageLoadRecord built from the request's StringCallback; its
     * return value is not consulted, so it cannot consume events.
     */
    public interface LoadMonitorListener {

        void onLoadFailed(ImageLoadRecord loadConfig, Exception e, Object model, Target target, boolean isFirstResource);

        void onLoadSuccess(ImageLoadRecord loadConfig, Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache);
    }

    /**
     * Mutable request description. Setters only record fields; a terminal call prepares the model
     * and builds a Glide request from them. The value -1 marks an unset size, scale, crop or blur.
     * A Builder holds one model and one StringCallback, and preparation runs only once, so each
     * Builder describes a single load.
     */
    public static class Builder<T> {
        protected Context context;
        /**
         * Null when Glide.with rejected the context; terminal calls then log and return the model
         * string without loading, except the synchronous downloadOnly.
         */
        protected RequestManager requestManager;
        /**
         * Set only by loadMemoryCacheInfo; when present, prepareModel uses it in place of a
         * freshly built LoadKey.
         */
        protected StringCallback.LoadKey watermarkParams;
        /**
         * CDN implementation params
         */
        protected int quality;
        /**
         * Only passed on to StringCallback.obtain.
         */
        protected boolean ignoreComponentPackage;
        protected DiskCacheStrategy diskCacheStrategy;
        protected CacheConfig cacheConfig;
        protected boolean nonUsePdic;
        protected boolean memoryCache;
        protected boolean isWebp;
        protected boolean hd;
        /**
         * Lets buildUrl append CDN segments to a URL that already has a query.
         */
        protected boolean clientCdnParams;
        protected Transformation<Bitmap>[] transformations;
        protected boolean dontTransform;
        protected int watermarkSize;
        /**
         * An empty string means no watermark; watermark(url) ignores empty input.
         */
        protected String watermark;
        /**
         * Starts empty and may be filled from the page headers in initBuilder or set by
         * pageSn(long); it selects the quality experiment and is passed to monitoring.
         */
        private String pageSn = "";
        private Map<String, String> pageSnMap;
        protected Drawable placeholderDrawable;
        protected Drawable errorDrawable;
        /**
         * When set, its width and quality take precedence over width and quality set separately,
         * in both buildUrl and prepareModel.
         */
        protected ImageScreenSize imageCdnParams;
        /**
         * Gate for writing imageMogr2 segments in buildUrl; every CDN setter turns it on and
         * nothing turns it off.
         */
        protected boolean paramsChanged;
        protected int cropWidth;
        protected int cropHeight;
        /**
         * CDN thumbnail width written into the URL, unrelated to the decode size.
         */
        protected int width;
        protected int scale;
        protected int gaussRadius;
        protected int gaussSigma;
        /**
         * decode params
         */
        protected int decodeWidth;
        /**
         * decodeWidth and decodeHeight form the size passed to Glide's override, applied only when
         * both are positive.
         */
        protected int decodeHeight;
        protected boolean asBitmapFlag;
        protected boolean atMostFlag;
        protected Animation animation;
        private boolean crossFadeEnabled;
        private Animation crossFadeAnimation;
        private boolean crossFadeFlag;
        /**
         * Used only when crossFade was given an animation; the bitmap path sets it as that
         * animation's duration.
         */
        private int crossFadeDuration = 300;
        protected com.bumptech.glide.load.Key signatureKey;
        protected com.bumptech.glide.Priority priority;
        protected T model;
        protected Listener listener;
        protected LoadMonitorListener loadMonitorListener;
        /**
         * Only bitmap requests apply this decode format.
         */
        private com.bumptech.glide.load.DecodeFormat formatOption;
        /**
         * Takes effect in preload only when a record exists and the caller is on a background
         * thread.
         */
        private boolean childThreadPreload;
        private boolean atFrontOfQueue;
        protected String customBizType = "";
        private long bizId;
        @Deprecated
        protected String businessType;
        protected String scene = "";
        protected boolean keepQualityRestore;
        private ThumbnailBuilder thumbnailListener;
        private int densityDpi;
        private int screenDensityDpiValue;
        private boolean uniqueGifDecoder;
        /**
         * 是否使用过Client Cdn
         */
        private boolean cdnFlag;
        /**
         * Taken from loadIdGenerator in initBuilder; ties monitoring reports to this request.
         */
        protected long loadId;
        private boolean savePrevImageEnabled;
        private int savePrevImageCount;
        private boolean superResolutionFlag;
        /**
         * Makes prepareModel run once, so a second terminal call or getRealLoadUrl does not run
         * the URL rewriting again on its own output.
         */
        private boolean modelPrepared;
        /**
         * Created in prepareModel and null before it; buildUrl writes experiment and watermark
         * details into it during preparation.
         */
        protected StringCallback loadCallbackBean;
        /**
         * Copied onto the record in prepareModel, and by ThumbnailBuilder onto its own record.
         */
        protected Map<String, String> requestHeaders;

        /**
         * An IllegalArgumentException from Glide.with, as for a destroyed activity, leaves
         * requestManager null, so terminal calls degrade to logging instead of throwing.
         */
        public Builder(Context context) {
            try {
                requestManager = Glide.with(context);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Glide.with(context) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            }
            this.context = context;

            // initBuilder reads context for the page headers, which is why context is assigned
            // first.
            initBuilder();
        }

        public Builder(Fragment fragment) {
            try {
                requestManager = Glide.with(fragment);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Glide.with(fragment) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            } catch (NullPointerException e) {
                Logger.e(TAG, "Glide.with(fragment) occur e:" + Log.getStackTraceString(e));
                requestManager = null;
            }
            // Assigned after the Glide.with attempt, so a fragment that is not attached still gets
            // a usable context for setters such as error(int) and fade().
            context = fragment.getContext();
            if (context == null) {
                Logger.e(TAG, "fragment.getContext null, use Application instead");
                context = NewBaseApplication.getContext();
            }

            initBuilder();
        }

        /**
         * Copies only the listed display and CDN settings, sharing references such as
         * transformations, listener and loadCallbackBean. initBuilder does not run, so the model
         * is not copied and fields not listed keep their declaration values, for example loadId 0,
         * pageSn '' and crossFadeDuration 300.
         */
        public Builder(Builder builder) {
            this.context = builder.context;
            this.requestManager = builder.requestManager;

            this.quality = builder.quality;

            this.diskCacheStrategy = builder.diskCacheStrategy;
            this.memoryCache = builder.memoryCache;
            this.isWebp = builder.isWebp;
            this.hd = builder.hd;

            this.transformations = builder.transformations;
            this.watermark = builder.watermark;
            this.placeholderDrawable = builder.placeholderDrawable;
            this.errorDrawable = builder.errorDrawable;
            this.width = builder.width;
            this.decodeWidth = builder.decodeWidth;
            this.decodeHeight = builder.decodeHeight;
            this.asBitmapFlag = builder.asBitmapFlag;
            this.animation = builder.animation;
            this.signatureKey = builder.signatureKey;
            this.priority = builder.priority;
            this.watermarkSize = builder.watermarkSize;
            this.listener = builder.listener;
            this.scale = builder.scale;
            this.cropWidth = builder.cropWidth;
            this.cropHeight = builder.cropHeight;
            this.gaussRadius = builder.gaussRadius;
            this.gaussSigma = builder.gaussSigma;
            this.cacheConfig = builder.cacheConfig;
            this.loadCallbackBean = builder.loadCallbackBean;
            this.scene = builder.scene;
        }

        /**
         * Any non-null animation wins over crossfade in both request builders, so fade() with a
         * positive duration takes precedence over a crossfade set earlier.
         */
        private Builder<T> setCrossFade(Animation animation, boolean needCrossFade) {
            this.animation = animation;
            this.crossFadeEnabled = needCrossFade;
            return this;
        }

        /**
         * Resets every option to its default and takes the next loadId, so each Builder gets a
         * different id.
         */
        private void initBuilder() {
            diskCacheStrategy = DiskCacheStrategy.RESULT;
            cacheConfig = DefaultCategory.getDefault();
            quality = GlideOptimizeParams.getInstance().getDefaultImageQuality();
            watermark = "";
            ignoreComponentPackage = false;
            nonUsePdic = false;
            memoryCache = true;
            isWebp = false;
            hd = false;
            clientCdnParams = false;
            transformations = null;
            dontTransform = false;
            placeholderDrawable = null;
            errorDrawable = null;
            imageCdnParams = null;
            paramsChanged = false;
            cropWidth = -1;
            cropHeight = -1;
            width = -1;
            scale = -1;
            gaussRadius = -1;
            gaussSigma = 5;
            decodeWidth = -1;
            decodeHeight = -1;
            asBitmapFlag = false;
            atMostFlag = false;
            animation = null;
            crossFadeEnabled = false;
            crossFadeAnimation = null;
            crossFadeFlag = false;
            crossFadeDuration = 300;
            signatureKey = null;
            priority = com.bumptech.glide.Priority.NORMAL;
            // The no-op default keeps listener non-null, so LoadRequestListener always has
            // something to forward to.
            listener = defaultListener;
            childThreadPreload = false;
            atFrontOfQueue = false;
            customBizType = "";
            bizId = 0;
            businessType = null;
            densityDpi = 0;

            // The page_sn lookup runs only when isEngineBuildsUrl() is false. Otherwise pageSn stays
            // empty and pageSnMap stays null.
            if (!ForkOptions.getInstance().isEngineBuildsUrl()) {
                Map<String, String> pageSnMaps = getPageSnMap(context);
                if (!EmptyCheckUtils.isEmpty(pageSnMaps)) {
                    pageSn = (String) NullSafeOps.safeMapGet(pageSnMaps, "page_sn");
                }
                pageSnMap = pageSnMaps;
            }
            loadId = loadIdGenerator.getAndIncrement();
        }

        /**
         * 添加 Client Cdn 参数
         */
        public Builder<T> addClientCDNParams() {
            // Without this, a URL that already has a query only gets the quality experiment in
            // buildUrl.
            clientCdnParams = true;
            return this;
        }

        /**
         * The map is stored by reference and copied onto the record during preparation.
         */
        public Builder<T> addRequestHeader(Map<String, String> headers) {
            this.requestHeaders = headers;
            return this;
        }

        /**
         * Terminal calls then use buildGlideRequest, which decodes to Bitmap, instead of
         * getDrawableBuilder.
         */
        public Builder<T> asBitmap() {
            asBitmapFlag = true;
            return this;
        }

        @Deprecated
        public Builder<T> asDynamicWebp() {
            return this;
        }

        public Builder<T> bizId(long bizId) {
            this.bizId = bizId;
            return this;
        }

        @Deprecated
        public Builder<T> build() {
            return this;
        }

        public Builder<T> customBizType(String bizType) {
            this.customBizType = bizType;
            return this;
        }

        /**
         * Read only by buildGlideRequest, so it affects bitmap requests only.
         */
        public Builder<T> atMost() {
            atMostFlag = true;
            return this;
        }

        public Builder<T> ignoreComponentPackage() {
            ignoreComponentPackage = true;
            return this;
        }

        public Builder<T> cacheConfig(CacheConfig cacheConfig) {
            this.cacheConfig = cacheConfig;
            return this;
        }

        /**
         * The id is mapped through CacheConfigFactory.fromId.
         */
        public Builder<T> cacheConfig(int typeId) {
            this.cacheConfig = CacheConfigFactory.fromId(typeId);
            return this;
        }

        /**
         * transform replaces the whole array rather than adding to it, so the last call among
         * centerCrop, fitCenter, fitXY and transform wins.
         */
        public Builder<T> centerCrop() {
            return transform(new CenterCrop(context));
        }

        /**
         * The flag alone is not enough; preload also requires a background calling thread and an
         * existing record.
         */
        public Builder<T> childThreadPreload() {
            this.childThreadPreload = true;
            return this;
        }

        /**
         * Only passed on to StringCallback.obtain.
         */
        public Builder<T> atFrontOfQueue() {
            this.atFrontOfQueue = true;
            return this;
        }

        /**
         * 设置CDN裁剪宽高，同时清除scale与width参数
         * <p>
         * 宽高不合法时重置为-1
         *
         * @param width  图片剪切宽度
         * @param height 图片剪切高度
         * @return buidler
         */
        public Builder<T> cropCdnWidthHeight(int width, int height) {
            // Also forces webp and quality 60 and clears width and scale. Example: (300, 0) stores
            // -1 for both crop sides, so no crop segment is written, but quality 60 and webp still
            // apply.
            if (width <= 0 || height <= 0) {
                width = -1;
                height = -1;
            }

            cropWidth = width;
            cropHeight = height;
            isWebp = true;
            quality = 60;
            this.width = -1;
            scale = -1;
            paramsChanged = true;
            return this;
        }

        /**
         * Passing null as the animation also clears a fade animation set earlier.
         */
        public Builder<T> crossFade(boolean needCrossFade) {
            return setCrossFade(null, needCrossFade);
        }

        /**
         * A null animation is replaced by an empty anonymous Animation, so crossFadeAnimation is
         * non-null afterwards and the request builders use it with the given duration.
         */
        public Builder<T> crossFade(boolean needCrossFade, boolean forceAnimate, int duration, Animation animation) {
            this.crossFadeEnabled = needCrossFade;
            this.crossFadeAnimation = animation == null ? new Animation() {
            } : animation;
            this.crossFadeFlag = forceAnimate;
            this.crossFadeDuration = duration;
            return this;
        }

        public Builder<T> crossFade(boolean needCrossFade, boolean forceAnimate, Animation animation) {
            return crossFade(needCrossFade, forceAnimate, 300, animation);
        }

        /**
         * ThumbnailBuilder overrides this to set its thumbnail size instead.
         */
        public Builder<T> decodeDesiredSize(int width, int height) {
            decodeWidth = width;
            decodeHeight = height;
            return this;
        }

        @Deprecated
        public Builder<T> diskCache(DiskCacheStrategy strategy) {
            return diskCacheStrategy(strategy);
        }

        /**
         * buildUrl may later replace this with SOURCE for gif or webp URLs.
         */
        public Builder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
            diskCacheStrategy = strategy;
            return this;
        }

        /**
         * 关闭所有动画
         */
        public Builder<T> dontAnimate() {
            // Clears both the animation and the crossfade, so the request builders call
            // dontAnimate.
            return setCrossFade(null, false);
        }

        /**
         * set transform type to none;
         */
        public Builder<T> dontTransform() {
            // Applies only when no transformations are set and super resolution is off.
            this.dontTransform = true;
            return this;
        }

        /**
         * 图片文件下载，同步加载
         */
        public File downloadOnly() {
            // Blocks the calling thread until Glide finishes or fails the download. A missing
            // requestManager is replaced with one for the application context. A null model
            // returns null. Preparation always uses the buildUrl path, and convertModelUrl is not
            // called, unlike the asynchronous overload. Interrupted and execution failures are
            // reported to LoadMonitorManager, and null is returned instead of the exception being
            // thrown.
            if (requestManager == null) {
                Logger.e(TAG, "downloadOnly: requestManager null, url:" + modelToString());
                requestManager = Glide.with(NewBaseApplication.getContext());
            }

            if (model == null) {
                Logger.w(TAG, "downloadOnly(no params): model null");
                return null;
            }

            prepareLoad();

            String imageUrl = model.toString();
            LoadMonitorManager.getInstance().setLoadUrl(imageUrl, loadId, pageSn, loadCallbackBean);

            File downloadedFile = null;
            Exception e = null;
            // MIN_VALUE for both sides means no target size.
            // Glide 3.7.0 takes neither the load record nor the cache category (the modified build
            // the app was made with did); it has one disk cache.
            FutureTarget<File> fileBuilder = requestManager.load(model).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            try {
                downloadedFile = (File) fileBuilder.get();
            } catch (InterruptedException | ExecutionException ex) {
                e = ex;
            }
            if (downloadedFile != null) {
                LoadMonitorManager.getInstance().reportLoadSuccess(fileBuilder, false, loadCallbackBean);
            } else {
                if (e == null) {
                    e = new Exception("sync downloadOnly failed");
                }
                LoadMonitorManager.getInstance().reportLoadFailure(e, fileBuilder, loadCallbackBean);
            }

            return downloadedFile;
        }

        /**
         * Returns the URL actually requested. With isEngineBuildsUrl the URL stays as given and
         * the CDN settings travel on the record; otherwise buildUrl and possibly
         * tryToModifyUrlToPdic rewrite it. Without a callback the download still starts, but no
         * one receives the file.
         */
        public String downloadOnly(DownloadCallback<File> callback) {
            if (requestManager == null) {
                String url = modelToString();
                Logger.e(TAG, "downloadOnly: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger.w(TAG, "downloadOnly: model null");
                if (callback != null) {
                    callback.onLoadFailed(new RuntimeException("model null"), null);
                }
                return "";
            }

            if (ForkOptions.getInstance().isEngineBuildsUrl()) {
                prepareModel(true);
            } else {
                prepareLoad();
                model = convertModelUrl(model);
            }

            String imageUrl = model.toString();
            // A null callback is allowed here, as in the null-model path above.
            if (callback != null) {
                callback.onLoadStart(loadCallbackBean);
            }
            LoadMonitorManager.getInstance().setLoadUrl(imageUrl, loadId, pageSn, loadCallbackBean);
            if (callback != null) {
                requestManager.load(model).downloadOnly(callback);
            } else {
                requestManager.load(model).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }

            return imageUrl;
        }

        /**
         * 从drawable资源设置错误图
         */
        public Builder<T> error(int resourceId) {
            // Resource id 0, or no context, leaves the current error drawable in place.
            if (context != null && resourceId != 0) {
                errorDrawable = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
            }
            return this;
        }

        public Builder<T> error(Drawable drawable) {
            errorDrawable = drawable;
            return this;
        }

        public Builder<T> fade() {
            return fade(200);
        }

        /**
         * Loads the fade_in animation and sets its duration. A duration of 0 or less clears both
         * animation and crossfade, so the request calls dontAnimate.
         */
        public Builder<T> fade(int duration) {
            Animation animation = null;
            if (duration > 0) {
                animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                animation.setDuration(duration);
            }
            return setCrossFade(animation, false);
        }

        /**
         * 返回下载后的Bitmap/Drawable, 内部先通过同步的方式下载image,然后返回
         */
        public Object fetch(int width, int height) throws InterruptedException, ExecutionException {
            // Synchronous decode that blocks until Glide returns a Bitmap (with asBitmap) or a
            // Drawable. Invalid sizes become Integer.MIN_VALUE on both sides, Glide's value for
            // the original size. A missing requestManager returns the URL string instead of an
            // image, so callers need to check the type of the result.
            if (requestManager == null) {
                String url = modelToString();
                Logger.e(TAG, "fetch: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger.w(TAG, "fetch: model null");
                return null;
            }

            if (ForkOptions.getInstance().isEngineBuildsUrl()) {
                prepareModel(true);
            } else {
                prepareLoad();
                model = convertModelUrl(model);
            }

            LoadMonitorManager.getInstance().setLoadUrl(model.toString(), loadId, pageSn, loadCallbackBean);
            int targetWidth = width;
            int targetHeight = height;

            if (!Util.isValidDimensions(width, height)) {
                Logger.w(TAG, "fetch assigned invalid width:" + width + ", height:" + height + ", loadId:" + loadId);

                targetWidth = Integer.MIN_VALUE;
                targetHeight = Integer.MIN_VALUE;
            }

            if (asBitmapFlag) {
                return buildGlideRequest().into(targetWidth, targetHeight).get();
            } else {
                return getDrawableBuilder().into(targetWidth, targetHeight).get();
            }
        }

        public Builder<T> fitCenter() {
            return transform(new FitCenter(context));
        }

        public Builder<T> fitXY() {
            return transform(new FitXYTransformation(context));
        }

        /**
         * Only buildGlideRequest applies it.
         */
        public Builder<T> format(com.bumptech.glide.load.DecodeFormat format) {
            this.formatOption = format;
            return this;
        }

        /**
         * Used only when paramsChanged leads buildUrl to write segments; -1 means no blur.
         */
        public Builder<T> gaussRadius(int radius) {
            gaussRadius = radius;
            paramsChanged = true;
            return this;
        }

        public Builder<T> gaussSigma(int sigma) {
            gaussSigma = sigma;
            paramsChanged = true;
            return this;
        }

        /**
         * Builds the drawable request in a fixed order: cache flags, the reporting listener,
         * priority, optional thumbnail, decode size, animation, transformations, signature,
         * placeholder and error. An animation wins over crossfade. Crossfade without an animation
         * object uses Glide's default; with neither, animation is turned off. Transformations win
         * over dontTransform.
         */
        public DrawableRequestBuilder getDrawableBuilder() {
            // The load record and the cache category are not handed to Glide 3.7.0, which takes
            // neither (the modified build the app was made with did).
            DrawableRequestBuilder asDrawable = requestManager.load(model)
                    .diskCacheStrategy(diskCacheStrategy).skipMemoryCache(!memoryCache)
                    .listener(new LoadRequestListener(loadCallbackBean, listener, loadMonitorListener)).priority(priority);


            //设置了缩略图Builder时，添加缩略图请求
            if (thumbnailListener != null) {
                // The thumbnail request carries its own size, signature and animation from the
                // ThumbnailBuilder; the settings applied below affect only the main request.
                thumbnailListener.toThumbnailBuilder(context, asDrawable, this);
            }

            if (decodeWidth > 0 && decodeHeight > 0) {
                asDrawable = asDrawable.override(decodeWidth, decodeHeight);
            }

            if (animation != null) {
                asDrawable = asDrawable.animate(animation);
            } else if (crossFadeEnabled) {
                if (crossFadeAnimation != null) {
                    // The crossfade uses crossFadeDuration, as buildGlideRequest does.
                    // Glide 3.7.0's crossfade has no force flag.
                    asDrawable = asDrawable.crossFade(crossFadeAnimation, crossFadeDuration);
                } else {
                    asDrawable = asDrawable.crossFade();
                }
            } else {
                asDrawable = asDrawable.dontAnimate();
            }

            // In the super resolution branch, the transformations are wrapped, even when they
            // are null, and dontTransform is ignored. The return value is not assigned.
            if (superResolutionFlag) {
                asDrawable.bitmapTransform(new SuperResolutionTransformation(transformations));
            } else {
                if (transformations != null && transformations.length > 0) {
                    asDrawable = asDrawable.bitmapTransform(transformations);
                } else if (dontTransform) {
                    asDrawable = asDrawable.dontTransform();
                }
            }

            if (signatureKey != null) {
                asDrawable = asDrawable.signature(signatureKey);
            }

            if (placeholderDrawable != null) {
                asDrawable = asDrawable.placeholder(placeholderDrawable);
            }

            if (errorDrawable != null) {
                asDrawable = asDrawable.error(errorDrawable);
            }

            return asDrawable;
        }

        /**
         * Before a terminal call this is the model passed to load; after one, a string model is
         * replaced by the prepared URL.
         */
        public T getModel() {
            return model;
        }

        /**
         * Runs the buildUrl and pdic path and stores the result as the model, so a later terminal
         * call on the same Builder reuses it without preparing again. It never takes the
         * isEngineBuildsUrl path.
         */
        public String getRealLoadUrl() {
            if (model == null) {
                throw new IllegalArgumentException("You must be called load(@NonNull T model) method before invoke this method");
            }

            prepareLoad();
            model = convertModelUrl(model);
            return model.toString();
        }

        /**
         * During preparation, hd replaces width and quality with getWidthAndQuality(width) and
         * forces webp.
         */
        @Deprecated
        public Builder<T> hd(boolean hd) {
            this.hd = hd;
            paramsChanged = true;
            return this;
        }

        @Deprecated
        public Builder<T> imageBusinessType(String businessType) {
            this.businessType = businessType;
            return this;
        }

        public Builder<T> imageCDNParams(int quality, int width) {
            return imageCDNParams(quality, width, false);
        }

        /**
         * The width passes through SampleSizeRounder.roundDown before it is stored. cdnFlag true
         * makes buildUrl prefer width over scale and write the bounded 'x9999%3E' thumbnail form.
         */
        public Builder<T> imageCDNParams(int quality, int width, boolean cdnFlag) {
            isWebp = true;
            this.quality = ImageQualityUtil.clampQuality(quality, false);
            this.width = SampleSizeRounder.roundDown(width);
            paramsChanged = true;
            this.cdnFlag = cdnFlag;
            return this;
        }

        /**
         * The size's own width and quality are applied during preparation, overriding width and
         * quality set separately.
         */
        public Builder<T> imageCDNParams(ImageScreenSize imageScreenSize) {
            isWebp = true;
            imageCdnParams = imageScreenSize;
            paramsChanged = true;
            return this;
        }

        /**
         * Stores the requested density's dpi and the screen's dpi; both are copied onto the record
         * during preparation.
         */
        public Builder<T> inDensity(ImageDensity density) {
            densityDpi = density.dpi;
            screenDensityDpiValue = getScreenDensityDpi();
            return this;
        }

        /**
         * Returns the URL actually requested. A null model returns '' after showing the error
         * drawable; a null requestManager or view returns the model string without loading.
         */
        public String into(ImageView imageView) {
            if (requestManager == null) {
                String url = modelToString();
                Logger.e(TAG, "into(ImageView): requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger.w(TAG, "into(ImageView): model null");
                if (imageView != null) {
                    imageView.setImageDrawable(errorDrawable);
                }
                return "";
            }

            if (imageView == null) {
                String stackInfo = ForkUtil.getStackTrace(20);
                String url = modelToString();
                Logger.e(TAG, "into(ImageView): target null, url:" + url + ", stackInfo:" + stackInfo);
                return url;
            }

            // Runs before preparation so the lego_popup scene can still replace the model and
            // size.
            applySceneLego(scene);

            intoImageView(imageView);
            return model.toString();
        }

        /**
         * Same contract as into(ImageView), except that a null model sets no drawable.
         */
        public String into(Target target) {
            if (requestManager == null) {
                String url = modelToString();
                Logger.e(TAG, "into(Target): requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger.w(TAG, "into(Target): model null");
                return "";
            }

            if (target == null) {
                String stackInfo = ForkUtil.getStackTrace(20);
                String url = modelToString();
                Logger.e(TAG, "into(ImageView): target null, url:" + url + ", stackInfo:" + stackInfo);
                return url;
            }

            applySceneLego(scene);

            intoTarget(target);
            return model.toString();
        }

        @Deprecated
        public Builder<T> isWebp(boolean isWebp) {
            this.isWebp = isWebp;
            paramsChanged = true;
            return this;
        }

        /**
         * Null is ignored, so the no-op default listener stays in place.
         */
        public Builder<T> listener(Listener listener) {
            if (listener != null) {
                this.listener = listener;
            }
            return this;
        }

        /**
         * 设置加载的图片模型
         */
        public Builder<T> load(T model) {
            // Sets only the model; preparation happens in the terminal call.
            this.model = model;
            return this;
        }

        /**
         * Configures the Builder to reproduce a cached entry: its model, signature, exact decode
         * size, original LoadKey and a CustomTransformation carrying the cached transformation id.
         * The unchecked cast assumes the cached model matches T.
         */
        public Builder<T> loadMemoryCacheInfo(MemoryCacheInfo memoryCacheInfo) {
            model = (T) memoryCacheInfo.getModel();
            signatureKey = memoryCacheInfo.getSignature() == null ? null : new com.bumptech.glide.signature.StringSignature(memoryCacheInfo.getSignature());
            decodeWidth = memoryCacheInfo.getWidth();
            decodeHeight = memoryCacheInfo.getHeight();
            watermarkParams = memoryCacheInfo.getLoadKey();
            transform(new CustomTransformation(memoryCacheInfo.getTransformationId()));
            return this;
        }

        public Builder<T> loadMonitorListener(LoadMonitorListener loadMonitorListener) {
            this.loadMonitorListener = loadMonitorListener;
            return this;
        }

        /**
         * false makes both request builders call skipMemoryCache(true).
         */
        public Builder<T> memoryCache(boolean memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        /**
         * 不使用pdic
         */
        public Builder<T> nonUsePdic() {
            // Skips tryToModifyUrlToPdic, even when no record exists, and is also recorded in the
            // LoadKey.
            this.nonUsePdic = true;
            return this;
        }

        /**
         * Also clears isWebp, so buildUrl writes no '/format/webp'. intoTarget calls this for
         * bitmap targets.
         */
        public Builder<T> originImageFormat() {
            this.nonUsePdic = true;
            this.isWebp = false;
            return this;
        }

        /**
         * 图片解码的宽高，宽高和width参数无关
         */
        @Deprecated
        public Builder<T> override(int width, int height) {
            // Sets the same fields as decodeDesiredSize; ThumbnailBuilder overrides it to set the
            // thumbnail size instead.
            decodeWidth = width;
            decodeHeight = height;
            return this;
        }

        /**
         * Overrides a page_sn read from the page headers.
         */
        public Builder<T> pageSn(long pageSn) {
            this.pageSn = String.valueOf(pageSn);
            return this;
        }

        public Builder<T> placeHolder(int resId) {
            return placeholder(resId);
        }

        /**
         * 从drawable资源设置占位图
         */
        public Builder<T> placeholder(int resourceId) {
            // Resource id 0, or no context, clears the placeholder.
            return (context != null && resourceId != 0) ?
                    placeholder(context.getResources().getDrawable(resourceId)) :
                    placeholder(null);
        }

        public Builder<T> placeholder(Drawable drawable) {
            placeholderDrawable = drawable;
            return this;
        }

        /**
         * Loads into Glide's caches without a target and returns the URL requested. Super
         * resolution is turned off before preparation, so preloads never request it.
         */
        public String preload() {
            if (requestManager == null) {
                String url = modelToString();
                Logger.e(TAG, "preload: requestManager null, url:" + url);
                return url;
            }

            if (model == null) {
                Logger.w(TAG, "preload: model null");
                return "";
            }

            superResolutionFlag = false;
            if (ForkOptions.getInstance().isEngineBuildsUrl()) {
                prepareModel(true);
            } else {
                prepareLoad();
                model = convertModelUrl(model);
            }

            String imageUrl = model.toString();

            if (loadCallbackBean != null) {
                // Child-thread delivery applies only when both the builder flag and the calling thread agree.
                // In that case a request listener is stored on the bean, and it forwards to the
                // Builder's listener.
                loadCallbackBean.childThreadDelivery = childThreadPreload && Util.isOnBackgroundThread();
                if (loadCallbackBean.childThreadDelivery) {
                    loadCallbackBean.childThreadListener = new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            if (Builder.this.listener != null) {
                                Builder.this.listener.onException(e, model, target, isFirstResource);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (Builder.this.listener != null) {
                                Builder.this.listener.onResourceReady(resource, model, target, isFirstResource, isFromMemoryCache);
                            }
                            return false;
                        }
                    };
                }
            }

            LoadMonitorManager.getInstance().setLoadUrl(imageUrl, loadId, pageSn, loadCallbackBean);

            // Glide 3.7.0 delivers every result on the main thread (the modified build the app was
            // made with could deliver child-thread preloads where they ran).
            if (asBitmapFlag) {
                buildGlideRequest().preload();
            } else {
                getDrawableBuilder().preload();
            }
            return imageUrl;
        }

        public Builder<T> priority(com.bumptech.glide.Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * @param quality 0~100，会被适配
         */
        @Deprecated
        public Builder<T> quality(int quality) {
            // The page experiment in buildUrl may still replace this value.
            this.quality = ImageQualityUtil.clampQuality(quality, true);
            paramsChanged = true;
            return this;
        }

        /**
         * Example: a configured default of 85 is stored as 70. An unmatched level keeps the
         * current quality but still applies the cap.
         */
        @Deprecated
        public Builder<T> quality(ImageQualityLevel level) {
            switch (level) {
                case DEFAULT:
                    quality = GlideOptimizeParams.getInstance().getDefaultImageQuality();
                    break;
                case FAST:
                    quality = GlideOptimizeParams.getInstance().getFastImageQuality();
                    break;
                case HALF:
                    quality = GlideOptimizeParams.getInstance().getDefaultHalfImageQuality();
                    break;
                case GOODS_DETAIL:
                    quality = GlideOptimizeParams.getInstance().getGoodsDetailImageQuality();
                    break;
                default:
                    break;
            }
            // 80及以上的质量降为70
            if (quality >= 80) {
                quality = 70;
            }
            paramsChanged = true;
            return this;
        }

        /**
         * Affects only URLs without a query: buildUrl then writes the restore parameters from
         * ForkOptions before imageMogr2.
         */
        public Builder<T> qualityRestore(boolean enable) {
            this.keepQualityRestore = enable;
            paramsChanged = true;
            return this;
        }

        /**
         * 此方法没有任何作用
         */
        @Deprecated
        public Builder<T> reportEmptyUrlStack(boolean enable) {
            return this;
        }

        public Builder<T> savePrevImage(int drawableCount) {
            savePrevImageEnabled = true;
            savePrevImageCount = drawableCount;
            return this;
        }

        /**
         * 1~100，设置了scale后 width 不在使用
         */
        public Builder<T> scale(int scale) {
            // A value outside 1..100 keeps the previous scale but still clears width. For example,
            // scale(150) after width(480) leaves no resize unless a valid scale was set before.
            if (scale >= 1 && scale <= 100) {
                this.scale = scale;
            }
            width = -1;
            paramsChanged = true;
            return this;
        }

        /**
         * 'lego_popup' triggers memory cache reuse in into(); the scene also decides, through
         * ForkOptions, whether super resolution applies.
         */
        public Builder<T> scene(String scene) {
            this.scene = scene;
            return this;
        }

        public Builder<T> signature(com.bumptech.glide.load.Key signature) {
            signatureKey = signature;
            return this;
        }

        /**
         * A null string clears the signature; ThumbnailBuilder overrides this to set the thumbnail
         * signature.
         */
        public Builder<T> signature(String signature) {
            return signature(signature == null ? null : new com.bumptech.glide.signature.StringSignature(signature));
        }

        /**
         * No effect unless ForkOptions enables super resolution.
         */
        public Builder<T> superResolution() {
            if (ForkOptions.getInstance().isSuperResolutionEnabled()) {
                superResolutionFlag = true;
            }
            return this;
        }

        /**
         * The ThumbnailBuilder is read when the request is built, so changes made to it before the
         * terminal call still apply.
         */
        public Builder<T> thumbnail(ThumbnailBuilder builder) {
            thumbnailListener = builder;
            return this;
        }

        /**
         * Replaces the whole array. addWatermark later puts its own transformation in front of
         * whatever is set here.
         */
        @SafeVarargs
        public final Builder<T> transform(Transformation<Bitmap>... transformations) {
            this.transformations = transformations;
            return this;
        }

        public Builder<T> uniqueGifDecoder(boolean uniqueGifDecoder) {
            this.uniqueGifDecoder = uniqueGifDecoder;
            return this;
        }

        /**
         * Empty input keeps the current watermark but still marks the CDN params as changed.
         */
        public Builder<T> watermark(String url) {
            if (!TextUtils.isEmpty(url)) {
                watermark = url;
            }
            paramsChanged = true;
            return this;
        }

        /**
         * The width is rounded down by SampleSizeRounder before it is stored.
         */
        @Deprecated
        public Builder<T> width(int width) {
            this.width = SampleSizeRounder.roundDown(width);
            paramsChanged = true;
            return this;
        }

        /**
         * Used as the divisor of the CDN watermark's thumbnail percent in buildUrl, which raises
         * it to at least 400.
         */
        public Builder<T> wmSize(int wmSize) {
            watermarkSize = wmSize;
            paramsChanged = true;
            return this;
        }

        /**
         * Bridges Glide callbacks to monitoring and the caller. Each outcome is first reported to
         * LoadMonitorManager and the optional LoadMonitorListener, then the caller's Listener
         * decides whether the event is consumed.
         */
        private static class LoadRequestListener implements RequestListener {
            private final StringCallback loadCallback;
            private final Listener listener;
            private final LoadMonitorListener monitorListener;

            public LoadRequestListener(StringCallback loadCallback, Listener listener, LoadMonitorListener monitorListener) {
                this.loadCallback = loadCallback;
                this.listener = listener;
                this.monitorListener = monitorListener;
            }

            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                // A null exception is replaced, so failure reports always carry one.
                if (e == null) {
                    e = new Exception("decodeFailed");
                }
                LoadMonitorManager.getInstance().reportLoadFailure(e, target, loadCallback);
                if (monitorListener != null) {
                    monitorListener.onLoadFailed(ImageLoadRecord.fromBusinessOptions(loadCallback), e, model, target, isFirstResource);
                }

                // For http URLs with resolveDomain set, the model given to the caller's listener is the
                // domain-resolved URL rather than the one that was requested.
                if (loadCallback != null && loadCallback.resolveDomain && !loadCallback.httpUrl) {
                    // The condition requires httpUrl to be false, that is, a model that
                    // prepareModel did not classify as http.
                    model = BusinessProxy.resolveDomain(model.toString());
                }

                // A null listener counts as not consuming, so Glide handles the error itself.
                return listener != null && listener.onException(e, model, target, isFirstResource);
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                // When recordCostOnly is set, only the elapsed time is recorded and reportLoadSuccess is
                // skipped.
                if (loadCallback != null && loadCallback.recordCostOnly) {
                    loadCallback.firstFrameTime = (long) com.bumptech.glide.util.LogTime.getElapsedMillis(loadCallback.startTime);
                } else {
                    LoadMonitorManager.getInstance().reportLoadSuccess(target, isFirstResource, loadCallback);
                }

                if (monitorListener != null) {
                    monitorListener.onLoadSuccess(ImageLoadRecord.fromBusinessOptions(loadCallback), resource, model, target, isFirstResource, isFromMemoryCache);
                }

                if (loadCallback != null && loadCallback.resolveDomain && !loadCallback.httpUrl) {
                    model = BusinessProxy.resolveDomain(model.toString());
                }

                // Only the caller's Listener decides whether the resource is consumed; monitoring
                // has already run.
                return listener != null && listener.onResourceReady(resource, model, target, isFirstResource, isFromMemoryCache);
            }
        }

        /**
         * Builds a WatermarkInfo from the watermark text. When one is returned, it starts decoding
         * the watermark bitmap if that is not cached and places a WatermarkTransformation first in
         * the transformation array. Returns false for a null info or any exception, which leaves
         * the CDN watermark path in use.
         */
        private static boolean addWatermark(Builder<?> builder) {
            try {
                WatermarkInfo watermarkInfo = WatermarkManager.getInstance().buildWatermarkInfo(builder.watermark, builder.loadCallbackBean);
                if (watermarkInfo != null) {
                    if (!WatermarkManager.getInstance().isBitmapCached(watermarkInfo.wmUrl)) {
                        WatermarkManager.getInstance().submitDecodeTask(watermarkInfo);
                    }

                    WatermarkTransformation watermarkTransformation = new WatermarkTransformation(builder.context, watermarkInfo);

                    // Example: two caller transformations become three, with the watermark at
                    // index 0 and the caller's two copied after it.
                    int oldTransformSize = (builder.transformations == null ? 0 : builder.transformations.length);
                    Transformation[] newTransformations = new Transformation[oldTransformSize + 1];

                    newTransformations[0] = watermarkTransformation;
                    if (oldTransformSize > 0) {
                        System.arraycopy(builder.transformations, 0, newTransformations, 1, builder.transformations.length);
                    }

                    builder.transformations = newTransformations;

                    if (builder.loadCallbackBean != null) {
                        builder.loadCallbackBean.localWatermark = true;
                    }
                    return true;
                }
            } catch (Exception e) {
                Logger.e(TAG, "getWatermarkInfo throw:" + e);
            }

            return false;
        }

        /**
         * Bitmap counterpart of getDrawableBuilder, built in the same order; in addition, atMost
         * and formatOption apply here.
         */
        private BitmapRequestBuilder buildGlideRequest() {
            // As in getDrawableBuilder, Glide 3.7.0 takes neither the load record nor the cache
            // category.
            BitmapRequestBuilder asBitmap = requestManager.load(model).asBitmap().diskCacheStrategy(diskCacheStrategy)
                    .skipMemoryCache(!memoryCache)
                    .listener(new LoadRequestListener(loadCallbackBean, listener, loadMonitorListener))
                    .priority(priority);

            if (atMostFlag) {
                asBitmap.atMost();
            }

            if (thumbnailListener != null) {
                thumbnailListener.toThumbnailBuilder(context, asBitmap, this);
            }

            if (decodeWidth > 0 && decodeHeight > 0) {
                asBitmap = asBitmap.override(decodeWidth, decodeHeight);
            }

            if (animation != null) {
                asBitmap = asBitmap.animate(animation);
            } else if (crossFadeEnabled) {
                if (crossFadeAnimation != null) {
                    // Glide 3.7.0 crossfades drawables only; a bitmap request runs the animation.
                    crossFadeAnimation.setDuration(crossFadeDuration);
                    asBitmap = asBitmap.animate(crossFadeAnimation);
                } else {
                    asBitmap = asBitmap.animate(android.R.anim.fade_in);
                }
            } else {
                asBitmap = asBitmap.dontAnimate();
            }

            if (superResolutionFlag) {
                asBitmap.transform(new SuperResolutionTransformation(transformations));
            } else {
                if (transformations != null && transformations.length > 0) {
                    asBitmap = asBitmap.transform(transformations);
                } else if (dontTransform) {
                    asBitmap = asBitmap.dontTransform();
                }
            }

            // Only the bitmap path applies the decode format.
            if (formatOption != null) {
                asBitmap = asBitmap.format(formatOption);
            }

            if (signatureKey != null) {
                asBitmap = asBitmap.signature(signatureKey);
            }

            if (placeholderDrawable != null) {
                asBitmap = asBitmap.placeholder(placeholderDrawable);
            }

            if (errorDrawable != null) {
                asBitmap = asBitmap.error(errorDrawable);
            }

            return asBitmap;
        }

        /**
         * Non-string models pass through. A string is left alone when the record marks it as not
         * http, or when nonUsePdic is set; && binds tighter than ||, so nonUsePdic skips the
         * rewrite even without a record. Otherwise tryToModifyUrlToPdic may rewrite it.
         */
        private <M> M convertModelUrl(M model) {
            if (model instanceof String) {
                String imageOriginUrl = (String) model;
                if (loadCallbackBean != null && !loadCallbackBean.httpUrl || nonUsePdic) {
                    return model;
                }
                model = (M) tryToModifyUrlToPdic(imageOriginUrl, pageSn);
            }
            return model;
        }

        /**
         * 使用lego弹窗加载图片配置方式
         *
         * @param popupUrl 弹窗图片地址
         */
        private void sceneForLegoPopup(final String popupUrl) {
            // On a memory hit, loads the exact cached URL at the cached size with an identity
            // transformation whose id equals the cached one, so the request's cache key can match
            // the cached variant. On a miss it calls width(0), decodes at 500x500 and disables
            // transforms.
            MemoryCacheInfo memoryCacheInfo = GlideUtils.isInMemoryCache(context, popupUrl);
            if (memoryCacheInfo.isInMemoryCache()) {
                int memoryWidth = memoryCacheInfo.getWidth();
                int memoryHeight = memoryCacheInfo.getHeight();
                String realLoadUrl = memoryCacheInfo.getRealLoadUrl();
                final String transformId = memoryCacheInfo.getTransformationId();
                override(memoryWidth, memoryHeight);
                load((T) realLoadUrl);
                Logger.i(TAG, "sceneForLegoPopup matched memory cache, realUrl:" + realLoadUrl
                    + ", width:" + memoryWidth + ", height:" + memoryHeight
                    + ", transformId:" + transformId);
                // Returns the resource untouched; only the id matters here.
                transform(new Transformation<Bitmap>() {
                    @Override
                    public String getId() {
                        return transformId;
                    }

                    @Override
                    public com.bumptech.glide.load.engine.Resource<Bitmap> transform(com.bumptech.glide.load.engine.Resource<Bitmap> resource, int outputWidth, int outputHeight) {
                        return resource;
                    }
                });
            } else {
                // 兜底策略，尽可能复用内存缓存
                width(0);
                override(500, 500);
                dontTransform();
                Logger.i(TAG, "sceneForLegoPopup has not match memory cache, may callback by preload request, imageOriginUrl:" + popupUrl);
            }
        }

        /**
         * Only string models with the exact scene 'lego_popup' are handled; other scenes leave the
         * request unchanged.
         */
        private void applySceneLego(String scene) {
            if (TextUtils.isEmpty(scene)) {
                return;
            }

            T model = this.model;
            if (model instanceof String) {
                String imageOriginUrl = (String) model;
                // lego弹窗场景尝试复用内存缓存
                if (NullSafeOps.safeStringEquals("lego_popup", scene)) {
                    sceneForLegoPopup(imageOriginUrl);
                }
            }
        }

        /**
         * One-shot preparation. Non-string models only get a record. For strings: an empty URL is
         * flagged with a stack trace and left as it is; the URL is trimmed and a scheme in other
         * letter case is rewritten to lowercase. http(s) URLs then either get a LoadKey
         * (returnRealUrl) or a buildUrl rewrite, while other URLs go through
         * BusinessProxy.resolveUrl. Finally density, gif decoder, super resolution and scene are
         * copied onto the record and the model is replaced.
         */
        private void prepareModel(boolean returnRealUrl) {
            if (modelPrepared) {
                return;
            }

            modelPrepared = true;

            // Only the model's string form goes on the record; no URL handling is done for other
            // model types.
            if (!(model instanceof String)) {
                loadCallbackBean = StringCallback.obtain(model.toString(), pageSn, loadId, pageSnMap, atFrontOfQueue, bizId, businessType, customBizType, ignoreComponentPackage, false);
                return;
            }

            String imageOriginUrl = (String) model;
            loadCallbackBean = StringCallback.obtain(imageOriginUrl, pageSn, loadId
                , pageSnMap, atFrontOfQueue, bizId, businessType, customBizType, ignoreComponentPackage, true);
            // Without a record, preparation stops and the model stays unchanged.
            if (loadCallbackBean == null) {
                return;
            }

            if (requestHeaders != null) {
                loadCallbackBean.requestHeaders = requestHeaders;
            }

            // The empty URL stays the model; the flag and stack trace let monitoring report where
            // it came from.
            if (TextUtils.isEmpty(imageOriginUrl)) {
                loadCallbackBean.emptyUrl = true;
                loadCallbackBean.emptyUrlStack = ForkUtil.getStackTrace(20);
                return;
            }

            imageOriginUrl = NullSafeOps.safeStringTrim(imageOriginUrl);

            // startsWith is case-sensitive, so mixed-case schemes are handled below.
            boolean isHttpUrl = imageOriginUrl.startsWith("http");
            if (!isHttpUrl) {
                int prefixIndex = imageOriginUrl.indexOf("://");
                if (prefixIndex != -1) {
                    String schema = SafeOperations.safeSubstringRange(imageOriginUrl, 0, prefixIndex);
                    if (NullSafeOps.safeStringEqualsIgnoreCase("http", schema)) {
                        imageOriginUrl = imageOriginUrl.replace(schema, "http");
                        isHttpUrl = true;
                    } else if (NullSafeOps.safeStringEqualsIgnoreCase("https", schema)) {
                        imageOriginUrl = imageOriginUrl.replace(schema, "https");
                        isHttpUrl = true;
                    }
                }
            }

            if (isHttpUrl) {
                loadCallbackBean.httpUrl = true;

                // 是否开启高清晰度处理
                if (hd) {
                    // With width unset (-1), the negative ratio in getWidthAndQuality picks the
                    // small band.
                    int[] widthAndQuality = getWidthAndQuality(width);
                    width = NullSafeOps.safeIntArrayGet(widthAndQuality, 0);
                    quality = NullSafeOps.safeIntArrayGet(widthAndQuality, 1);
                    isWebp = true;
                }
                // In one mode, the CDN parameters are handed to the callback bean as a LoadKey and the
                // URL stays unchanged. In the other, buildUrl rewrites the URL directly.
                if (returnRealUrl) {
                    // The resize type is the ImageScreenSize ordinal when one is set, for example
                    // 1 for HALF_SCREEN, and -1 when none is set.
                    int cdnResizeType = -1;
                    boolean fromCdnWatermark = false;
                    if (imageCdnParams != null) {
                        //如果有屏幕尺寸参数优先使用。
                        width = imageCdnParams.width;
                        quality = imageCdnParams.quality;
                        cdnFlag = true;
                        cdnResizeType = imageCdnParams.ordinal();
                    }
                    if (!TextUtils.isEmpty(watermark)) {
                        // A watermark drawn locally is cleared from the text so that the LoadKey
                        // does not also carry it for the CDN.
                        fromCdnWatermark = ForkOptions.getInstance().isLocalWatermarkEnabled() && addWatermark(this);
                        if (fromCdnWatermark) {
                            watermark = "";
                        }
                    }
                    // A LoadKey from loadMemoryCacheInfo takes precedence over the one built from
                    // the current fields.
                    loadCallbackBean.cdnParams = watermarkParams == null ? new StringCallback.LoadKey(cdnResizeType, width, quality, scale, cropWidth, cropHeight, cdnFlag,
                            clientCdnParams, watermark, watermarkSize, gaussRadius, gaussSigma, paramsChanged, isWebp, nonUsePdic, keepQualityRestore)
                            : watermarkParams;
                } else {
                    imageOriginUrl = buildUrl(imageOriginUrl, this);
                }
            } else {
                // Non-http models, such as other schemes or bare paths, are handed to
                // BusinessProxy.resolveUrl instead of the CDN logic.
                imageOriginUrl = BusinessProxy.resolveUrl(imageOriginUrl);
            }

            loadCallbackBean.densityDpi = densityDpi;
            loadCallbackBean.screenDensityDpi = screenDensityDpiValue;
            loadCallbackBean.uniqueGifDecoder = uniqueGifDecoder;
            // Super resolution is requested only when the builder asked for it and ForkOptions
            // accepts the scene.
            loadCallbackBean.superResolution = superResolutionFlag && ForkOptions.getInstance().isSuperResolutionScene(scene);
            loadCallbackBean.scene = scene;

            // From here on the Builder's model is the prepared URL, which later calls return.
            model = (T) imageOriginUrl;
        }

        /**
         * Used for log text and for the values returned when no request can start.
         */
        private String modelToString() {
            return model != null ? model.toString() : "null model";
        }

        /**
         * Below Lollipop, any target whose class is not exactly ImageView, subclasses included,
         * loses both animation and crossfade; an exact ImageView keeps them.
         */
        private void checkAnimationOs(Object target) {
            if (!target.getClass().equals(ImageView.class) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Logger.w(TAG, "Low os version, remove animtation");
                crossFadeEnabled = false;
                animation = null;
            }
        }

        /**
         * Prepares the model by the configured path, registers it with LoadMonitorManager, copies
         * the save-previous-image and trace settings onto the record, then starts the bitmap or
         * drawable request.
         */
        private void intoImageView(ImageView imageView) {
            if (ForkOptions.getInstance().isEngineBuildsUrl()) {
                prepareModel(true);
            } else {
                prepareLoad();
                model = convertModelUrl(model);
            }

            LoadMonitorManager.getInstance().setLoadUrl(model.toString(), loadId, pageSn, loadCallbackBean);
            if (loadCallbackBean != null) {
                loadCallbackBean.savePrevImage = savePrevImageEnabled;
                loadCallbackBean.savePrevImageCount = savePrevImageCount;
                // Views are traced from level 1; plain targets need level 2.
                if (ForkOptions.getInstance().getRequestTraceLevel() > 0) {
                    // Glide 3.7.0 has no request trace to start, as the modified build did here.
                    loadCallbackBean.traced = true;
                }
            }

            // Runs after preparation and before the request is built, since it may drop the
            // animation the request would otherwise use.
            checkAnimationOs(imageView);
            if (asBitmapFlag) {
                buildGlideRequest().into(imageView);
            } else {
                getDrawableBuilder().into(imageView);
            }
            // intoTime is stamped after into() returns, so it marks when the request was handed to
            // Glide.
            if (loadCallbackBean != null) {
                loadCallbackBean.intoTime = com.bumptech.glide.util.LogTime.getLogTime();
            }
        }

        /**
         * A BitmapRequestTarget forces the original format and bitmap decoding before preparation,
         * so that isWebp is already false when buildUrl runs.
         */
        private void intoTarget(Target target) {
            boolean isBitmapTarget = target instanceof BitmapRequestTarget;
            if (isBitmapTarget) {
                originImageFormat();
                asBitmapFlag = true;
            }
            if (ForkOptions.getInstance().isEngineBuildsUrl()) {
                prepareModel(true);
            } else {
                prepareLoad();
                model = convertModelUrl(model);
            }

            if (loadCallbackBean != null) {
                if (isBitmapTarget) {
                    loadCallbackBean.bitmapTarget = true;
                }
                // Plain targets are traced only from level 2, one level higher than image views.
                if (ForkOptions.getInstance().getRequestTraceLevel() > 1) {
                    loadCallbackBean.traced = true;
                }
            }
            LoadMonitorManager.getInstance().setLoadUrl(model.toString(), loadId, pageSn, loadCallbackBean);
            // Only ViewTargets have a view whose class can be checked for animation support.
            if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
                View targetView = ((com.bumptech.glide.request.target.ViewTarget) target).getView();
                if (targetView != null) {
                    checkAnimationOs(targetView);
                }
            }
            if (asBitmapFlag) {
                buildGlideRequest().into(target);
            } else {
                getDrawableBuilder().into(target);
            }
        }

        /**
         * The URL-rewriting path: returnRealUrl false makes prepareModel run buildUrl.
         */
        private void prepareLoad() {
            prepareModel(false);
        }
    }

    /**
     * A Builder reused to hold thumbnail settings: its overrides redirect common setters (size,
     * cache, animation, listener, signature) to thumbnail fields. toThumbnailBuilder turns them
     * into a Glide request attached to the main one. It is constructed without a context, so it
     * uses the main request's context instead of its own requestManager.
     */
    public static class ThumbnailBuilder extends Builder {
        private String thumbnailUrl;
        private byte[] thumbnailData;
        private String thumbnailDataKey;
        private int thumbnailWidth;
        private int thumbnailHeight;
        private Transformation<Bitmap> thumbnailTransformation;
        private String thumbnailScene;

        protected ThumbnailBuilder() {
            super((Context) null);
        }

        /**
         * Does nothing without a URL or bytes; a URL takes precedence over bytes. The thumbnail
         * matches the main request's kind, bitmap or drawable. Monitoring and the listener use
         * this ThumbnailBuilder's own loadId, record and listener, not the main Builder's.
         */
        private void toThumbnailBuilder(Context context, GenericRequestBuilder requestBuilder, Builder builder) {
            if (TextUtils.isEmpty(thumbnailUrl) && thumbnailData == null) {
                Logger.w(TAG, "toThumbnailBuilder: mUrl or data null");
                return;
            }
            RequestManager manager = Glide.with(context);

            GenericRequestBuilder builderThumbnail;
            // thumbnailUrl is registered with monitoring, or thumbnailDataKey when the thumbnail
            // comes from bytes.
            if (thumbnailUrl != null) {
                LoadMonitorManager.getInstance().setLoadUrl(thumbnailUrl, loadId, thumbnailScene, loadCallbackBean);

                if (builder.asBitmapFlag) {
                    builderThumbnail = manager.load(thumbnailUrl).asBitmap();
                } else {
                    builderThumbnail = manager.load(thumbnailUrl);
                }
            } else {
                LoadMonitorManager.getInstance().setLoadUrl(thumbnailDataKey, loadId, thumbnailScene, loadCallbackBean);

                if (builder.asBitmapFlag) {
                    builderThumbnail = manager.load(thumbnailData).asBitmap();
                } else {
                    builderThumbnail = manager.load(thumbnailData);
                }
            }

            if (thumbnailWidth > 0 && thumbnailHeight > 0) {
                builderThumbnail.override(thumbnailWidth, thumbnailHeight);
            }
            // The thumbnail signature comes from thumbnailSignature, independent of the main
            // request's signature.
            if (signatureKey != null) {
                builderThumbnail.signature(signatureKey);
            }
            if (thumbnailTransformation != null) {
                // Only the drawable and bitmap builder types take the transformation; any other
                // type skips it.
                if (builderThumbnail instanceof DrawableRequestBuilder) {
                    ((DrawableRequestBuilder) builderThumbnail).bitmapTransform(thumbnailTransformation);
                } else if (builderThumbnail instanceof BitmapRequestBuilder) {
                    ((BitmapRequestBuilder) builderThumbnail).transform(thumbnailTransformation);
                }
            }
            if (diskCacheStrategy != null) {
                builderThumbnail.diskCacheStrategy(diskCacheStrategy);
            }

            // Thumbnails animate only with an explicit animation; crossfade settings are never
            // used here.
            if (animation != null) {
                builderThumbnail = builderThumbnail.animate(animation);
            } else {
                builderThumbnail = builderThumbnail.dontAnimate();
            }

            // The thumbnail reports through its own LoadRequestListener, so its outcomes are
            // reported separately from the main image.
            builderThumbnail.listener(new Builder.LoadRequestListener(loadCallbackBean, listener, loadMonitorListener));

            // 透传请求头
            if (loadCallbackBean != null && requestHeaders != null) {
                loadCallbackBean.requestHeaders = requestHeaders;
            }

            // Attached last, after all thumbnail settings are applied to builderThumbnail.
            requestBuilder.thumbnail(builderThumbnail);
        }

        private ThumbnailBuilder setThumbnailAnimation(Animation animation) {
            this.animation = animation;
            return this;
        }

        public ThumbnailBuilder thumbnailDiskCache(DiskCacheStrategy strategy) {
            this.diskCacheStrategy = strategy;
            return this;
        }

        public ThumbnailBuilder thumbnailCacheConfig(CacheConfig cacheConfig) {
            this.cacheConfig = cacheConfig;
            return this;
        }

        public ThumbnailBuilder thumbnailCacheConfigId(int typeId) {
            this.cacheConfig = CacheConfigFactory.fromId(typeId);
            return this;
        }

        public ThumbnailBuilder thumbnailSignature(String signature) {
            this.signatureKey = new com.bumptech.glide.signature.StringSignature(signature);
            return this;
        }

        public ThumbnailBuilder thumbnailDontAnimate() {
            return setThumbnailAnimation(null);
        }

        public ThumbnailBuilder thumbnailFade() {
            return thumbnailFadeDuration(200);
        }

        public ThumbnailBuilder thumbnailFadeDuration(int duration) {
            Animation animation = null;
            if (duration > 0) {
                // Falls back to the application context because a ThumbnailBuilder is normally
                // constructed without one.
                animation = AnimationUtils.loadAnimation(context != null ? context : NewBaseApplication.getContext(), R.anim.fade_in);
                animation.setDuration(duration);
            }

            return setThumbnailAnimation(animation);
        }

        public ThumbnailBuilder setThumbnailListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * setOverrideSize and setDecodeSize set the same two fields, so the later call wins.
         */
        public ThumbnailBuilder setOverrideSize(int width, int height) {
            this.thumbnailWidth = width;
            this.thumbnailHeight = height;
            return this;
        }

        public ThumbnailBuilder setDecodeSize(int width, int height) {
            this.thumbnailWidth = width;
            this.thumbnailHeight = height;
            return this;
        }

        /**
         * These overrides keep calls made through the Builder type writing thumbnail settings; for
         * example, override(100, 100) sets the thumbnail size, not decodeWidth.
         */
        @Override
        public Builder cacheConfig(int typeId) {
            return thumbnailCacheConfigId(typeId);
        }

        @Override
        public Builder cacheConfig(CacheConfig cacheConfig) {
            return thumbnailCacheConfig(cacheConfig);
        }

        public ThumbnailBuilder setIgnoreComponentPackage() {
            ignoreComponentPackage = true;
            return this;
        }

        @Override
        public Builder decodeDesiredSize(int width, int height) {
            return setDecodeSize(width, height);
        }

        @Override
        public Builder diskCacheStrategy(DiskCacheStrategy strategy) {
            return thumbnailDiskCache(strategy);
        }

        @Override
        public Builder dontAnimate() {
            return thumbnailDontAnimate();
        }

        @Override
        public Builder fade() {
            return thumbnailFade();
        }

        @Override
        public Builder fade(int duration) {
            return thumbnailFadeDuration(duration);
        }

        @Override
        public Builder ignoreComponentPackage() {
            return setIgnoreComponentPackage();
        }

        @Override
        public Builder listener(Listener listener) {
            return setThumbnailListener(listener);
        }

        @Override
        public Builder override(int width, int height) {
            return setOverrideSize(width, height);
        }

        @Override
        public Builder signature(String signature) {
            return thumbnailSignature(signature);
        }
    }

    /**
     * 预加载图片的URL映射表，key是cdn链接，value是原图片链接
     */
    private static final HashMap<String, String> preloadUrlMap = new HashMap<>(8);

    /**
     * Standard Android density buckets in dpi, for example XXHIGH at 480; inDensity stores the
     * chosen value on the Builder.
     */
    public enum ImageDensity {
        LOW(120), MEDIUM(160), HIGH(240), XHIGH(320), XXHIGH(480), XXXHIGH(640);
        private final int dpi;

        ImageDensity(int dpi) {
            this.dpi = dpi;
        }
    }
}
