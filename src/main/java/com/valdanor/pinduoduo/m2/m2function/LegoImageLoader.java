/*
 * Implements image operations called from scripts: each public static op reads its arguments from
 * the ExpressionContext through OpDispatcher and pushes exactly one result back onto it. A request
 * is a table with keys such as url, watermark, imageSize, width, height, radius and sigma.
 * createImageBuilder turns one request into a GlideUtils builder, and preloadImage adds a cache
 * policy chosen by the options key "destination" before starting the preload; data URIs take a
 * separate base64 path instead. Script callbacks always run on the main thread through
 * LegoHandler.runOnMain, and the disk-cache lookup in queryImageSize runs through runOnLego. No
 * state is kept between calls: per-call counters and lists live only in the listeners that capture
 * them.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.cache.MemoryCacheInfo;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.bitmap.RoundedBitmapUtils;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.lego.ops.LegoOpFunctions;

public class LegoImageLoader {

    /**
     * Argument 0 is an array of request tables and optional argument 1 an options table; pushes an
     * array holding one string per request, in request order, each produced by
     * LegoOpFunctions.fetchImage.
     */
    public static void fetchImagesBase64(ExpressionContext expressionContext, LegoContext context) {
        JsValue requestList = OpDispatcher.getArg(0, expressionContext);
        int argSize = OpDispatcher.getArgCount(expressionContext);
        JsValue options = null;
        if (argSize > 1) {
            options = OpDispatcher.getArg(1, expressionContext);
        }
        // Presized to the request count because exactly one entry is appended per request.
        JsValue resultList = JsValue.newPresizedArrayWithPrototype(requestList.arraySize, expressionContext);
        // Stays 0 when there are no options, the options have no table map, or the map has no
        // "destination" key.
        int destination = 0;
        if (options != null) {
            Map<Object, JsValue> optionsMap = options.getTableMap();
            JsValue destinationV = optionsMap != null ? (JsValue) NullSafeOps.safeMapGet(optionsMap, "destination") : null;
            if (destinationV != null) {
                destination = destinationV.toInt();
            }
        }
        // fetchImage takes these values by position, so the order of both key arrays must match
        // what it expects.
        final String[] propsToFetchKeys = {"url", "watermark", "imageSize"};
        final String[] paramsToFetchKeys = {"width", "height", "radius", "sigma"};
        // Reused for every request; each loop below overwrites every slot, so no value carries
        // over from the previous request.
        final String[] propsToFetch = new String[propsToFetchKeys.length];
        final double[] paramsToFetch = new double[paramsToFetchKeys.length];
        for (int i = 0; i < requestList.arraySize; i++) {
            JsValue requestKeys = (JsValue) requestList.arrayPart[i];
            Map<Object, JsValue> requestMap = requestKeys.getTableMap();
            String result = "";
            // With no context nothing is fetched, and "" is still appended so result positions
            // stay aligned with requests.
            if (context != null) {
                for (int idx = 0; idx < propsToFetchKeys.length; idx++) {
                    JsValue tmp = (JsValue) NullSafeOps.safeMapGet(requestMap, propsToFetchKeys[idx]);
                    // A missing string key becomes "" and, in the next loop, a missing number key
                    // becomes 0.0.
                    propsToFetch[idx] = tmp != null ? tmp.getStringValue() : "";
                }
                for (int idx = 0; idx < paramsToFetchKeys.length; idx++) {
                    JsValue tmp = (JsValue) NullSafeOps.safeMapGet(requestMap, paramsToFetchKeys[idx]);
                    paramsToFetch[idx] = tmp != null ? tmp.toDouble() : 0.0d;
                }
                result = LegoOpFunctions.fetchImage(context, propsToFetch, paramsToFetch, destination);
            }
            resultList.appendFast(new JsValue(result));
        }
        OpDispatcher.pushValue(resultList, expressionContext);
    }

    /**
     * When the flag is set, this delegates entirely to fetchImagesBase64. Otherwise it starts a
     * preload for each request and pushes, in order, the string preloadImage returned for it.
     */
    public static void fetchImagesAsync(ExpressionContext expressionContext, LegoContext context) {
        if(LegoAbFlags.isUseNewOpFunction6990()){
            fetchImagesBase64(expressionContext, context);
            return;
        }
        JsValue requestList = OpDispatcher.getArg(0, expressionContext);
        int argSize = OpDispatcher.getArgCount(expressionContext);
        JsValue options = null;
        if (argSize > 1) {
            options = OpDispatcher.getArg(1, expressionContext);
        }
        JsValue resultList = JsValue.newPresizedArrayWithPrototype(requestList.arraySize, expressionContext);
        for (int i = 0; i < requestList.arraySize; i++) {
            JsValue requestKeys = (JsValue) requestList.arrayPart[i];
            // Used only to log successful loads; failures are ignored, and the script learns
            // nothing about completion.
            GlideUtils.Listener listener = new GlideUtils.Listener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    LegoLog.info("LegoV8.fchImg", "fetchImage success: " + model);
                    return false;
                }
            };
            String subResult = preloadImage(context, listener, requestKeys, options);
            resultList.appendFast(new JsValue(subResult));
        }
        OpDispatcher.pushValue(resultList, expressionContext);
    }

    /**
     * Arguments are the request array, a callback, and optional options at index 2. The result
     * array is pushed right away, and the callback later receives two arrays: the URLs that loaded
     * and the URLs that failed.
     */
    public static void fetchImagesWithCallback(ExpressionContext expressionContext, LegoContext context) {
        JsValue requestList = OpDispatcher.getArg(0, expressionContext);
        // Held as a duplicate because it is invoked after this op has returned.
        JsValue callback = JsValue.duplicate(OpDispatcher.getArg(1, expressionContext));
        int argSize = OpDispatcher.getArgCount(expressionContext);
        JsValue options = null;
        if (argSize > 2) {
            options = OpDispatcher.getArg(2, expressionContext);
        }
        JsValue resultList = JsValue.newPresizedArrayWithPrototype(requestList.arraySize, expressionContext);
        // Listeners may add and count from other threads, so copy-on-write lists and an atomic
        // counter are used rather than plain fields.
        CopyOnWriteArrayList<JsValue> successList = new CopyOnWriteArrayList<>();
        CopyOnWriteArrayList<JsValue> failureList = new CopyOnWriteArrayList<>();
        AtomicInteger finishedCount = new AtomicInteger(0);
        // Each request's listener bumps finishedCount once, and only the one that reaches count
        // fires the callback. A request that preloadImage skips, such as a data URI or an empty
        // url, never calls its listener, so it is counted as finished right away. An empty list
        // calls back with two empty lists.
        int count = requestList.arraySize;

        for (int i = 0; i < requestList.arraySize; i++) {
            JsValue requestKeys = (JsValue) requestList.arrayPart[i];
            GlideUtils.Listener listener = new GlideUtils.Listener() {
                @Override
                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                    // A model that is not a String is left out of the failure list but still
                    // counted below, so the callback still fires.
                    if (model instanceof String) {
                        failureList.add(new JsValue((String) model));
                    }
                    // With 3 requests the listener that brings the count to 3 is the only one that
                    // sees value == count, so the callback runs once.
                    int value = finishedCount.addAndGet(1);
                    if (value == count) {
                        // The lists are converted at the moment the last request finishes, so they
                        // hold every recorded URL.
                        JsValue[] ks = {JsValue.fromList(successList), JsValue.fromList(failureList)};
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    expressionContext.executeFunction(callback, ks);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    LegoLog.info("LegoV8.fchImg", "fetchImage success: " + model);
                    if (model instanceof String) {
                        successList.add(new JsValue((String) model));
                    }
                    int value = finishedCount.addAndGet(1);
                    if (value == count) {
                        JsValue[] ks = {JsValue.fromList(successList), JsValue.fromList(failureList)};
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    expressionContext.executeFunction(callback, ks);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    }
                    return false;
                }
            };
            String subResult = preloadImage(context, listener, requestKeys, options);
            // The counter is bumped only for an empty result, because short-circuiting skips
            // addAndGet otherwise. Example: requests [data URI, a, b] count 1 here, then the
            // listeners for a and b raise it to 2 and 3.
            if (TextUtils.isEmpty(subResult) && finishedCount.addAndGet(1) == count) {
                JsValue[] ks = {JsValue.fromList(successList), JsValue.fromList(failureList)};
                LegoHandler.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            expressionContext.executeFunction(callback, ks);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
            // The synchronous result still includes the empty string for skipped requests.
            resultList.appendFast(new JsValue(subResult));
        }
        // With no requests neither the loop nor any listener reaches count, so the callback is
        // fired here with two empty lists.
        if (count == 0) {
            JsValue[] ks = {JsValue.fromList(successList), JsValue.fromList(failureList)};
            LegoHandler.runOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        expressionContext.executeFunction(callback, ks);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        }
        // Pushed before any callback can run, because callbacks are always posted to the main
        // thread.
        OpDispatcher.pushValue(resultList, expressionContext);
    }

    /**
     * Argument 0 is a request table and optional argument 1 a callback. The pushed value comes
     * only from the memory cache, while the callback gets a size read from the disk cache on the
     * Lego thread, so the two answers can differ.
     */
    public static void queryImageSize(final ExpressionContext expressionContext, final LegoContext context) {
        JsValue requestKeys = OpDispatcher.getArg(0, expressionContext);
        Map<Object, JsValue> requestMap = requestKeys.getTableMap();

        JsValue request = (JsValue) NullSafeOps.safeMapGet(requestMap, "url");
        // Without a url the op pushes undefined and returns before the callback is scheduled, so
        // the callback never fires.
        if (request == null) {
            OpDispatcher.pushUndefined(expressionContext);
            return;
        }
        final String url = request.getStringValue();

        final JsValue callback;
        int argSize = OpDispatcher.getArgCount(expressionContext);
        if (argSize > 1) {
            callback = JsValue.duplicate(OpDispatcher.getArg(1, expressionContext));
        } else {
            callback = null;
        }

        // the callback receives the size read from the disk cache, or undefined
        if (callback != null) {
            // The file lookup and decoding run through runOnLego, and the result goes back to the
            // main thread for the callback.
            LegoHandler.runOnLego(new Runnable() {
                @Override
                public void run() {
                    String result = GlideUtils.getResourceFromSourceCache(context.getContext(), url);
                    // A missing cache entry, or a cached path whose file is gone, gives the
                    // callback undefined.
                    if (TextUtils.isEmpty(result) || !NullSafeOps.safeFileExists(new File(result))) {
                        JsValue[] ks = {JsValue.newUndefined()};
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    expressionContext.executeFunction(callback, ks);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is decoded to fill outWidth and outHeight; no pixel data is
                    // kept.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(result, options);
                    HashMap<JsValue, JsValue> map = new HashMap<>();
                    NullSafeOps.safeHashMapPut(map, new JsValue("width"), new JsValue(options.outWidth));
                    NullSafeOps.safeHashMapPut(map, new JsValue("height"), new JsValue(options.outHeight));
                    final JsValue[] ks = {JsValue.fromMap(map)};
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                expressionContext.executeFunction(callback, ks);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        // This synchronous answer is computed whether or not a callback was passed.
        MemoryCacheInfo memoryCacheInfo = GlideUtils.isInMemoryCache(context.getContext(), url);
        if (memoryCacheInfo.isInMemoryCache()) {
            HashMap<JsValue, JsValue> map = new HashMap<>();
            NullSafeOps.safeHashMapPut(map, new JsValue("width"), new JsValue(memoryCacheInfo.getWidth()));
            NullSafeOps.safeHashMapPut(map, new JsValue("height"), new JsValue(memoryCacheInfo.getHeight()));
            JsValue luaValue = JsValue.fromMap(map);
            OpDispatcher.pushValue(luaValue, expressionContext);
        } else {
            OpDispatcher.pushUndefined(expressionContext);
        }
    }

    /**
     * Returns "" when the request was handled as a data URI or has no usable url or context, and
     * in that case the listener is never attached. Otherwise it returns the string from preload().
     * fetchImagesWithCallback relies on this empty result to count a request as finished.
     */
    public static String preloadImage(LegoContext c, GlideUtils.Listener listener, JsValue requestKeys, JsValue options) {
        if (c != null && preloadBase64Image(c, requestKeys)) {
            return "";
        }
        GlideUtils.Builder builder = createImageBuilder(c, requestKeys);
        if (builder == null) {
            return "";
        }

        int destination = 0;
        if (options != null) {
            Map<Object, JsValue> optionsMap = options.getTableMap();
            JsValue destinationV = optionsMap != null ? (JsValue) NullSafeOps.safeMapGet(optionsMap, "destination") : null;
            if (destinationV != null) {
                destination = destinationV.toInt();
            }
        }

        // destination 1 skips the disk cache, 2 caches on disk but not in memory, and 0 or any
        // other value caches on disk with the memory cache left as the builder had it.
        switch (destination) {
            case 1:
                builder.diskCacheStrategy(DiskCacheStrategy.NONE);
                break;
            case 2:
                builder.diskCacheStrategy(DiskCacheStrategy.ALL).memoryCache(false);
                break;
            case 0:
            default:
                builder.diskCacheStrategy(DiskCacheStrategy.ALL);
        }
        return builder.listener(listener).preload();
    }

    /**
     * Returns null when url is missing or empty, or when the context has no Android context.
     * Otherwise it returns a builder already loaded with the url, applying watermark, sizing and
     * blur parameters from the request table.
     */
    public static GlideUtils.Builder createImageBuilder(LegoContext c, JsValue requestKeys) {
        Map<Object, JsValue> requestMap = requestKeys.getTableMap();
        JsValue urlV = (JsValue) NullSafeOps.safeMapGet(requestMap, "url");
        String url = urlV != null ? urlV.getStringValue() : null;
        if (TextUtils.isEmpty(url) || c.getContext() == null) {
            return null;
        }

        GlideUtils.Builder builder = GlideUtils.with(c.getContext()).priority(Priority.IMMEDIATE);

        JsValue watermark = (JsValue) NullSafeOps.safeMapGet(requestMap, "watermark");
        if (watermark != null) {
            builder.watermark(watermark.getStringValue());
        }

        // width arrives in script units and is converted to pixels only when positive; 0 or a
        // negative value leaves w at or below 0, so no width is set.
        double w = 0;
        JsValue width = (JsValue) NullSafeOps.safeMapGet(requestMap, "width");
        if (width != null) {
            w = width.toDouble();
            if (w > 0) {
                w = RpDpParser.toPixelFloat(w, c);
            }
        }

        JsValue sizeType = (JsValue) NullSafeOps.safeMapGet(requestMap, "imageSize");
        if (sizeType != null) {
            String type = sizeType.getStringValue();
            // "auto" applies the converted width, each screen-fraction value sets CDN parameters
            // instead of a width, and any other string applies neither.
            switch (type) {
                case "auto":
                    if (w > 0) {
                        builder.width((int) w);
                    }
                    break;
                case "quarter_screen":
                    builder.imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN);
                    break;
                case "third_screen":
                    builder.imageCDNParams(GlideUtils.ImageScreenSize.THIRD_SCREEN);
                    break;
                case "half_screen":
                    builder.imageCDNParams(GlideUtils.ImageScreenSize.HALF_SCREEN);
                    break;
                case "full_screen":
                    builder.imageCDNParams(GlideUtils.ImageScreenSize.FULL_SCREEN);
                    break;
                default:
                    break;
            }
        } else if (w > 0) {
            builder.width((int) w);
        }

        JsValue radius = (JsValue) NullSafeOps.safeMapGet(requestMap, "radius");
        if (radius != null) {
            double r = radius.toDouble();
            // Truncated toward zero, so a radius of 2.7 becomes 2, and the same holds for sigma
            // below.
            builder.gaussRadius((int) r);
        }

        JsValue sigma = (JsValue) NullSafeOps.safeMapGet(requestMap, "sigma");
        if (sigma != null) {
            double s = sigma.toDouble();
            builder.gaussSigma((int) s);
        }
        return builder.load(url);
    }

    /**
     * Returns true and starts a base64 preload only for a data URI when the Android context
     * exists. Width and height are converted with toPixels and stay 0 when absent. This is the
     * only path that uses height.
     */
    private static boolean preloadBase64Image(LegoContext c, JsValue requestKeys) {
        Map<Object, JsValue> requestMap = requestKeys.getTableMap();
        JsValue urlV = (JsValue) NullSafeOps.safeMapGet(requestMap, "url");
        String url = urlV != null ? urlV.getStringValue() : null;
        if (RoundedBitmapUtils.isDataUri(url) && c.getContext() != null) {
            int width = 0;
            JsValue widthV = (JsValue) NullSafeOps.safeMapGet(requestMap, "width");
            if (widthV != null) {
                width = RpDpParser.toPixels(widthV.toDouble(), c);
            }

            int height = 0;
            JsValue heightV = (JsValue) NullSafeOps.safeMapGet(requestMap, "height");
            if (heightV != null) {
                height = RpDpParser.toPixels(heightV.toDouble(), c);
            }
            LegoLog.info("LegoV8.fchImg", "loadBase64 width: " + width + ", height is " + height);
            GlideUtils.preloadBase64StringImageResource(c.getContext(), url, width, height);
            return true;
        }
        return false;
    }

    /**
     * Pushes true only when a builder can be made from argument 0 and the local image cache holds
     * its URL; no arguments, or an unusable request, push false.
     */
    public static void checkImageCache(final ExpressionContext expressionContext, final LegoContext context) {
        if (OpDispatcher.getArgCount(expressionContext) < 1) {
            OpDispatcher.pushBoolean(false, expressionContext);
            return;
        }
        JsValue requestKeys = OpDispatcher.getArg(0, expressionContext);
        GlideUtils.Builder builder = createImageBuilder(context, requestKeys);
        if (builder != null) {
            // Uses the URL the builder reports after the same request table has been applied as in
            // preloadImage, rather than the raw url string.
            String realUrl = builder.getRealLoadUrl();
            boolean result = GlideUtils.isExistsLocalImageCache(context.getContext(), realUrl);
            OpDispatcher.pushBoolean(result, expressionContext);
        } else {
            OpDispatcher.pushBoolean(false, expressionContext);
        }
    }
}
