/*
 * Adds watermarks to images on the client. buildWatermarkInfo parses a watermark directive out of
 * an image URL into a WatermarkInfo, and drawWatermark paints the referenced watermark image over
 * a bitmap, scaled to its width and placed at the top or bottom. The watermark bitmap is looked up
 * in an in-memory map, then in a 5 MB disk LRU cache, then fetched through a CDN client. Misses go
 * through one WatermarkDecodeTask per watermark URL on the IO pool, and callers wait at most 3
 * seconds for it. A shared failure counter, raised and reset by callers, turns parsing off after
 * five failures.
 */
package com.valdanor.pinduoduo.glide.localwatermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.fork.ForkUtil;
import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.util.Util;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestOptions;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.component.ComponentCdnProvider;
import com.valdanor.pinduoduo.glide.component.ComponentUrlChecker;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class WatermarkManager {
    /**
     * Decoded watermark bitmaps keyed by watermark URL; disk and CDN loads add entries and
     * drawWatermark reads them.
     */
    private final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * Scaled copies of watermarks, matched by URL plus target width and height; copy-on-write lets
     * draws iterate while other threads append.
     */
    private final List<ScaledBitmapEntry> scaledBitmaps = new CopyOnWriteArrayList<>();
    /**
     * In-flight decode per watermark URL, so concurrent draws of one watermark share a single
     * fetch; each task removes itself when done.
     */
    private final Map<String, WatermarkDecodeTask> decodeTasks = new ConcurrentHashMap<>();
    /**
     * Counts failures reported by callers; buildWatermarkInfo returns null once it reaches 5.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);

    private static WatermarkManager sInstance;
    private CdnClient cdnClient;
    private DiskLruCache diskCache;

    private WatermarkManager() {
    }

    /**
     * The holder class creates the instance once on first use; sInstance only keeps the reference.
     */
    public static WatermarkManager getInstance() {
        if (sInstance == null) {
            sInstance = InstanceHolder.INSTANCE;
        }
        return sInstance;
    }

    /**
     * Linear scan; an entry matches only when width, height and URL all match, so each distinct
     * scaled size is kept separately.
     */
    private ScaledBitmapEntry findScaledBitmap(String url, int width, int height) {
        Iterator<ScaledBitmapEntry> iterator = NullSafeOps.safeListIterator(scaledBitmaps);
        while (iterator.hasNext()) {
            ScaledBitmapEntry entry = iterator.next();
            int entryWidth = entry.width;
            int entryHeight = entry.height;
            if (width == entryWidth && height == entryHeight && NullSafeOps.safeStringEquals(entry.url, url)) {
                return entry;
            }
        }
        return null;
    }

    private void cacheScaledBitmap(String url, int width, int height, Bitmap bitmap) {
        ScaledBitmapEntry entry = new ScaledBitmapEntry();
        entry.width = width;
        entry.height = height;
        entry.url = url;
        entry.bitmap = bitmap;
        scaledBitmaps.add(entry);
    }

    /**
     * Opens the cache lazily, once, under the lock; a null result is not stored, so a later call
     * tries again.
     */
    private synchronized DiskLruCache getDiskCache(Context context) throws IOException {
        if (diskCache == null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                File dir = new File(cacheDir, "watermark_image_disk_cache");
                // mkdirs returns false when the directory already exists, so failure is reported
                // only when the path is missing or is not a directory.
                if (!dir.mkdirs() && (!NullSafeOps.safeFileExists(dir) || !dir.isDirectory())) {
                    Logger.w("Image.WatermarkManager", "cacheDir.mkdirs() failed");
                    return null;
                } else {
                    // App version 1, one file per entry and a limit of 5 * 1024 * 1024 = 5242880
                    // bytes.
                    diskCache = DiskLruCache.open(dir, 1, 1, 1024 * 1024 * 5);
                }
            } else {
                return null;
            }
        }
        return diskCache;
    }

    /**
     * Stores the raw fetched bytes so later loads can skip the network; every exception is logged
     * and dropped.
     */
    private void putToDiskCache(Context context, long loadId, String wmUrl, byte[] bitmapBytes) {
        try {
            // Entries are keyed by the SHA-256 hex of the URL bytes, the same key getFromDiskCache
            // computes.
            String key = Util.sha256BytesToHex(wmUrl.getBytes());
            DiskLruCache cache = getDiskCache(context);
            if (cache == null) {
                return;
            }
            // edit can return null, for example while another edit of the same key is open; the
            // write is then skipped and logged.
            DiskLruCache.Editor editor = cache.edit(key);
            if (editor != null) {
                try {
                    boolean writeResult = writeByteDataToFile(editor.getFile(0), bitmapBytes);
                    if (writeResult) {
                        editor.commit();
                    } else {
                        Logger.w("Image.WatermarkManager", "putToDiskCache failed, writeResult false, %s", formatLogInfo(loadId, wmUrl));
                    }
                } finally {
                    // Releases the editor when the write failed or threw; after a commit there is
                    // nothing to undo.
                    editor.abortUnlessCommitted();
                }
            } else {
                Logger.w("Image.WatermarkManager", "putToDiskCache failed, editor = null, %s", formatLogInfo(loadId, wmUrl));
            }
        } catch (Exception e) {
            Logger.w("Image.WatermarkManager", "putToDiskCache failed, %s", formatLogInfo(loadId, wmUrl));
        }
    }

    /**
     * Returns false on IOException so putToDiskCache leaves the entry uncommitted.
     */
    private boolean writeByteDataToFile(File file, byte[] bitmapBytes) {
        try {
            // The stream is closed whether or not the write succeeds.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                os.write(bitmapBytes, 0, bitmapBytes.length);
            } finally {
                os.close();
            }
            return true;
        } catch (IOException e) {
            Logger.w("Image.WatermarkManager", "Failed to writeByteDataToFile e:" + e);
            return false;
        }
    }

    /**
     * Returns the entry's first file, or null on a miss, when no cache can be opened, or on any
     * exception.
     */
    private File getFromDiskCache(Context context, long loadId, String wmUrl) {
        File result = null;
        try {
            String key = Util.sha256BytesToHex(wmUrl.getBytes());
            DiskLruCache cache = getDiskCache(context);
            if (cache == null) {
                return null;
            }
            DiskLruCache.Value value = cache.get(key);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (Exception e) {
            Logger.w("Image.WatermarkManager", "getFromDiskCache failed, %s", formatLogInfo(loadId, wmUrl));
        }
        return result;
    }

    private String formatLogInfo(long loadId, String wmUrl) {
        return SafeCalls.formatSafely("loadId:%d, watermarkUrl:%s", loadId, wmUrl);
    }


    /**
     * Requires a non-null url. Returns null unless the URL holds both the watermark marker and
     * /_client/palm, fewer than five failures are counted, gravity south or north is present, and
     * the encoded segment decodes to more than one byte starting with http.
     */
    public WatermarkInfo buildWatermarkInfo(String url, StringCallback key) {
        if (url.contains("watermark/1/blogo/2/image/") && url.contains("/_client/palm")) {
            if (failCount.get() >= 5) {
                //发生5次异常，就不要在给图片加水印了
                return null;
            }

            WatermarkInfo info = new WatermarkInfo();
            if (key != null) {
                info.loadId = key.loadId;
            }
            info.key = key;
            // The full URL is kept before the marker is stripped; WatermarkTransformation uses it
            // as its id.
            info.base64Watermark = url;

            // After the marker is removed, the segment where the marker stood is the encoded watermark URL.
            // For "watermark/1/blogo/2/image/XYZ/gravity/south", remain is "XYZ".
            int start = url.indexOf("watermark/1/blogo/2/image/");
            url = url.replace("watermark/1/blogo/2/image/", "");
            // start was taken before the replace, so in the stripped URL the encoded segment
            // begins at that same index and ends at the next slash; with no slash after it the
            // method returns null.
            int i = url.indexOf("/", start);
            if (i != -1) {
                String remain = SafeOperations.safeSubstringRange(url, start, i);
                // Gravity is searched anywhere in the stripped URL, and south is checked first.
                if (url.contains("gravity/south")) {
                    info.gravity = WatermarkGravity.SOUTH;
                } else if (url.contains("gravity/north")) {
                    info.gravity = WatermarkGravity.NORTH;
                } else {
                    return null;
                }

                // URL-safe Base64 decode of the segment; new String uses the platform default
                // charset.
                byte[] contentBytes = ForkUtil.decodeBase64UrlSafe(remain);
                if (contentBytes != null && contentBytes.length > 1) {
                    info.wmUrl = new String(contentBytes);
                    if (!info.wmUrl.startsWith("http")) {
                        return null;
                    }
                } else {
                    return null;
                }
                return info;
            }
        }
        return null;
    }

    /**
     * Returns true if the watermark is already in memory or was just decoded from disk into
     * memory; false on a disk miss or decode failure, leaving the fetch to the caller.
     */
    public boolean loadFromDiskCache(Context context, WatermarkInfo watermarkInfo) {
        String wmUrl = watermarkInfo.wmUrl;
        long loadId = watermarkInfo.loadId;
        Bitmap bitmap = (Bitmap) NullSafeOps.safeMapGet(bitmapCache, wmUrl);
        if (bitmap != null) {
            return true;
        }
        File file = getFromDiskCache(context, loadId, wmUrl);
        if (file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoding as ARGB_8888 keeps an alpha channel for the watermark.
            Bitmap diskCacheBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (diskCacheBitmap != null) {
                NullSafeOps.safeMapPut(bitmapCache, wmUrl, diskCacheBitmap);
                Logger.i("Image.WatermarkManager", "decode from cache success, %s", formatLogInfo(loadId, wmUrl));
                return true;
            } else {
                Logger.w("Image.WatermarkManager", "decode from cache failed, %s", formatLogInfo(loadId, wmUrl));
            }
        }

        return false;
    }

    public boolean isBitmapCached(String url) {
        return NullSafeOps.safeMapGet(bitmapCache, url) != null;
    }

    /**
     * Draws onto toTransform itself and returns it, so the bitmap must be mutable. A memory miss
     * waits up to 3 seconds on the shared decode task; timeout, interruption and errors inside the
     * task propagate, and a null result raises IllegalStateException.
     */
    public Bitmap drawWatermark(Bitmap toTransform, WatermarkInfo watermarkInfo) throws InterruptedException, ExecutionException, TimeoutException {
        String url = watermarkInfo.wmUrl;
        Bitmap watermarkBitmap;
        if (isBitmapCached(url)) {
            watermarkBitmap = (Bitmap) NullSafeOps.safeMapGet(bitmapCache, url);
        } else {
            WatermarkDecodeTask task = submitDecodeTask(watermarkInfo);
            watermarkBitmap = task.get(3, TimeUnit.SECONDS);
        }

        if (watermarkBitmap == null) {
            throw new IllegalStateException("watermarkBitmap is null");
        }

        int width = toTransform.getWidth();
        int height = toTransform.getHeight();

        int bitmapWidth = watermarkBitmap.getWidth();
        int bitmapHeight = watermarkBitmap.getHeight();

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Canvas canvas = new Canvas(toTransform);
        // Same width: drawn unscaled, at the top unless gravity is south, where its bottom edge
        // meets the image's bottom edge.
        if (width == bitmapWidth) { //不用进行缩放
            if (!"south".equals(watermarkInfo.gravity)) {
                canvas.drawBitmap(watermarkBitmap, 0.0F, 0.0F, paint);
            } else { //south位于下方
                canvas.drawBitmap(watermarkBitmap, 0.0F, height - bitmapHeight, paint);
            }
        } else {
            // The scale matches the watermark width to the image; e.g. a 1080-wide image and a
            // 540x60 watermark give 2.0, a 1080x120 copy, and for south y = height - 120.
            float scale = (width * 1.0F) / bitmapWidth;
            int targetWidth = (int) (bitmapWidth * scale);
            int targetHeight = (int) (bitmapHeight * scale);
            Bitmap bitmap = null;
            // A scaled copy is built once per URL and target size and reused for later images of
            // the same width.
            ScaledBitmapEntry entry = findScaledBitmap(url, targetWidth, targetHeight);
            if (entry != null) {
                bitmap = entry.bitmap;
            } else {
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas temp = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                temp.drawBitmap(watermarkBitmap, matrix, paint);
                cacheScaledBitmap(url, targetWidth, targetHeight, bitmap);
            }
            // Any gravity other than south, null included, draws at the top.
            if (!"south".equals(watermarkInfo.gravity)) {
                canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
            } else {
                canvas.drawBitmap(bitmap, 0.0F, height - targetHeight, paint);
            }
        }
        return toTransform;
    }

    /**
     * Synchronized so the lookup and insert happen together: callers racing on one URL get the
     * same task, and only the first one submits it to the IO pool.
     */
    public synchronized WatermarkDecodeTask submitDecodeTask(WatermarkInfo watermarkInfo) {
        WatermarkDecodeTask task = (WatermarkDecodeTask) NullSafeOps.safeMapGet(decodeTasks, watermarkInfo.wmUrl);
        if (task == null) {
            task = new WatermarkDecodeTask(watermarkInfo);
            NullSafeOps.safeMapPut(decodeTasks, watermarkInfo.wmUrl, task);
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WatermarkManager#decode", task);
        }
        return task;
    }

    /**
     * Future that resolves the watermark bitmap from memory or disk via loadFromDiskCache,
     * otherwise from a CDN fetch that is decoded, kept in memory and written to disk.
     */
    public class WatermarkDecodeTask extends FutureTask<Bitmap> {
        public WatermarkDecodeTask(WatermarkInfo watermarkInfo) {
            super(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    long startTs = com.bumptech.glide.util.LogTime.getLogTime();
                    String wmurl = watermarkInfo.wmUrl;

                    try {
                        boolean diskCacheResult = loadFromDiskCache(NewBaseApplication.getContext(), watermarkInfo);
                        if (diskCacheResult) {
                            // A true result means the bitmap is in the map, either already there
                            // or just decoded from disk.
                            return (Bitmap) NullSafeOps.safeMapGet(bitmapCache, wmurl);
                        } else {
                            CdnRequestOptions options = new CdnRequestOptions();
                            options.timeout = watermarkInfo.loadId;
                            byte[] bantData = getCdnClient().createDataFetcher(wmurl, options).fetchBytes();
                            // Null or empty bytes return null, which drawWatermark turns into an
                            // IllegalStateException.
                            if (bantData != null && bantData.length > 0) {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bantData, 0, bantData.length, opt);
                                if (bitmap != null) {
                                    bitmapCache.put(wmurl, bitmap);
                                }
                                putToDiskCache(NewBaseApplication.getContext(), watermarkInfo.loadId, wmurl, bantData);
                                return bitmap;
                            } else {
                                return null;
                            }
                        }
                    } finally {
                        Logger.i("Image.WatermarkManager", "watermarkDecodeTask finish, cost:%d, watermarkInfo:%s", com.bumptech.glide.util.LogTime.getElapsedMillis(startTs), watermarkInfo);
                        // Removing the task in finally lets the next miss start a fresh task;
                        // after a successful load the bitmap is in bitmapCache, so that new task
                        // returns from memory.
                        decodeTasks.remove(wmurl);
                    }
                }
            });
        }
    }

    /**
     * Built on first use with the image business type, the component URL checker and fetcher
     * factory, and a default host taken from BusinessProxy.getVersion.
     */
    public CdnClient getCdnClient() {
        if (cdnClient == null) {
            cdnClient = new CdnClient.Builder()
                    .setContext(NewBaseApplication.getContext())
                    .setBusinessType("image")
                    .setFetchPolicy(new ComponentUrlChecker())
                    .setDefaultHost(BusinessProxy.getVersion())
                    .setFetcherFactory(new ComponentCdnProvider())
                    .setDebug(ImageFlowControl.getInstance().isDebug())
                    .build();
        }

        return cdnClient;
    }

    /**
     * Called by WatermarkTransformation after a successful draw, so only failures with no success
     * between them add up to the limit of 5.
     */
    public void resetFailCount() {
        failCount.set(0);
    }

    /**
     * Called after a failed draw; at 5, buildWatermarkInfo stops returning watermark info.
     */
    public void incrementFailCount() {
        failCount.incrementAndGet();
    }

    /**
     * Class initialization runs once, on first access, so every thread sees the same instance.
     */
    private static class InstanceHolder {
        static final WatermarkManager INSTANCE = new WatermarkManager();
    }
}
