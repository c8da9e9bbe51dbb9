/*
 * Configures and extends the image loading library. a(Context, h_2) sizes and builds the disk
 * caches, sets the decode format, thread counts, cache key factory and load monitor, and schedules
 * background work. b(Context, Glide) registers a model loader, the WebP decoder config supplier
 * and the per-URL image loader supplier, all backed by BusinessProxy. Slow work leaves the
 * configuring thread: cache pre-creation goes to the IO pool, pre-connection to a delayed task and
 * sampling checks to a shared handler, so each may finish after a() returns.
 */
package com.valdanor.pinduoduo.glide.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.e.a_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.h.e;
import com.bumptech.glide.h.k;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.engine.disk.impl.g;
import com.bumptech.glide.load.engine.b_2;
import com.bumptech.glide.load.resource.c.j;
import com.bumptech.glide.load.resource.c.m;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.category.relation.WebImageRelationCache;
import com.valdanor.pinduoduo.glide.cdn.OkHttpProvider;
import com.valdanor.pinduoduo.glide.component.ComponentModelLoader;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.glide.monitor.LoadMonitorManager;
import com.valdanor.pinduoduo.glide.monitor.ReportIdManager;
import com.valdanor.pinduoduo.glide.monitor.RunnableMonitor;
import com.valdanor.pinduoduo.glide.util.TitanConfig;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ai;

public class PddGlideModule implements a_2 {
    /**
     * Divides the first element of k.z() by 1024^3 (1073741824) and calls the device small when
     * the ratio is strictly between 0 and 16; e.g. 8589934592 gives 8.0, so true, while 0 gives
     * false.
     */
    private boolean isSmallMemoryDevice() {
        float max = 1024 * 1024 * 1024;
        long[] memInfo = k.z();
        float total = NullSafeOps.safeLongArrayGet(memInfo, 0) / (float) max;
        return total < 16 && total > 0;
    }

    /**
     * Runs createDiskCache on the Image IO pool so opening cache files does not block the
     * configuring thread.
     */
    private void preCreateDiskCache(g cacheType, b_2.b_3 diskCacheProvider) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "GlideModule#createDiskCache", () -> createDiskCache(diskCacheProvider, cacheType));
    }

    private static void createDiskCache(b_2.b_3 diskCacheProvider, g cacheType) {
        //防止预创建失败，不影响正常请求逻辑
        try {
            // Asks the provider for its cache and calls b() on it only when it is the a_2 type;
            // any exception is just logged with the cache type.
            com.bumptech.glide.load.engine.b.b_2 diskCache = diskCacheProvider.a();
            if (diskCache instanceof com.bumptech.glide.load.engine.b.a_2) {
                ((com.bumptech.glide.load.engine.b.a_2) diskCache).b();
            }
        } catch (Exception e) {
            Logger.e("Image.PddGlideModule", "preCreateDiskLruCache throw:%s, dirType:%s", e, cacheType);
        }
    }

    private static void preConnectDomains() {
        List<String> preConnectDomainList = ImageConfigManager.getInstance().getPreConnectDomainList();
        if(preConnectDomainList != null) {
            for (String host : preConnectDomainList) {
                // IOException is caught per host, so one failing host does not stop the rest.
                try {
                    long startTs = e.c();
                    String url = "https://" + host + "/notdel.jpg";
                    String requestUrl = (String) CdnClient.getSharedPreheatStrategy().preheat("image", url, host).second;

                    ai request = new ai.a_2()
                            .m(requestUrl)
                            .y();
                    // The status code is read and then the response is closed, so the connection
                    // is released even if reading throws.
                    int responseCode = readCodeAndClose(OkHttpProvider.getInstance().getClient().aL(request).execute(), response -> response.p());

                    Logger.i("Image.PddGlideModule", "preConnect url:%s, response:%d, cost:%d", requestUrl, responseCode, e.d(startTs));
                } catch (IOException e) {
                    Logger.i("Image.PddGlideModule", "preConnect throw:" + e);
                }
            }
        }
    }

    private interface ResponseCodeReader<T> {
        int read(T response);
    }

    /**
     * try-with-resources closes the response after reader returns or throws; an IOException from
     * close propagates to the caller.
     */
    private static <T extends Closeable> int readCodeAndClose(T response, ResponseCodeReader<T> reader) throws IOException {
        try (T r = response) {
            return reader.read(r);
        }
    }

    @Override
    public void a(Context context, h_2 builder) {
        BusinessProxy.clearCache();

        int diskCacheSize;
        int defaultDiskCacheSize = ImageConfigManager.getInstance().getDefaultCacheSize();
        if (isSmallMemoryDevice()) {
            //小磁盘机型的外存缓存在30MB
            int smallMemoryDiskCache = 30720;
            // The config value is multiplied by 1024, so it is read in units of 1024 bytes; e.g. a
            // default of 51200 is capped to 30720, giving 31457280 bytes, while 20480 stays as is,
            // giving 20971520.
            diskCacheSize = (defaultDiskCacheSize < smallMemoryDiskCache ? defaultDiskCacheSize : smallMemoryDiskCache) * 1024;
            Logger.i("Image.PddGlideModule", "use storage opt byte cacheSize:" + diskCacheSize);
        } else {
            diskCacheSize = defaultDiskCacheSize * 1024;
            Logger.i("Image.PddGlideModule", "default glide byte cacheSize:" + diskCacheSize);
        }
        // The Titan branch only sets the default cache, with its own directory name; the
        // relation-cache factory, skip flag, permanent cache, pre-creation and pre-connection
        // below run only outside Titan.
        if (TitanConfig.isTitanEnabled()) {
            //titan下使用独立的磁盘缓存目录名
            builder.a(new com.bumptech.glide.load.engine.b.a.e(context, diskCacheSize, g.DEFAULT, "titan_image_disk_cache"));
            Logger.i("Image.PddGlideModule", "titan independent disk cache dir");
        } else {
            // Installs a factory that returns WebImageRelationCache for every disk cache name
            // except image_permanent_disk_cache, which gets null.
            com.bumptech.glide.b.a.b_2.a(new com.bumptech.glide.b.a.b_2.a_2() {
                @Override
                public com.bumptech.glide.b.a.a_2 a(String diskCacheName) {
                    if (NullSafeOps.safeStringEquals("image_permanent_disk_cache", diskCacheName)) {
                        return null;
                    }
                    return new WebImageRelationCache(diskCacheName);
                }
            });

            // The same AB flag goes to the library and gates both pre-creation calls, so when it
            // is set no cache is opened ahead of time here.
            boolean skipOpenDiskCache = AbTest.isTrue("ab_skip_open_disk_cache", false);
            com.bumptech.glide.load.engine.b.a_2.a(skipOpenDiskCache);

            com.bumptech.glide.load.engine.b.a.e diskCacheFactory = new com.bumptech.glide.load.engine.b.a.e(context, diskCacheSize, g.DEFAULT);
            // The same provider object goes to the builder and to preCreateDiskCache, so
            // pre-creation works on the instance the builder holds.
            com.bumptech.glide.load.engine.b.a.f diskCacheProvider = new com.bumptech.glide.load.engine.b.a.f(diskCacheFactory);
            builder.a(diskCacheFactory).b(diskCacheProvider);

            //预先创建图片缓存
            if (!skipOpenDiskCache) {
                preCreateDiskCache(g.DEFAULT, diskCacheProvider);
            }

            // The permanent cache gets its own factory and provider, sized by g_2.b().U for the
            // PERMANENT type.
            long permanentSize = g_2.b().U(g.PERMANENT);
            com.bumptech.glide.load.engine.b.a.f permanentCacheProvider = new com.bumptech.glide.load.engine.b.a.f(new com.bumptech.glide.load.engine.b.a.e(context, permanentSize, g.PERMANENT));
            builder.c(permanentCacheProvider);

            //预先创建永久缓存
            if (!skipOpenDiskCache) {
                preCreateDiskCache(g.PERMANENT, permanentCacheProvider);
            }

            // Pre-connection runs once, after the configured delay, and only when config enables
            // it.
            if (ImageConfigManager.getInstance().isPreConnectEnabled()) {
                ThreadPool.getInstance().delayTask(ThreadBiz.Image, "GlideModule#preConnect", () -> {
                    preConnectDomains();
                }, ImageConfigManager.getInstance().getPreConnectDelay());
            }
        }

        builder.g(com.bumptech.glide.load.a_2.PREFER_ARGB_8888);

        int diskCoreThreads = ImageConfigManager.getInstance().getDiskCoreThreads();
        int glideCoreThreads = ImageConfigManager.getInstance().getGlideCoreThreads();
        // Thread counts come from config; RunnableMonitor and the BusinessProxy cache key factory
        // go to the builder in the same chain.
        builder.h(RunnableMonitor.getInstance()).d(diskCoreThreads)
                .f(BusinessProxy.getCacheKeyFactory())
                .e(glideCoreThreads);

        com.bumptech.glide.monitor.c.a().b(LoadMonitorManager.getInstance());

        // Sampling decisions are made off the configuring thread; until this runnable runs,
        // LoadMonitorManager keeps whatever report and verbose flags it had before.
        HandlerBuilder.generateShare(ThreadBiz.Image).noLog().build().post("PddGlideModule#applyOptions", new Runnable() {
            @Override
            public void run() {
                long startMs = e.c();

                boolean isHitCmtSampling = ITracker.PMMReport().f(ReportType2.CUSTOM_REPORT, ReportIdManager.getReportIdD());
                boolean isHitStaticResSampling = ITracker.PMMReport().f(ReportType2.IMAGE_RESOURCE_REPORT, ReportType2.IMAGE_RESOURCE_REPORT.getCode());
                Logger.i("Image.PddGlideModule", "isHitCmtSampling:" + isHitCmtSampling + ", isHitStaticResSampling:" + isHitStaticResSampling + ", cost:" + e.d(startMs));

                // A custom-report sample hit turns reporting on; an image-resource sample hit
                // turns verbose output on.
                LoadMonitorManager.getInstance().setReportEnabled(isHitCmtSampling);
                LoadMonitorManager.getInstance().setVerboseEnabled(isHitStaticResSampling);

            }
        });

        ImageFlowControl.getInstance();
    }

    @Override
    public void b(Context context, Glide glide) {
        // Routes models of type com.bumptech.glide.load.b.e to ComponentModelLoader, producing
        // InputStream data.
        glide.register(com.bumptech.glide.load.b.e.class, InputStream.class, new ComponentModelLoader.Factory(context));

        // Both suppliers below call BusinessProxy on each request, so they return what it holds at
        // that moment; the second one picks a loader per URL.
        Glide.setWebpDecoderFactory(new com.bumptech.glide.i.b_2.a_2() {
            @Override
            public com.bumptech.glide.i.a_2 a() {
                return BusinessProxy.getGlideConfig();
            }
        });

        j.a(new j.a_2() {
            @Override
            public m a(String url) {
                return BusinessProxy.getImageLoader(url);
            }
        });
    }
}
