/*
 * Shows an image node in an ImageView and reports load results to script callbacks. applyAttribute
 * calls setImageUrl, which chooses one source in turn: a drawable returned by the setImage script,
 * a base64 data URI decoded by LoadImageTask or PlaceholderTask, a "local" asset or drawable
 * resource, or a Glide request delivered to a reused BitmapTarget or DrawableTarget. The view tag
 * under key 2131362438 holds the src last requested, and each target drops any result whose style
 * src no longer matches it. The volatile imageLoaded flag is shared by all paths so that a late
 * placeholder never covers the real image. onload and onerror scripts run on the main thread
 * through notifyLoaded and invokeOnError.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.GlideTarget;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.PerfStatsCollector;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.PerfTracker2;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.pool.ViewPool;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import xmg.mobilebase.util.bytes.StreamUtils;

/**
 * The view comes from createImageView, so the casts of mView to ImageView throughout this class
 * depend on createView returning that method's result.
 */
public class ImageComponent extends BaseComponent {
    /**
     * A single static description shared by every instance and handed out by getNodeDescription.
     */
    static BaseComponent.NodeDescription DESCRIPTION = new BaseComponent.NodeDescription("image", 1);

    /**
     * The Android context taken from the component context; Glide requests, asset reads and
     * resource lookups all use it.
     */
    Context androidContext;
    /**
     * The Glide target, kept between calls to setImageUrl and retargeted through updateRequest. It
     * is rebuilt only when the padding rule switches between DrawableTarget and BitmapTarget.
     */
    private Target target;
    /**
     * True once a real image, not a placeholder, has been shown. It is volatile because background
     * decode tasks read it before posting their placeholder work. setImageUrl resets it before
     * each new load.
     */
    private volatile boolean imageLoaded = false;
    /**
     * Set by the Glide listener to the request model when that model is a String. It is added to
     * the onload info as resourceFinalUrl.
     */
    private volatile String resourceFinalUrl;
    /**
     * Receives load times from reportLoadTime and view areas from reportImageSize. Either call is
     * skipped when it is null.
     */
    private PerfTracker2 loadTracker;
    /**
     * Tri-state: null means the Glide listener has not reported for the current load. The listener
     * stores its isFirstResource flag here, onload reports it as resourceFrom 1 or 0, and each
     * target clears it after notifying.
     */
    private volatile Boolean resourceFromCache;
    /**
     * True while invokeOnLoad is running an onload script, so notifyLoaded posts a nested load
     * result to run afterwards instead of calling the script recursively.
     */
    private boolean callbackRunning;

    @Override
    protected BaseComponent.NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    /**
     * The view itself is not created here; the base class requests it through createView.
     */
    public ImageComponent(LegoContext context, Node node) {
        super(context, node);
        this.androidContext = context.getContext();
        this.loadTracker = context.getDataProvider();
    }

    /**
     * Decodes a base64 data URI for either the main image or a placeholder; setImageUrl chooses it
     * when the context asks for onload callbacks. It runs on a compute thread unless
     * loadOnMainThread is set, and always posts view changes to the main thread.
     */
    private class LoadImageTask implements Runnable {

        private StyleState style;
        private String url;
        // when set, the decoded image is only shown and no onload/onerror result is reported
        private boolean isPlaceholder;

        /**
         * Posted to the main thread to report an outcome: success calls notifyLoaded with no
         * drawable, failure calls invokeOnError.
         */
        private class LoadResultTask implements Runnable {
            private Drawable drawable;
            private boolean success;
            private StyleState style;

            public LoadResultTask(boolean success, StyleState style, Drawable drawable) {
                this.success = success;
                this.drawable = drawable;
                this.style = style;
            }

            @Override
            public void run() {
                if (this.success) {
                    ImageComponent.this.notifyLoaded(LoadImageTask.this.style, null);
                } else {
                    ImageComponent.this.invokeOnError(LoadImageTask.this.style);
                }
            }
        }

        /**
         * isPlaceholder decides whether a failure or success ever reaches the onload and onerror
         * scripts.
         */
        LoadImageTask(String url, StyleState style, boolean isPlaceholder) {
            this.url = url;
            this.style = style;
            this.isPlaceholder = isPlaceholder;
        }

        /**
         * Gives the anonymous error runnable in run a short way to call onerror with this task's
         * style.
         */
        private void invokeOnError() {
            ImageComponent.this.invokeOnError(this.style);
        }

        /**
         * Runs on the main thread, so imageLoaded is checked again: the real image may have
         * arrived after the decode but before this post ran. Wrapping the bitmap in a
         * RoundedDrawable lets applyDrawable add corners, border and scale type.
         */
        private void applyBitmap(Bitmap bitmap) {
            if (ImageComponent.this.imageLoaded && this.isPlaceholder) {
                return;
            }
            RoundedDrawable roundedBitmapDrawable = RoundedDrawable.fromBitmap(bitmap);
            ImageComponent.this.applyDrawable(roundedBitmapDrawable, this.style);
            // Only a main-image decode marks the component as loaded and reports success; a
            // placeholder just draws.
            if (!this.isPlaceholder) {
                ImageComponent.this.imageLoaded = true;
                LegoHandler.runOnMain(new LoadResultTask(true, this.style, roundedBitmapDrawable));
            }
        }

        /**
         * GIF bytes go through Glide so the animation is kept, and they reach a BitmapTarget. That
         * target shows a result only when the view tag equals style.src, so the tag is set to this
         * url unless it already holds style.src.
         */
        private void applyGif(byte[] gifBytes) {
            if (ImageComponent.this.imageLoaded && this.isPlaceholder) {
                return;
            }
            Object tag = ImageComponent.this.mView.getTag(2131362438);
            if (!(tag instanceof String) || !TextUtils.equals(this.style.src, (String) tag)) {
                ImageComponent.this.mView.setTag(2131362438, this.url);
            }
            GlideUtils.with(ImageComponent.this.androidContext).load(gifBytes).build().into(ImageComponent.this.new BitmapTarget((ImageView) ImageComponent.this.mView, this.style, this.url));
            // Success is posted as soon as the Glide request is started, not when the GIF frames
            // are delivered.
            if (!this.isPlaceholder) {
                ImageComponent.this.imageLoaded = true;
                LegoHandler.runOnMain(new LoadResultTask(true, this.style, null));
            }
        }

        @Override
        public void run() {
            // A failure result built in advance and reused by every early exit below.
            LoadResultTask loadResultTask = new LoadResultTask(false, this.style, null);
            // An empty url reports an error for a main image; a placeholder just stops silently.
            if (TextUtils.isEmpty(this.url)) {
                if (!this.isPlaceholder) {
                    LegoHandler.runOnMain(loadResultTask);
                    return;
                }
                return;
            }
            try {
                // Example: in "data:image/png;base64,<payload>" the marker starts at index 15, so
                // the payload begins at 15 + 7 = 22, just past the 7 characters of "base64,". A
                // url with no marker counts as a failure.
                int indexOf = this.url.indexOf("base64,");
                if (indexOf == -1) {
                    if (!this.isPlaceholder) {
                        LegoHandler.runOnMain(loadResultTask);
                        return;
                    }
                    return;
                }
                String base64 = this.url.substring(indexOf + 7);
                // The host decodes the payload; a null result counts as a failure.
                final byte[] bytes = LegoDependency.getHost().readBytes(base64);
                if (bytes == null) {
                    if (!this.isPlaceholder) {
                        LegoHandler.runOnMain(loadResultTask);
                        return;
                    }
                    return;
                }
                // The header is the text before "base64,". Any header containing "gif" takes the
                // Glide path; every other header is decoded once into a Bitmap.
                String header = this.url.substring(0, indexOf);
                if (header.contains("gif")) {
                    // Skips the post when the real image has already arrived and this task is only
                    // a placeholder.
                    if (ImageComponent.this.imageLoaded && this.isPlaceholder) {
                        return;
                    }
                    LegoHandler.runOnMain(() -> applyGif(bytes));
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // decodeByteArray returns null for bytes it cannot read, and that is reported
                    // as a failure.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap == null) {
                        if (!this.isPlaceholder) {
                            LegoHandler.runOnMain(loadResultTask);
                            return;
                        }
                        return;
                    } else if (ImageComponent.this.imageLoaded && this.isPlaceholder) {
                        return;
                    } else {
                        LegoHandler.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                LoadImageTask.this.applyBitmap(bitmap);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a decoding error, is reported with code 1002 and the full
                // url, and onerror follows on the main thread only for a main image.
                e.printStackTrace();
                ImageComponent.this.legoContext.getErrorHandler().report(ImageComponent.this.legoContext, ImageComponent.this.legoContext.getContext(), 1002, "ImageComponent decode base64 failed, data str : " + this.url);
                if (!this.isPlaceholder) {
                    LegoHandler.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            LoadImageTask.this.invokeOnError();
                        }
                    });
                }
            }
        }
    }

    /**
     * Placeholder-only decoder that setImageUrl uses when the context does not ask for onload
     * callbacks. It shows the decoded image only while nothing real is loaded, and it never runs
     * onload or onerror.
     */
    private class PlaceholderTask implements Runnable {

        private StyleState style;
        private String url;

        PlaceholderTask(String url, StyleState style) {
            this.url = url;
            this.style = style;
        }

        /**
         * Runs on the main thread, so imageLoaded is read again in case the real image arrived
         * after the decode.
         */
        private void applyBitmapPlaceholder(Bitmap bitmap) {
            if (!ImageComponent.this.imageLoaded) {
                ImageComponent.this.applyDrawable(RoundedDrawable.fromBitmap(bitmap), this.style);
            }
        }

        /**
         * Same tag rule as LoadImageTask.applyGif: BitmapTarget draws only when the tag matches
         * style.src.
         */
        private void applyGifPlaceholder(byte[] gifBytes) {
            if (!ImageComponent.this.imageLoaded) {
                Object tag = ImageComponent.this.mView.getTag(2131362438);
                if (!(tag instanceof String) || !TextUtils.equals(this.style.src, (String) tag)) {
                    ImageComponent.this.mView.setTag(2131362438, this.url);
                }
                GlideUtils.with(ImageComponent.this.androidContext).load(gifBytes).build().into(ImageComponent.this.new BitmapTarget((ImageView) ImageComponent.this.mView, this.style, this.url));
            }
        }

        @Override
        public void run() {
            // A missing url or a missing "base64," marker ends the task silently; only exceptions
            // are reported, with code 1002.
            if (TextUtils.isEmpty(this.url)) {
                return;
            }
            try {
                int indexOf = this.url.indexOf("base64,");
                if (indexOf == -1) {
                    return;
                }
                String base64 = this.url.substring(indexOf + 7);
                final byte[] bytes = LegoDependency.getHost().readBytes(base64);
                if (bytes != null) {
                    String header = this.url.substring(0, indexOf);
                    if (header.contains("gif")) {
                        // This check runs off the main thread; applyGifPlaceholder checks again
                        // once the post runs.
                        if (!ImageComponent.this.imageLoaded) {
                            LegoHandler.runOnMain(() -> applyGifPlaceholder(bytes));
                        }
                    } else {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Each non-gif header is decoded to a Bitmap here, and the result is
                        // posted only while no real image is loaded.
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (!ImageComponent.this.imageLoaded) {
                            LegoHandler.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    PlaceholderTask.this.applyBitmapPlaceholder(bitmap);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ImageComponent.this.legoContext.getErrorHandler().report(ImageComponent.this.legoContext, ImageComponent.this.legoContext.getContext(), 1002, "ImageComponent DecodePlaceholder failed, placeHolder: " + this.url);
            }
        }
    }

    /**
     * Removes both the image drawable and the background, and clears the tag so no earlier src
     * stays in it. It returns true so clearAttribute can store the result as its "already cleared"
     * flag.
     */
    private boolean clearImage() {
        ((ImageView) this.mView).setImageDrawable(null);
        setBackgroundDrawable(null);
        this.mView.setTag(2131362438, null);
        return true;
    }

    /**
     * Order of precedence: a script-provided drawable, then the empty or data-URI src branch, then
     * a "local" scheme, then a Glide request configured from the style props. Only the Glide path
     * uses this.target.
     */
    private void setImageUrl(StyleState styleState) {
        String src;
        String placeholder;
        boolean isPlaceholder;
        String fallbackUrl;
        // For a data URI only the length is logged, not the whole encoded payload.
        LegoLog.info("LegoV8.image", "setImageUrl: " + (isDataUri(styleState.src) ? "base64, src length :" + NullSafeOps.safeStringLength(styleState.src) : styleState.src));
        // src and placeholder count only when their props (42 and 43) are set. Otherwise they stay
        // null, which sends src into the empty-src branch below.
        if (styleState.setProps.contains(42)) {
            src = styleState.src;
        } else {
            src = null;
        }
        if (styleState.setProps.contains(43)) {
            placeholder = styleState.placeholder;
        } else {
            placeholder = null;
        }
        // When the setImage script returns a GlideDrawable that is usable, it is shown at once and
        // no request is made. Any other result, or an exception, falls through to normal loading.
        if (styleState.setImage != null) {
            if (this.legoContext.isImageSetEnabled()) {
                try {
                    ArrayList arrayList = new ArrayList();
                    Parser.Node result = this.legoContext.getScriptEngine().evaluateNodeWithList(styleState.setImage, arrayList);
                    // A recycled bitmap would throw when drawn, so such a result is skipped
                    // instead of applied (glide 3.7: only a GlideBitmapDrawable holds one bitmap).
                    if ((result.userData instanceof GlideDrawable)
                            && !(result.userData instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
                            && ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) result.userData).getBitmap().isRecycled())) {
                        this.imageLoaded = true;
                        // A "setImage:" tag no longer matches any src, so targets from earlier
                        // requests drop their late results.
                        this.mView.setTag(2131362438, "setImage:" + ((GlideDrawable) result.userData).hashCode());
                        applyDrawable((GlideDrawable) result.userData, styleState);
                        return;
                    }
                } catch (Exception e) {
                    this.legoContext.getLogger().error("LegoV8.image", "call set image error", e);
                }
            } else {
                LegoLog.info("LegoV8.image", "android不支持setImage属性");
                this.legoContext.getErrorHandler().report(this.legoContext, this.legoContext.getContext(), 1002, "android不支持setImage属性");
            }
        }
        // Examples: src "" with placeholder "local/x" loads the placeholder; a data-URI src with
        // placeholder null is decoded as the main image; a data-URI src with any non-null
        // placeholder decodes only that placeholder; an empty placeholder "" then loads nothing.
        if (TextUtils.isEmpty(src) || isDataUri(src)) {
            if (placeholder != null || !isDataUri(src)) {
                isPlaceholder = true;
                fallbackUrl = placeholder;
            } else {
                fallbackUrl = src;
                isPlaceholder = false;
            }
            ((ImageView) this.mView).setImageDrawable(null);
            setBackgroundDrawable(null);
            this.imageLoaded = false;
            if (!TextUtils.isEmpty(fallbackUrl)) {
                // "local" urls load synchronously through loadLocalImage, which runs no onload or
                // onerror.
                if (fallbackUrl.startsWith("local")) {
                    loadLocalImage(fallbackUrl, styleState);
                    return;
                }
                // The context's onload setting picks the task type; loadOnMainThread picks between
                // the host's compute executor and the main thread.
                final Runnable loadImageTask = this.legoContext.isAddOnloadCallback() ? new LoadImageTask(fallbackUrl, styleState, isPlaceholder) : new PlaceholderTask(fallbackUrl, styleState);
                if (!styleState.loadOnMainThread) {
                    LegoDependency.getHost().runCompute("ImageViewComponent#V8ImageSetImageUrlNew", loadImageTask);
                    return;
                } else {
                    LegoHandler.runOnMain(loadImageTask);
                    return;
                }
            }
            return;
        }
        // A string tag that differs from src means another image is showing, so the view is
        // cleared instead of showing the old image during the load. The same src keeps the current
        // image.
        Object tag = ((ImageView) this.mView).getTag(2131362438);
        if ((tag instanceof String) && !TextUtils.equals(src, (String) tag)) {
            ((ImageView) this.mView).setImageDrawable(null);
            setBackgroundDrawable(null);
        }
        // Only http and https count as remote; a string without a scheme, or with any other
        // scheme, takes the non-http branches below.
        String scheme = Uri.parse(src).getScheme();
        boolean isHttp = NullSafeOps.safeStringEquals("http", scheme) || NullSafeOps.safeStringEquals("https", scheme);
        // "local" src values load synchronously and, unlike the placeholder path, report onload or
        // onerror.
        if (NullSafeOps.safeStringEquals("local", scheme)) {
            loadLocalImageSync(src, styleState);
            return;
        }
        // The listener only records source details for the onload info; it returns false from both
        // methods.
        GlideUtils.Builder listener = GlideUtils.with(this.androidContext).priority(com.bumptech.glide.Priority.IMMEDIATE).listener(new GlideUtils.Listener() {
            @Override
            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFirstResource, boolean isFromMemoryCache) {
                ImageComponent.this.resourceFromCache = isFirstResource;
                ImageComponent.this.resourceFinalUrl = model instanceof String ? (String) model : null;
                return false;
            }
        }).load(src);
        // Each optional builder setting below is applied only when its prop is present on the
        // style.
        if (styleState.setProps.contains(113)) {
            listener.scene(styleState.scene);
        }
        if (styleState.setProps.contains(45)) {
            listener.watermark(styleState.watermark);
        }
        if (styleState.hasProp(286)) {
            listener.cacheConfig(styleState.cacheConfig);
        }
        if (styleState.hasProp(305) && styleState.ignoreComponentPackage) {
            listener.ignoreComponentPackage();
        }
        if (styleState.hasProp(280)) {
            // Values 1 to 4 choose a Glide disk cache strategy; any other value leaves the
            // builder's default.
            switch (styleState.diskCacheStrategy) {
                case 1:
                    listener.diskCacheStrategy(DiskCacheStrategy.ALL);
                    break;
                case 2:
                    listener.diskCacheStrategy(DiskCacheStrategy.NONE);
                    break;
                case 3:
                    listener.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                    break;
                case 4:
                    listener.diskCacheStrategy(DiskCacheStrategy.RESULT);
                    break;
            }
        }
        // Explicit CDN width and quality win when both are set and nonzero. Otherwise a
        // screen-size prop picks a preset, and as a last resort the style width is sent for http
        // urls. Example: cdnWidth 0 with prop 267 set to 2 requests THIRD_SCREEN.
        if (styleState.hasProp(306) && styleState.cdnQuality != 0 && styleState.hasProp(307) && styleState.cdnWidth != 0) {
            listener.imageCDNParams(styleState.cdnWidth, styleState.cdnQuality);
        } else if (styleState.hasProp(267)) {
            switch (styleState.cdnScreenSize) {
                case 0:
                    // The width is truncated, so 120.7 becomes 120.
                    if (styleState.width > 0.0f) {
                        listener.width((int) styleState.width);
                    }
                    break;
                case 1:
                    listener.imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN);
                    break;
                case 2:
                    listener.imageCDNParams(GlideUtils.ImageScreenSize.THIRD_SCREEN);
                    break;
                case 3:
                    listener.imageCDNParams(GlideUtils.ImageScreenSize.HALF_SCREEN);
                    break;
                case 4:
                    listener.imageCDNParams(GlideUtils.ImageScreenSize.FULL_SCREEN);
                    break;
                default:
                    break;
            }
        } else if (styleState.width > 0.0f && isHttp) {
            listener.width((int) styleState.width);
        }
        // Needs exactly two values; each goes through RpDpParser.toPixelFloat and is truncated to
        // an int.
        if (styleState.hasProp(297) && styleState.overrideSize.length == 2) {
            listener.override((int) RpDpParser.toPixelFloat(NullSafeOps.safeFloatArrayGet(styleState.overrideSize, 0), this.legoContext), (int) RpDpParser.toPixelFloat(NullSafeOps.safeFloatArrayGet(styleState.overrideSize, 1), this.legoContext));
        }
        if (!isHttp) {
            // isHttp is false on this branch, so hasBlur is true exactly when either blur prop is
            // set; the blur is then applied locally as a transform.
            boolean hasBlur = (styleState.hasProp(282) || styleState.hasProp(281)) ? true : isHttp;
            if (hasBlur) {
                listener.transform(new com.valdanor.pinduoduo.glide.transform.GlideTransform(this.legoContext.getContext(), (int) styleState.gaussRadius, (int) styleState.gaussSigma));
            }
        } else {
            // For http urls the radius and sigma go to the builder separately, each only when its
            // own prop is set.
            if (styleState.hasProp(281)) {
                listener.gaussRadius((int) styleState.gaussRadius);
            }
            if (styleState.hasProp(282)) {
                listener.gaussSigma((int) styleState.gaussSigma);
            }
        }
        // Reset before the placeholder tasks start so they are allowed to draw.
        this.imageLoaded = false;
        // A "local" placeholder is read from assets at once and handed to Glide. Any other
        // placeholder is decoded by a task marked as a placeholder. Without a placeholder, prop
        // 235 supplies a plain color.
        if (!TextUtils.isEmpty(placeholder)) {
            if (placeholder.startsWith("local")) {
                listener.placeholder(getDrawableFromAssets(placeholder));
            } else {
                final Runnable loadImageTask2 = this.legoContext.isAddOnloadCallback() ? new LoadImageTask(placeholder, styleState, true) : new PlaceholderTask(placeholder, styleState);
                if (!styleState.loadOnMainThread) {
                    LegoDependency.getHost().runCompute("ImageViewComponent#V8ImageSetImageUrlNew", loadImageTask2);
                } else {
                    LegoHandler.runOnMain(loadImageTask2);
                }
            }
        } else if (styleState.setProps.contains(235)) {
            listener.placeholder(new ColorDrawable(styleState.placeholderColor));
        }
        // Used as the stats key for debug image logs.
        String dataVersion = String.valueOf(this.legoContext.getDataVersion());
        // with any padding the image is drawn as background instead of the image drawable
        boolean useDrawableTarget = styleState.paddingLeft + styleState.paddingTop + styleState.paddingRight + styleState.paddingBottom != 0;
        // Any nonzero padding needs a DrawableTarget and zero padding a BitmapTarget. Example:
        // padding changing from 0 to 8 discards the kept BitmapTarget.
        if (this.target != null && useDrawableTarget != (this.target instanceof DrawableTarget)) {
            this.target = null;
        }
        // A reused target gets the new style and src, and its timer restarts, through
        // updateRequest.
        if (this.target == null) {
            this.target = useDrawableTarget ? new DrawableTarget((ImageView) this.mView, styleState, src) : new BitmapTarget((ImageView) this.mView, styleState, src);
        } else {
            ((RequestCallback) this.target).updateRequest(styleState, src);
        }
        // Logs event 0 with the seconds elapsed since the context started, computed as
        // milliseconds divided by 1000.
        if (DebugRegistry.getInstance().hasDebugBridge()) {
            ((RequestCallback) this.target).setStatsKey(dataVersion);
            DebugRegistry.getInstance().sendImgLog(0, src, dataVersion, System.currentTimeMillis(), (System.currentTimeMillis() - this.legoContext.startTimeMs) / 1000.0f, "");
        }
        // The targets compare this tag with style.src when a result arrives, so it is set before
        // the request is started.
        this.mView.setTag(2131362438, src);
        listener.build().into(this.target);
    }

    /**
     * Shows Glide's loading drawable, wrapped for rounding when any corner radius is nonzero or
     * prop 55 or 56 is set. A null drawable leaves the view unchanged.
     */
    private void applyLoadingDrawable(Drawable drawable, StyleState styleState, ImageView imageView) {
        if (drawable != null) {
            if (styleState.borderTopLeftRadius != 0 || styleState.borderTopRightRadius != 0 || styleState.borderBottomLeftRadius != 0 || styleState.borderBottomRightRadius != 0 || styleState.hasProp(55) || styleState.hasProp(56)) {
                drawable = RoundedDrawable.fromDrawable(drawable);
            }
            applyDrawable(drawable, styleState);
        }
    }

    /**
     * Reports the view's area to the tracker; trackers that are PerfStatsCollector instances are
     * skipped. Example: a measured 300x200 view reports 60000; with a zero measured size and a
     * style of 100x50 it reports 5000. Before layout the measurement is deferred through the
     * host's postViewTask.
     */
    private void reportImageSize(ImageView imageView, StyleState styleState) {
        int height;
        if (this.legoContext != null && this.loadTracker != null && !(this.loadTracker instanceof PerfStatsCollector)) {
            if (ViewCompat.isLaidOut(imageView)) {
                if (imageView.getMeasuredHeight() * imageView.getMeasuredWidth() == 0) {
                    height = (int) (styleState.width * styleState.height);
                } else {
                    height = imageView.getMeasuredHeight() * imageView.getMeasuredWidth();
                }
                this.loadTracker.setState(height);
                return;
            }
            LegoDependency.getHost().postViewTask(imageView, "ImageViewComponent#onResourceReady", LegoDependency.getHost().wrapNoLog(new Runnable() {
                @Override
                public void run() {
                    int measuredHeight;
                    if (imageView.getMeasuredHeight() * imageView.getMeasuredWidth() == 0) {
                        measuredHeight = (int) (styleState.width * styleState.height);
                    } else {
                        measuredHeight = imageView.getMeasuredHeight() * imageView.getMeasuredWidth();
                    }
                    ImageComponent.this.loadTracker.setState(measuredHeight);
                }
            }));
        }
    }

    /**
     * Despite its name, this runs the style's onAnimationEnd script; BitmapTarget schedules it
     * when a finite GIF finishes.
     */
    private void callOnLoad(StyleState styleState) {
        try {
            if (this.legoContext != null && styleState.onAnimationEnd != null) {
                this.legoContext.getScriptEngine().evaluateNode(styleState.onAnimationEnd);
            }
        } catch (Exception e) {
            this.legoContext.getLogger().error("LegoV8.image", "call image onload error", e);
        }
    }

    /**
     * If an onload script is already running, the new result is posted to the main queue so it
     * runs after that script instead of nested inside it.
     */
    private void notifyLoaded(final StyleState styleState, final Drawable drawable) {
        if (!this.callbackRunning) {
            invokeOnLoad(styleState, drawable);
        } else {
            LegoHandler.postOnMain(new Runnable() {
                @Override
                public void run() {
                    ImageComponent.this.invokeOnLoad(styleState, drawable);
                }
            });
        }
    }

    /**
     * The arguments depend on two things. With listener data, an info object {resourceFrom: 1 or
     * 0, resourceFinalUrl when known} is passed as JSON, or as the first list item next to the
     * drawable when setImage is enabled. Without listener data, setImage passes undefined plus the
     * drawable; otherwise the script gets no arguments.
     */
    private void invokeOnLoad(StyleState styleState, Drawable drawable) {
        this.callbackRunning = true;
        try {
            if (this.legoContext != null && styleState.onLoad != null) {
                boolean isImageSetEnabled = this.legoContext.isImageSetEnabled();
                if (this.resourceFromCache != null) {
                    JSONObject loadInfo = new JSONObject();
                    loadInfo.put("resourceFrom", this.resourceFromCache.booleanValue() ? 1 : 0);
                    if (this.resourceFinalUrl != null) {
                        loadInfo.put("resourceFinalUrl", this.resourceFinalUrl);
                    }
                    if (isImageSetEnabled) {
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(ValueConverter.jsonToNode(loadInfo));
                        arrayList.add(Parser.Node.fromObject(drawable));
                        this.legoContext.getScriptEngine().evaluateNodeWithList(styleState.onLoad, arrayList);
                    } else {
                        this.legoContext.getScriptEngine().evaluateNodeWithJson(styleState.onLoad, loadInfo);
                    }
                } else if (isImageSetEnabled) {
                    ArrayList arrayList2 = new ArrayList();
                    arrayList2.add(Parser.Node.undefinedNode());
                    arrayList2.add(Parser.Node.fromObject(drawable));
                    this.legoContext.getScriptEngine().evaluateNodeWithList(styleState.onLoad, arrayList2);
                } else {
                    this.legoContext.getScriptEngine().evaluateNode(styleState.onLoad);
                }
            }
        } catch (Exception e) {
            this.legoContext.getLogger().error("LegoV8.image", "call image onload error", e);
        }
        // Reached even when the script throws, because the catch above handles it, so the guard
        // never stays set.
        this.callbackRunning = false;
    }

    /**
     * Logs the src and runs onerror with no arguments; a missing script or context does nothing.
     */
    private void invokeOnError(StyleState styleState) {
        try {
            if (this.legoContext != null && styleState.onError != null) {
                this.legoContext.getLogger().error("LegoV8.image", "call image onerror: " + styleState.src);
                this.legoContext.getScriptEngine().evaluateNode(styleState.onError);
            }
        } catch (Exception e) {
            this.legoContext.getLogger().error("LegoV8.image", "call image onerror catch exception", e);
        }
    }

    /**
     * elapsedMs is in milliseconds; nothing is recorded without a tracker.
     */
    private void reportLoadTime(String url, float elapsedMs) {
        if (this.loadTracker != null) {
            this.loadTracker.recordValue(url, elapsedMs, this.legoContext);
        }
    }

    /**
     * Example: "local/icons/star" tries the asset "star.png" first, then a drawable resource named
     * "star". No onload or onerror runs; the load time is reported in finally, even after an
     * exception.
     */
    private void loadLocalImage(String url, StyleState styleState) {
        Drawable drawable;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Drawable drawableFromAssets = getDrawableFromAssets(url);
        try {
            if (drawableFromAssets == null) {
                drawable = getDrawableFromResource(url);
            } else {
                drawable = drawableFromAssets;
            }
            if (drawable != null) {
                if (styleState.borderTopLeftRadius != 0 || styleState.borderTopRightRadius != 0 || styleState.borderBottomLeftRadius != 0 || styleState.borderBottomRightRadius != 0 || styleState.hasProp(55) || styleState.hasProp(56)) {
                    drawable = RoundedDrawable.fromDrawable(drawable);
                }
                applyDrawable(drawable, styleState);
            } else {
                ((ImageView) this.mView).setImageDrawable(drawable);
            }
        } catch (Exception e) {
            LegoLog.warn("LegoV8.image", "load drawable failed, image url:" + url);
        } finally {
            reportLoadTime(url, SystemClock.elapsedRealtime() - elapsedRealtime);
        }
    }

    /**
     * Same lookup as loadLocalImage, but it reports onload through notifyLoaded or onerror on a
     * miss, and it does not catch exceptions.
     */
    private void loadLocalImageSync(String url, StyleState styleState) {
        Drawable drawable;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Drawable drawableFromAssets = getDrawableFromAssets(url);
        if (drawableFromAssets == null) {
            drawable = getDrawableFromResource(url);
        } else {
            drawable = drawableFromAssets;
        }
        if (drawable != null) {
            if (styleState.borderTopLeftRadius != 0 || styleState.borderTopRightRadius != 0 || styleState.borderBottomLeftRadius != 0 || styleState.borderBottomRightRadius != 0 || styleState.hasProp(55) || styleState.hasProp(56)) {
                drawable = RoundedDrawable.fromDrawable(drawable);
            }
            applyDrawable(drawable, styleState);
            notifyLoaded(styleState, null);
        } else {
            applyDrawable(null, styleState);
            invokeOnError(styleState);
        }
        reportLoadTime(url, SystemClock.elapsedRealtime() - elapsedRealtime);
    }

    /**
     * getIdentifier returns 0 for an unknown name, so getDrawable throws; the catch logs it and
     * returns null.
     */
    private Drawable getDrawableFromResource(String str) {
        try {
            String[] split = str.split("/");
            String name = split[split.length - 1];
            int identifier = this.androidContext.getResources().getIdentifier(name, "drawable", this.androidContext.getPackageName());
            return this.androidContext.getResources().getDrawable(identifier);
        } catch (Exception e) {
            LegoLog.error("LegoV8.image", "getDrawableFromResource failed:" + str, e);
            return null;
        }
    }

    /**
     * Only the last path segment with ".png" appended is tried. A missing asset throws and
     * undecodable bytes yield null, and both cases return null. The stream is closed in every
     * case.
     */
    private Drawable getDrawableFromAssets(String str) {
        InputStream inputStream = null;
        try {
            String[] split = str.split("/");
            inputStream = this.androidContext.getAssets().open(split[split.length - 1] + ".png");
            Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
            if (decodeStream != null) {
                return new BitmapDrawable(this.androidContext.getResources(), decodeStream);
            }
            return null;
        } catch (Exception e) {
            LegoLog.error("LegoV8.image", "getDrawableFromAssets failed: " + str, e);
            return null;
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }
    }

    /**
     * A case-sensitive prefix test; null is never a data URI.
     */
    private static boolean isDataUri(String str) {
        return str != null && str.startsWith("data:");
    }

    /**
     * Glide target that shows a result as the ImageView drawable and handles GIF looping and
     * autoplay. setImageUrl keeps one instance and retargets it through updateRequest.
     */
    private class BitmapTarget extends com.bumptech.glide.request.target.SimpleTarget implements RequestCallback {

        private StyleState style;
        private String url;
        private ImageView imageView;
        private long startTime;
        private String statsKey = "";

        BitmapTarget(ImageView imageView, StyleState style, String str) {
            this.imageView = imageView;
            this.style = style;
            this.url = str;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Gives the lambda passed to postAnimationEnd a short way to call the outer callOnLoad
         * with this target's style.
         */
        private void callOnLoad() {
            ImageComponent.this.callOnLoad(this.style);
        }

        /**
         * Runs callback when an autoplaying gif with a finite loop count (the style's, else the
         * gif's own) has played all its loops: loops x the frames' delays after now. Static
         * images and endless gifs never end.
         */
        private void postAnimationEnd(GlideDrawable drawable, Runnable callback) {
            if (!(drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable)
                    || (this.style.hasProp(156) && !this.style.autoPlay)) {
                return;
            }
            com.bumptech.glide.gifdecoder.GifDecoder decoder =
                    ((com.bumptech.glide.load.resource.gif.GifDrawable) drawable).getDecoder();
            int loops = this.style.hasProp(275) ? this.style.loopCount : -1;
            if (loops == 0) {
                loops = decoder.getLoopCount();
            }
            if (loops <= 0) {
                return;
            }
            // Example: 10 frames of 100 ms and 2 loops give 1000 ms per loop, so the callback
            // fires 2000 ms later.
            long duration = 0;
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                duration += decoder.getDelay(i);
            }
            this.imageView.postDelayed(callback, duration * loops);
        }

        /**
         * A result whose view tag no longer equals style.src belongs to an older request and is
         * dropped. Otherwise the image is shown, then imageLoaded, onload, the cache flag reset,
         * timing and size reporting follow in that order; with a debug bridge, events 1, 2 and 5
         * are logged.
         */
        public void showResource(GlideDrawable gifDrawable, com.bumptech.glide.request.animation.GlideAnimation<? super GlideDrawable> animation) {
            String str;
            Object tag = this.imageView.getTag(2131362438);
            if (tag instanceof String) {
                str = (String) tag;
            } else {
                str = null;
            }
            if (!TextUtils.equals(this.style.src, str)) {
                LegoLog.info("LegoV8.image", "Image onResourceReady urls not equal, url:" + this.style.src + ", get:" + str);
                return;
            }
            if (this.style.hasProp(295) && this.style.onAnimationEnd != null) {
                // The end callback is set before the drawable is applied, so a short gif cannot
                // finish before the listener is attached. Glide 3.7's GifDrawable has no end
                // listener, so it is posted for when the gif's loops are over.
                postAnimationEnd(gifDrawable, () -> callOnLoad());
            }
            // Static images go through applyDrawable, wrapped for rounding when needed. Animated
            // ones are set directly, so no rounding or drawable scale type reaches them.
            if (gifDrawable == null || !gifDrawable.isAnimated()) {
                Drawable drawable = this.style.borderTopLeftRadius == 0 && this.style.borderTopRightRadius == 0 && this.style.borderBottomLeftRadius == 0 && this.style.borderBottomRightRadius == 0 && !this.style.hasProp(55) && !this.style.hasProp(56)
                        ? gifDrawable : RoundedDrawable.fromDrawable(gifDrawable);
                ImageComponent.this.applyDrawable(drawable, this.style);
            } else {
                int loopCount = this.style.hasProp(275) ? this.style.loopCount : -1;
                // Example: a loop count of 3 plays 3 times; an unset or negative count gives -1,
                // which plays forever.
                gifDrawable.setLoopCount(loopCount >= 0 ? loopCount : -1);
                if (!this.style.hasProp(156) || this.style.autoPlay) {
                    gifDrawable.start();
                }
                this.imageView.setImageDrawable(gifDrawable);
            }
            ImageComponent.this.imageLoaded = true;
            // The cache flag is cleared only after notifyLoaded, so the onload info still sees
            // this load's listener values.
            ImageComponent.this.notifyLoaded(this.style, gifDrawable);
            ImageComponent.this.resourceFromCache = null;
            ImageComponent.this.reportLoadTime(this.url, System.currentTimeMillis() - this.startTime);
            ImageComponent.this.reportImageSize(this.imageView, this.style);
            if (DebugRegistry.getInstance().hasDebugBridge()) {
                DebugRegistry.getInstance().sendImgLog(1, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, "");
                DebugRegistry.getInstance().sendImgLog(2, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, "");
                DebugRegistry.getInstance().sendImgLog(5, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, "");
            }
        }

        /**
         * Clears the image, runs onerror, logs the failure with the exception when present, and
         * reports the time. With a debug bridge it sends events 3, 2 and 4, the last carrying the
         * exception text.
         */
        @Override
        public void onLoadFailed(Exception exc, Drawable drawable) {
            ((ImageView) ImageComponent.this.mView).setImageDrawable(null);
            ImageComponent.this.invokeOnError(this.style);
            String str = "lego image loaded failed: " + (exc != null ? exc.toString() + ", url: " : "") + this.url;
            ImageComponent.this.legoContext.getLogger().error("LegoV8.image", str);
            ImageComponent.this.reportLoadTime(this.url, System.currentTimeMillis() - this.startTime);
            if (DebugRegistry.getInstance().hasDebugBridge()) {
                DebugRegistry.getInstance().sendImgLog(3, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, "");
                DebugRegistry.getInstance().sendImgLog(2, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, "");
                DebugRegistry.getInstance().sendImgLog(4, this.url, this.statsKey, System.currentTimeMillis(), (System.currentTimeMillis() - ImageComponent.this.legoContext.startTimeMs) / 1000.0f, exc == null ? "" : exc.toString());
            }
        }

        /**
         * Restarting the timer here measures load time from Glide's start instead of from
         * construction.
         */
        @Override
        public void onLoadStarted(Drawable drawable) {
            this.startTime = System.currentTimeMillis();
            ImageComponent.this.applyLoadingDrawable(drawable, this.style, this.imageView);
        }

        @Override
        public void onResourceReady(Object obj, com.bumptech.glide.request.animation.GlideAnimation eVar) {
            showResource((GlideDrawable) obj, eVar);
        }

        /**
         * Lets one kept target serve a new request; the timer restarts.
         */
        @Override
        public void updateRequest(StyleState style, String str) {
            this.style = style;
            this.url = str;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void setStatsKey(String str) {
            this.statsKey = str;
        }
    }

    /**
     * Used when the style has padding. It puts the result into the view background, with no GIF
     * looping, rounding or debug image logs; statsKey is stored but not read here.
     */
    private class DrawableTarget extends GlideTarget implements RequestCallback {
        private ImageView imageView;
        private long startTime;
        private StyleState style;
        private String url;
        private String statsKey = "";

        DrawableTarget(ImageView imageView, StyleState style, String str) {
            super(null);
            this.imageView = imageView;
            this.style = style;
            this.url = str;
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Clears the background, then runs onerror, logs and reports the time.
         */
        @Override
        public void onLoadFailed(Drawable drawable) {
            ImageComponent.this.setBackgroundDrawable(null);
            ImageComponent.this.invokeOnError(this.style);
            String str = "lego image loaded failed: " + this.url;
            ImageComponent.this.legoContext.getLogger().error("LegoV8.image", str);
            ImageComponent.this.reportLoadTime(this.url, System.currentTimeMillis() - this.startTime);
        }

        @Override
        public void updateRequest(StyleState style, String str) {
            this.style = style;
            this.url = str;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void setStatsKey(String str) {
            this.statsKey = str;
        }

        /**
         * Same tag check as BitmapTarget, so a result from an older src is dropped.
         */
        @Override
        public void onResourceReady(Drawable drawable) {
            String str;
            Object tag = this.imageView.getTag(2131362438);
            if (tag instanceof String) {
                str = (String) tag;
            } else {
                str = null;
            }
            if (!TextUtils.equals(this.style.src, str)) {
                LegoLog.info("LegoV8.image", "Image onResourceReady urls not equal, url:" + this.style.src + ", get:" + str);
                return;
            }
            // The result becomes the background and not the image drawable, and onload receives no
            // drawable.
            ImageComponent.this.setBackgroundDrawable(drawable);
            ImageComponent.this.imageLoaded = true;
            ImageComponent.this.notifyLoaded(this.style, null);
            ImageComponent.this.resourceFromCache = null;
            ImageComponent.this.reportLoadTime(this.url, System.currentTimeMillis() - this.startTime);
            ImageComponent.this.reportImageSize(this.imageView, this.style);
        }

        @Override
        public void onLoadStarted(Drawable drawable) {
            this.startTime = System.currentTimeMillis();
            ImageComponent.this.applyLoadingDrawable(drawable, this.style, this.imageView);
        }
    }

    /**
     * Returns true for every style. Border width, color and radii are applied here through
     * RoundedDrawable in applyDrawable.
     */
    @Override
    protected boolean handleBorder(StyleState styleState) {
        return true;
    }

    /**
     * A RoundedDrawable gets corner radii, border and a scale type chosen from prop 199, then prop
     * 44, then FIT_XY, while the view is set to FIT_XY so the drawable does its own scaling. Other
     * drawables pass the style's scale type to the view.
     */
    private void applyDrawable(Drawable drawable, StyleState styleState) {
        if (drawable instanceof RoundedDrawable) {
            RoundedDrawable roundedDrawable = (RoundedDrawable) drawable;
            try {
                // A failing radius call is logged, and the border and scale type are still
                // applied.
                roundedDrawable.setCornerRadius(styleState.borderTopLeftRadius, styleState.borderTopRightRadius, styleState.borderBottomLeftRadius, styleState.borderBottomRightRadius);
            } catch (Exception e) {
                this.legoContext.getLogger().error("LegoV8.image", NullSafeOps.safeExceptionMessage(e));
            }
            roundedDrawable.setBorderWidth(styleState.borderWidth);
            roundedDrawable.setBorderColor(styleState.borderColor);
            if (styleState.hasProp(199)) {
                roundedDrawable.setScaleType(styleState.scaleTypeOverride);
            } else if (styleState.hasProp(44)) {
                roundedDrawable.setScaleType(styleState.scaleType);
            } else {
                roundedDrawable.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            if (this.mView != null) {
                ((ImageView) this.mView).setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } else if (styleState.hasProp(199)) {
            ((ImageView) this.mView).setScaleType(styleState.scaleTypeOverride);
        } else if (styleState.hasProp(44)) {
            ((ImageView) this.mView).setScaleType(styleState.scaleType);
        }
        // A null drawable clears the view's image.
        if (this.mView != null) {
            ((ImageView) this.mView).setImageDrawable(drawable);
        }
    }

    /**
     * Scale-type props are applied to the view at once. Prop 199 also overwrites
     * styleState.scaleType, so later code reading scaleType sees the override.
     */
    @Override
    public void applyAttribute(StyleState styleState, IntSet intSet) {
        super.applyAttribute(styleState, intSet);
        if (styleState == null) {
            return;
        }
        boolean z = false;
        if (intSet.contains(44)) {
            ((ImageView) this.mView).setScaleType(styleState.scaleType);
        }
        if (intSet.contains(199)) {
            styleState.scaleType = styleState.scaleTypeOverride;
            ((ImageView) this.mView).setScaleType(styleState.scaleTypeOverride);
        }
        // Any of the listed props in the changed set triggers setImageUrl; z keeps it to one call
        // per pass.
        int[] attrs = intSet.toArray();
        int length = attrs.length;
        for (int i = 0; i < length; i++) {
            int attr = NullSafeOps.safeIntArrayGet(attrs, i);
            switch (attr) {
                case 42:
                case 43:
                case 45:
                case 113:
                case 235:
                case 267:
                case 274:
                case 275:
                    // the url is loaded once per pass, however many image attributes changed
                    if (!z) {
                        setImageUrl(styleState);
                        z = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The view comes from the view pool when enabled. cropToPadding exists from API 16, hence the
     * version check, and the default scale type is FIT_XY.
     */
    protected ImageView createImageView(LegoContext legoContext, Node node) {
        ImageView imageView;
        if (isEnableUseComponentViewPool()) {
            imageView = ViewPool.getInstance().obtainImageView(legoContext);
        } else {
            imageView = new ImageView(legoContext.getContext());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setCropToPadding(true);
        }
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * A removed image prop clears the image once per pass through clearImage; a removed scale-type
     * prop resets the view to FIT_XY.
     */
    @Override
    protected void clearAttribute(IntSet intSet, IntSet intSet2) {
        super.clearAttribute(intSet, intSet2);
        boolean z = false;
        int[] attrs = intSet.toArray();
        int length = attrs.length;
        for (int i = 0; i < length; i++) {
            int attr = NullSafeOps.safeIntArrayGet(attrs, i);
            switch (attr) {
                case 42:
                case 43:
                case 45:
                case 103:
                case 275:
                    if (!z) {
                        // clearImage always returns true, so later image props in this pass skip
                        // clearing.
                        z = clearImage();
                        break;
                    } else {
                        break;
                    }
                case 44:
                    ((ImageView) this.mView).setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case 113:
                case 235:
                case 267:
                    if (!z) {
                        z = clearImage();
                        break;
                    } else {
                        break;
                    }
                case 199:
                    ((ImageView) this.mView).setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
            }
        }
    }

    @Override
    protected View createView(LegoContext legoContext, Node node) {
        return createImageView(legoContext, node);
    }

    /**
     * Returns the view's image drawable only when it is an animated GlideDrawable. Backgrounds set
     * by DrawableTarget are not checked.
     */
    public GlideDrawable getGifDrawable() {
        if (this.mView == null) {
            return null;
        }
        Drawable drawable = ((ImageView) this.mView).getDrawable();
        if (!(drawable instanceof GlideDrawable)) {
            return null;
        }
        GlideDrawable gifDrawable = (GlideDrawable) drawable;
        if (!gifDrawable.isAnimated()) {
            return null;
        }
        return gifDrawable;
    }

    /**
     * Returns false when there is no animated drawable or it is already running; true means start
     * was called.
     */
    public boolean startGif() {
        GlideDrawable gifDrawable = getGifDrawable();
        if (gifDrawable == null || gifDrawable.isRunning()) {
            return false;
        }
        gifDrawable.start();
        return true;
    }

    /**
     * Mirror of startGif: false when there is nothing to stop.
     */
    public boolean stopGif() {
        GlideDrawable gifDrawable = getGifDrawable();
        if (gifDrawable == null || !gifDrawable.isRunning()) {
            return false;
        }
        gifDrawable.stop();
        return true;
    }

    /**
     * False both when no animated drawable exists and when it is stopped.
     */
    public boolean isGifRunning() {
        GlideDrawable gifDrawable = getGifDrawable();
        if (gifDrawable == null) {
            return false;
        }
        return gifDrawable.isRunning();
    }

    /**
     * The drawable's intrinsic height; a drawable with no intrinsic size, such as a plain color
     * placeholder, gives -1, and no drawable gives 0.
     */
    public int getNaturalHeight() {
        Drawable drawable = ((ImageView) getView()).getDrawable();
        if (drawable != null) {
            return drawable.getIntrinsicHeight();
        }
        LegoLog.info("LegoV8.image", "image-component %d, getDrawable return null, naturalHeight fallback to 0", NullSafeOps.safeObjectHashCode(this));
        return 0;
    }

    /**
     * Same as getNaturalHeight, but for width.
     */
    public int getNaturalWidth() {
        Drawable drawable = ((ImageView) getView()).getDrawable();
        if (drawable != null) {
            return drawable.getIntrinsicWidth();
        }
        LegoLog.info("LegoV8.image", "image-component %d, getDrawable return null, naturalWidth fallback to 0", NullSafeOps.safeObjectHashCode(this));
        return 0;
    }

    /**
     * Builds one ImageComponent per node; create forwards to createComponent.
     */
    public static class Factory implements BaseComponent.ComponentFactory {
        public ImageComponent createComponent(LegoContext legoContext, Node node) {
            return new ImageComponent(legoContext, node);
        }

        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return createComponent(legoContext, node);
        }
    }

    /**
     * Implemented by both targets so setImageUrl can retarget or tag whichever kind it kept
     * without checking its type.
     */
    interface RequestCallback {
        void setStatsKey(String str);

        void updateRequest(StyleState styleState, String str);
    }
}
