/*
 * Exposes image operations to a script VM: turning image descriptors into load URLs, preloading
 * images through Glide, checking cache state and reading image dimensions. Each public entry takes
 * the VM state and an argument array of VM values. It reads descriptor maps with keys such as url,
 * watermark, imageSize, width, height, radius and sigma, and returns VM values. createImageBuilder
 * is the shared step that maps a descriptor onto a Glide request builder; preloadImage adds a
 * cache policy and a listener, and data URIs go through tryPreloadBase64Image instead. When the
 * new-op flag is set, fetchImage and fetchImages skip preloading and only build URL strings, while
 * VM callbacks are always posted to the main thread.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.bitmap.RoundedBitmapUtils;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.ops.LegoOpFunctions;

/**
 * Holds only static entry points with no instance state, so all shared state lives in the VMState
 * passed to each call and in the locals that listeners capture.
 */
public class FetchImageHandler {
    /**
     * Builds one URL string per descriptor in the array at args[0] without loading anything, by
     * passing three strings, four doubles and a destination to LegoOpFunctions.fetchImage. Options
     * are read only when more than one argument is passed, from args[0] or args[1] depending on
     * optionsInFirstArg. The result has the input's length, and a non-map entry gives "".
     */
    public static VMTValue buildImageUrls(VMState vmState, VMTValue[] args, boolean optionsInFirstArg) {
        VMTValue[] array = args[0].getArray(vmState);
        Map<String, VMTValue> map = null;
        // Destination stays 0 when there is no options map or it has no destination key.
        int destination = 0;
        if (args.length > 1) {
            VMTValue optionsValue;
            if (optionsInFirstArg) {
                optionsValue = args[0];
            } else {
                optionsValue = args[1];
            }
            map = optionsValue.getMap(vmState);
            if (map != null) {
                VMTValue destinationValue = map.get("destination");
                if (destinationValue != null) {
                    destination = destinationValue.asInt();
                }
            }
        }
        // The null array is checked after the options are read, so a non-array first argument
        // still returns an empty array rather than undefined.
        if (array == null) {
            return VMTValue.fromArray(vmState, new VMTValue[0]);
        }
        int length = array.length;
        VMTValue[] result = new VMTValue[length];
        // These arrays are reused across entries, but each map entry overwrites every slot, so a
        // missing key falls back to "" or 0.0 instead of keeping the previous entry's value. Slot
        // order follows strKey and doubleKey; for example, doubles[2] is radius and doubles[3] is
        // sigma.
        String[] stringParams = new String[3];
        String[] strKey = new String[] {"url", "watermark", "imageSize"};
        String[] doubleKey = new String[] {"width", "height", "radius", "sigma"};
        double[] doubles = new double[4];
        for (int i = 0; i < length; i++) {
            Map<String, VMTValue> imageInfo = array[i].getMap(vmState);
            String url = "";
            if (imageInfo != null) {
                for (int j = 0; j < 3; j++) {
                    VMTValue stringValue = imageInfo.get(strKey[j]);
                    stringParams[j] = stringValue != null ? stringValue.asString() : "";
                }
                for (int j = 0; j < 4; j++) {
                    VMTValue doubleValue = imageInfo.get(doubleKey[j]);
                    doubles[j] = doubleValue != null ? doubleValue.asDouble() : 0.0d;
                }
                url = LegoOpFunctions.fetchImage(vmState.getContext(), stringParams, doubles, destination);
            }
            result[i] = VMTValue.fromString(vmState, url);
        }
        return VMTValue.fromArray(vmState, result);
    }

    /**
     * Under the new-op flag, only URL strings are returned, with options read from args[0].
     * Otherwise every descriptor in args[0] is preloaded with a listener that only logs, and the
     * preload results are returned. A null args array is logged and gives undefined, and whenever
     * a second argument exists, args[0] is also what gets passed to preloadList as options.
     */
    public static VMTValue fetchImage(final VMState vmState, VMTValue[] args) {
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            return buildImageUrls(vmState, args, true);
        }
        LegoContext context = vmState.getContext();
        if (args == null) {
            context.getLogger().e("LegoV8.CFetchImageHandlerM2", "download args is null");
            return VMTValue.undefined(vmState);
        }
        return preloadList(vmState, context, args[0], args.length > 1 ? args[0] : null);
    }

    /**
     * Same as fetchImage except that options come from args[1] on both paths.
     */
    public static VMTValue fetchImages(final VMState vmState, VMTValue[] args) {
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            return buildImageUrls(vmState, args, false);
        }
        LegoContext context = vmState.getContext();
        if (args == null) {
            context.getLogger().e("LegoV8.CFetchImageHandlerM2", "download args is null");
            return VMTValue.undefined(vmState);
        }
        return preloadList(vmState, context, args[0], args.length > 1 ? args[1] : null);
    }

    /**
     * Returns null when the descriptor is not a map, when its url is missing or empty, or when the
     * LegoContext has no Android context. Otherwise it returns a builder at IMMEDIATE priority
     * that already has the url loaded. The watermark is applied whenever its key exists, even if
     * its value is empty.
     */
    public static GlideUtils.Builder createImageBuilder(VMState vmState, LegoContext context, VMTValue arg) {
        Map<String, VMTValue> map = arg.getMap(vmState);
        if (map == null) {
            return null;
        }
        VMTValue urlValue = map.get("url");
        String url = urlValue != null ? urlValue.asString() : null;
        if (!TextUtils.isEmpty(url) && context.getContext() != null) {
            GlideUtils.Builder builder = GlideUtils.with(context.getContext()).priority(Priority.IMMEDIATE);
            VMTValue watermarkValue = map.get("watermark");
            if (watermarkValue != null) {
                builder.watermark(watermarkValue.asString());
            }
            VMTValue widthValue = map.get("width");
            double width = widthValue != null ? widthValue.asDouble() : 0.0d;
            // Only a positive width is converted to pixels by RpDpParser. Both width calls below
            // also require width > 0, so a width of 0 or less never reaches the builder.
            if (width > 0.0d) {
                width = RpDpParser.toPixelFloat(width, context);
            }
            VMTValue imageSizeValue = map.get("imageSize");
            if (imageSizeValue != null) {
                String imageSize = imageSizeValue.asString();
                // sizeType starts at a value that no case below handles, so an imageSize string
                // matching none of the six names sets neither CDN params nor a width.
                char sizeType = 65535;
                switch (imageSize) {
                    case "third_screen":
                        sizeType = 1;
                        break;
                    case "quarter_screen":
                        sizeType = 0;
                        break;
                    case "original":
                        sizeType = 4;
                        break;
                    case "half_screen":
                        sizeType = 3;
                        break;
                    case "full_screen":
                        sizeType = 2;
                        break;
                    case "auto":
                        sizeType = 5;
                        break;
                }
                // Screen-size names map to Glide CDN parameters. "original" (4) has no case, so it
                // applies neither a size nor a width. "auto" (5) uses the pixel width when it is
                // positive. When an imageSize key is present, width is applied only through auto.
                switch (sizeType) {
                    case 0:
                        builder.imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN);
                        break;
                    case 1:
                        builder.imageCDNParams(GlideUtils.ImageScreenSize.THIRD_SCREEN);
                        break;
                    case 2:
                        builder.imageCDNParams(GlideUtils.ImageScreenSize.FULL_SCREEN);
                        break;
                    case 3:
                        builder.imageCDNParams(GlideUtils.ImageScreenSize.HALF_SCREEN);
                        break;
                    case 5:
                        if (width > 0.0d) {
                            builder.width((int) width);
                            break;
                        }
                        break;
                }
            } else if (width > 0.0d) {
                builder.width((int) width);
            }
            // Radius and sigma are truncated to int, so 2.9 gives 2. Each is passed whenever its
            // key exists, including a value of 0.
            VMTValue radiusValue = map.get("radius");
            if (radiusValue != null) {
                builder.gaussRadius((int) radiusValue.asDouble());
            }
            VMTValue sigmaValue = map.get("sigma");
            if (sigmaValue != null) {
                builder.gaussSigma((int) sigmaValue.asDouble());
            }
            return builder.load(url);
        }
        return null;
    }

    /**
     * The request is built through createImageBuilder, so the cache lookup uses the builder's real
     * load URL rather than the raw url field. Missing arguments and descriptors that can't be
     * built report false.
     */
    public static VMTValue isImageCached(VMState vmState, VMTValue[] args) {
        if (ValueConverter.lengthOf(args) < 1) {
            return VMTValue.fromBoolean(vmState, false);
        }
        VMTValue imageInfo = args[0];
        GlideUtils.Builder imageBuilder = createImageBuilder(vmState, vmState.getContext(), imageInfo);
        if (imageBuilder != null) {
            String realLoadUrl = imageBuilder.getRealLoadUrl();
            return VMTValue.fromBoolean(vmState, GlideUtils.isExistsLocalImageCache(vmState.getContext().getContext(), realLoadUrl));
        }
        return VMTValue.fromBoolean(vmState, false);
    }

    /**
     * Starts a preload for each descriptor in args[0] and calls the function at args[1] once, with
     * arrays of succeeded and failed values, after every entry has finished. args[0] and args[1]
     * are read without checks, and args[2] (options) is optional. The returned array holds each
     * preload's return value in input order and is returned before any loads finish.
     */
    public static VMTValue preloadImages(final VMState vmState, VMTValue[] args) {
        VMTValue array = args[0];
        final JSFunction callback = args[1].getJSFunction(vmState);
        VMTValue options = null;
        if (ValueConverter.lengthOf(args) > 2) {
            options = args[2];
        }
        VMTValue[] images = array.getArray(vmState);
        VMTValue[] result = new VMTValue[images.length];
        // Thread-safe lists let listeners add results from whichever thread reports them, while
        // the final callback copies them with toArray.
        final CopyOnWriteArrayList<String> successes = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<String> errors = new CopyOnWriteArrayList<>();
        // Completion counter shared by all listeners. For example, with total 3 and one data URI,
        // the data URI counts 1 synchronously and the two Glide listeners bring it to 3. Only one
        // addAndGet returns 3, so the callback runs once.
        final AtomicInteger finishedCount = new AtomicInteger(0);

        final int total = images.length;

        for (int i = 0; i < total; i++) {
            GlideUtils.Listener listener = new GlideUtils.Listener() {
                @Override
                public boolean onException(Exception exception, Object model, Target target, boolean isFirstResource) {
                    // Only String models are recorded. The synthetic call made for data URIs and
                    // unbuildable entries passes a null model, so it counts toward completion but
                    // adds nothing to errors.
                    if (model instanceof String) {
                        errors.add((String) model);
                    }
                    // The last finisher converts both lists to VM arrays on the main thread, where
                    // the VM is called. It then releases the callback in finally, so the callback
                    // is freed even when the call throws.
                    if (finishedCount.addAndGet(1) == total) {
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String[] success = successes.toArray(new String[0]);
                                    VMTValue[] successValues = new VMTValue[success.length];
                                    for (int i = 0; i < success.length; i++) {
                                        successValues[i] = VMTValue.fromString(vmState, success[i]);
                                    }
                                    String[] error = errors.toArray(new String[0]);
                                    VMTValue[] errorValues = new VMTValue[error.length];
                                    for (int i = 0; i < error.length; i++) {
                                        errorValues[i] = VMTValue.fromString(vmState, error[i]);
                                    }
                                    vmState.callVoidJSFunction(callback, VMTValue.fromArray(vmState, successValues), VMTValue.fromArray(vmState, errorValues));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // Null is checked before release because callback comes
                                    // straight from args[1].getJSFunction.
                                    if (callback != null) {
                                        callback.release(vmState);
                                    }
                                }
                            }
                        });
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Object model, Object resource, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    LegoLog.info("LegoV8.CFetchImageHandlerM2", "fetchImage success: " + resource);
                    // Only String resources are recorded. A resource of another type still counts
                    // toward completion but is absent from the success array, so success and error
                    // counts can add up to less than total.
                    if (resource instanceof String) {
                        successes.add((String) resource);
                    }
                    if (finishedCount.addAndGet(1) == total) {
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String[] success = successes.toArray(new String[0]);
                                    VMTValue[] successValues = new VMTValue[success.length];
                                    for (int i = 0; i < success.length; i++) {
                                        successValues[i] = VMTValue.fromString(vmState, success[i]);
                                    }
                                    String[] error = errors.toArray(new String[0]);
                                    VMTValue[] errorValues = new VMTValue[error.length];
                                    for (int i = 0; i < error.length; i++) {
                                        errorValues[i] = VMTValue.fromString(vmState, error[i]);
                                    }
                                    vmState.callVoidJSFunction(callback, VMTValue.fromArray(vmState, successValues), VMTValue.fromArray(vmState, errorValues));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (callback != null) {
                                        callback.release(vmState);
                                    }
                                }
                            }
                        });
                    }
                    return false;
                }
            };
            // Each result slot holds the preload return value. Data-URI and unbuildable entries
            // give "" and never get the listener, so they are counted as finished here.
            String preloaded = preloadImage(vmState, vmState.getContext(), listener, images[i], options);
            if (TextUtils.isEmpty(preloaded)) {
                listener.onException(null, null, null, false);
            }
            result[i] = VMTValue.fromString(vmState, preloaded);
        }
        // An empty array has no listener to finish, so the callback gets two empty arrays here.
        if (total == 0) {
            LegoHandler.runOnMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        vmState.callVoidJSFunction(callback, VMTValue.fromArray(vmState, new VMTValue[0]), VMTValue.fromArray(vmState, new VMTValue[0]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (callback != null) {
                            callback.release(vmState);
                        }
                    }
                }
            });
        }
        // The array of preload return values is returned at once, so it never reflects whether a
        // load succeeded.
        return VMTValue.fromArray(vmState, result);
    }

    /**
     * Reports size in two ways. It synchronously returns {width, height} when Glide's memory cache
     * holds the bitmap, otherwise undefined. If a callback is given, it also decodes only the
     * bounds of the source-cache file on the Lego handler and calls back on the main thread with
     * {width, height} or undefined. Both can happen for one call, and a missing url key returns
     * undefined without scheduling anything.
     */
    public static VMTValue getImageSize(final VMState vmState, VMTValue[] args) {
        VMTValue optionVmt = args[0];
        Map<String, VMTValue> map = optionVmt.getMap(vmState);
        VMTValue vmtValue = map.get("url");
        if (vmtValue == null) {
            return VMTValue.undefined(vmState);
        }
        final String url = vmtValue.asString();
        // A callback is taken only when a second argument exists; without one, only the
        // synchronous memory-cache answer is given.
        final JSFunction callback = ValueConverter.lengthOf(args) > 1 ? args[1].getJSFunction(vmState) : null;
        final LegoContext context = vmState.getContext();

        if (callback != null) {
            LegoHandler.runOnLego(new Runnable() {
                @Override
                public void run() {
                    String cache = GlideUtils.getResourceFromSourceCache(context.getContext(), url);
                    // The source-cache path must be non-empty and name an existing file; otherwise
                    // the callback gets undefined.
                    if (!TextUtils.isEmpty(cache) && new File(cache).exists()) {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding bounds reads only the image header and fills outWidth and
                        // outHeight without allocating pixels. If the file can't be decoded,
                        // Android leaves them at -1, so the callback can receive -1 values.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(cache, options);
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The size map comes from the VM's object pool and is filled on
                                // the main thread, just before the VM function is called.
                                Map<String, VMTValue> map = vmState.getObjectPool().obtainMap();
                                map.put("width", VMTValue.fromInt(vmState, options.outWidth));
                                map.put("height", VMTValue.fromInt(vmState, options.outHeight));
                                try {
                                    vmState.callVoidJSFunction(callback, VMTValue.fromMap(vmState, map));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    vmState.callVoidJSFunction(callback, VMTValue.undefined(vmState));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
        }
        // This runs after the async lookup is scheduled, so the return value never waits for the
        // file decode.
        com.bumptech.glide.cache.MemoryCacheInfo memoryCacheInfo = GlideUtils.isInMemoryCache(context.getContext(), url);
        if (memoryCacheInfo.isInMemoryCache()) {
            Map<String, VMTValue> sizeMap = vmState.getObjectPool().obtainMap();
            sizeMap.put("width", VMTValue.fromInt(vmState, memoryCacheInfo.getBitmapWidth()));
            sizeMap.put("height", VMTValue.fromInt(vmState, memoryCacheInfo.getBitmapHeight()));
            return VMTValue.fromMap(vmState, sizeMap);
        }
        return VMTValue.undefined(vmState);
    }

    /**
     * Preloads each entry with a listener that only logs successes and never reports back to the
     * VM. The result keeps input order, with "" for data URIs and unbuildable entries, and a null
     * array gives an empty array.
     */
    private static VMTValue preloadList(VMState vmState, LegoContext context, VMTValue value, VMTValue options) {
        VMTValue[] urlArray = value.getArray(vmState);
        if (urlArray == null) {
            return VMTValue.fromArray(vmState, new VMTValue[0]);
        }
        VMTValue[] result = new VMTValue[urlArray.length];
        for (int i = 0; i < urlArray.length; i++) {
            result[i] = VMTValue.fromString(vmState, preloadImage(vmState, context, new GlideUtils.Listener() {
                @Override
                public boolean onException(Exception exception, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object model, Object resource, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    LegoLog.info("LegoV8.CFetchImageHandlerM2", "fetchImage success: " + resource);
                    return false;
                }
            }, urlArray[i], options));
        }
        return VMTValue.fromArray(vmState, result);
    }

    /**
     * Data URIs are preloaded separately and return "" without touching the listener, as do
     * descriptors that createImageBuilder rejects. preloadImages relies on that "" to count
     * entries whose listener will never fire. Otherwise the cache policy from options.destination
     * is applied and the builder's preload result is returned.
     */
    private static String preloadImage(VMState vmState, LegoContext context, GlideUtils.Listener listener, VMTValue imageInfo, VMTValue options) {
        if (tryPreloadBase64Image(vmState, context, imageInfo)) {
            return "";
        }
        GlideUtils.Builder imageBuilder = createImageBuilder(vmState, context, imageInfo);
        if (imageBuilder == null) {
            return "";
        }
        int destination = 0;
        if (options != null) {
            Map<String, VMTValue> map = options.getMap(vmState);
            VMTValue destinationValue = map != null ? map.get("destination") : null;
            if (destinationValue != null) {
                destination = destinationValue.asInt();
            }
        }
        // destination 1 skips the disk cache, 2 caches on disk only and bypasses the memory cache
        if (destination != 1) {
            // Any destination other than 1 or 2, including the default 0, uses
            // DiskCacheStrategy.ALL and leaves the memory cache at the builder's setting.
            if (destination != 2) {
                imageBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
            } else {
                imageBuilder.diskCacheStrategy(DiskCacheStrategy.ALL).memoryCache(false);
            }
        } else {
            imageBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        return imageBuilder.listener(listener).preload();
    }

    /**
     * Returns true only when the url is a data URI, after handing it to the base64 preload with
     * width and height converted to pixels (0 when absent). Non-map descriptors and ordinary urls
     * return false and go on to the normal builder path.
     */
    private static boolean tryPreloadBase64Image(VMState vmState, LegoContext context, VMTValue imageInfo) {
        Map<String, VMTValue> map = imageInfo.getMap(vmState);
        if (map == null) {
            return false;
        }
        VMTValue urlValue = map.get("url");
        String url = urlValue != null ? urlValue.asString() : null;
        if (!RoundedBitmapUtils.isDataUri(url)) {
            return false;
        }
        VMTValue widthValue = map.get("width");
        int width = widthValue != null ? RpDpParser.toPixels(widthValue.asDouble(), context) : 0;
        VMTValue heightValue = map.get("height");
        int height = heightValue != null ? RpDpParser.toPixels(heightValue.asDouble(), context) : 0;
        GlideUtils.preloadBase64StringImageResource(context.getContext(), url, width, height);
        return true;
    }
}
