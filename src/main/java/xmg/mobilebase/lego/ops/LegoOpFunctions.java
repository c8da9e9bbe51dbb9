/*
 * Provides native-facing helpers for a Lego page: they register event handlers as frame listeners,
 * preload images through GlideUtils, edit the component tree, and split URLs into location parts.
 * Each component edit builds views with a fresh LegoManagerImpl attached to the context. It then
 * mirrors the change in the parent's origin-node element list, so the rendered children and the
 * node list stay in the same order.
 */
package xmg.mobilebase.lego.ops;

import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.lego.bitmap.RoundedBitmapUtils;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.ComponentGroup;
import com.valdanor.pinduoduo.lego.v8.context.FrameListener;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.LegoManagerImpl;
import com.valdanor.pinduoduo.lego.v8.context.ViewRenderer;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;

public class LegoOpFunctions {

    /**
     * Each frame passes its time in nanoseconds to the handler's callWithLong, and cancelling the
     * listener releases the handler.
     */
    public static int registerHandler(LegoContext context, EventHandler handler) {
        return context.invokeNative(wrapHandler(context, handler));
    }

    /**
     * imageInfo holds the URL, an optional watermark and a size mode. screen holds width and
     * height in layout units, then the blur radius and sigma. Returns the preload result, or ""
     * for a data URI, an empty URL or a missing Android context.
     */
    public static String fetchImage(LegoContext context, String[] imageInfo, double[] screen, int cacheStrategy) {
        String imageData = "";

        // Data URIs are preloaded at the converted pixel size and never reach the request builder.
        if (RoundedBitmapUtils.isDataUri(imageInfo[0])) {
            int width = RpDpParser.toPixels(screen[0], context);
            int height = RpDpParser.toPixels(screen[1], context);
            GlideUtils.preloadBase64StringImageResource(context.getContext(), imageInfo[0], width, height);
        } else {
            if (!TextUtils.isEmpty(imageInfo[0]) && context.getContext() != null) {
                GlideUtils.Builder glideBuilder = GlideUtils.with(context.getContext())
                    .priority(Priority.IMMEDIATE);

                if (!TextUtils.isEmpty(imageInfo[1])) {
                    glideBuilder.watermark(imageInfo[1]);
                }

                double width = 0;
                if (screen[0] > 0) {
                    width = RpDpParser.toPixelFloat(screen[0], context);
                }
                String screenSize = imageInfo[2];
                if (!TextUtils.isEmpty(screenSize)) {
                    // Only "auto" applies the pixel width. The named fractions choose CDN size
                    // parameters instead, and "original" and unknown modes add neither. With no
                    // mode given, the pixel width is used as in "auto".
                    switch (screenSize) {
                        case "original":
                            //不开启cdn
                            break;
                        case "auto":
                            if (width > 0) {
                                glideBuilder.width((int) width);
                            }
                            break;
                        case "quarter_screen":
                            glideBuilder.imageCDNParams(GlideUtils.ImageScreenSize.QUARTER_SCREEN);
                            break;
                        case "third_screen":
                            glideBuilder.imageCDNParams(GlideUtils.ImageScreenSize.THIRD_SCREEN);
                            break;
                        case "half_screen":
                            glideBuilder.imageCDNParams(GlideUtils.ImageScreenSize.HALF_SCREEN);
                            break;
                        case "full_screen":
                            glideBuilder.imageCDNParams(GlideUtils.ImageScreenSize.FULL_SCREEN);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (width > 0) {
                        glideBuilder.width((int) width);
                    }
                }

                // Blur values are truncated to int, so 2.9 becomes 2, and values at or below 0 add
                // no blur.
                if (screen[2] > 0) {
                    glideBuilder.gaussRadius((int) screen[2]);
                }
                if (screen[3] > 0) {
                    glideBuilder.gaussSigma((int) screen[3]);
                }

                final String imageUrl = imageInfo[0];
                glideBuilder.load(imageUrl);
                // A value of 1 disables the disk cache, and 2 keeps the full disk cache but skips
                // the memory cache. Any other value, including 0, uses the full disk cache.
                switch (cacheStrategy) {
                    default:
                        glideBuilder.diskCacheStrategy(DiskCacheStrategy.ALL);
                        break;
                    case 1:
                        glideBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);

                        break;
                    case 2:
                        glideBuilder.diskCacheStrategy(DiskCacheStrategy.ALL).memoryCache(false);
                        break;
                }
                // Both callbacks return false, so the listener only logs successes and leaves each
                // result to normal handling.
                imageData = glideBuilder.listener(new GlideUtils.Listener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        LegoLog.info("Pdd.LegoOpFunctions", "fetchImage success: " + model);
                        return false;
                    }
                }).preload();
            }

        }

        return imageData;
    }

    /**
     * The view is added first, and then its node is appended to the parent's elements, keeping
     * both lists in the same order.
     */
    public static BaseComponent appendComponent(LegoContext context, ComponentGroup target, Node node) {
        ViewRenderer renderer = new LegoManagerImpl();
        renderer.attach(context);
        BaseComponent resultComponent = renderer.createView(node);

        target.addChildComponent(resultComponent, false);

        target.getOriginNode().addElement(node);
        return resultComponent;
    }

    public static void removeComponent(LegoContext context, BaseComponent component) {
        // The parent and node are read before the component detaches itself. If removing the node
        // fails, for example because the parent is null, the error is printed and the view removal
        // still stands.
        ComponentGroup parent = component.getParent();
        Node node = component.getOriginNode();
        component.removeSelfFromParent();
        try {
            parent.getOriginNode().getElements().remove(node);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void replaceComponent(LegoContext context, ComponentGroup target, Node targetNode, BaseComponent sourceComponent, boolean isUpdate) {
        ViewRenderer renderer = new LegoManagerImpl();
        renderer.attach(context);
        if (!isUpdate) {
            target.replaceChild(sourceComponent, renderer.createView(targetNode));
        } else {
            // updateView may return the same component after updating it in place; in that case
            // the view tree needs no swap.
            BaseComponent component = renderer.updateView(targetNode, sourceComponent, true);
            if (sourceComponent != component) {
                target.replaceChild(sourceComponent, component);
            }
        }
        if (sourceComponent != null) {
            try {
                // The new node takes the old node's slot. If the old node is not in the list,
                // indexOf gives -1, set throws, and the exception is printed.
                target.getOriginNode().getElements().set(target.getOriginNode().getElements().indexOf(sourceComponent.getOriginNode()), targetNode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void insertComponent(LegoContext context, ComponentGroup target, int index, Node node) {
        ViewRenderer renderer = new LegoManagerImpl();
        renderer.attach(context);
        target.insertChild(renderer.createView(node), index, false);

        // The node goes in at the same index as the view, so index must lie between 0 and the
        // current element count for add to accept it.
        target.getOriginNode().getElements().add(index, node);
    }

    public static Uri parseUrl(String link, String[] result) {
        Uri linkUrl = Uri.parse(link);
        result[0] = TextUtils.isEmpty(linkUrl.getEncodedFragment()) ? "" : "#" + linkUrl.getEncodedFragment();
        result[1] = linkUrl.getHost();
        int port = linkUrl.getPort();
        result[2] = port == -1 ? result[1] : result[1] + ':' + port;
        result[3] = TextUtils.isEmpty(linkUrl.getEncodedPath()) ? link + '/' : link;
        String scheme = linkUrl.getScheme();
        result[4] = TextUtils.isEmpty(scheme) ? "" : scheme + "://" + result[2];
        result[5] = !TextUtils.isEmpty(linkUrl.getEncodedPath()) ? linkUrl.getEncodedPath() : "/";
        result[6] = port == -1 ? "" : String.valueOf(port);
        result[7] = TextUtils.isEmpty(scheme) ? "" : scheme + ':';
        String query = linkUrl.getEncodedQuery();
        result[8] = !TextUtils.isEmpty(query) ? "?" + query : "";
        return linkUrl;
    }

    private static FrameListener wrapHandler(LegoContext context, EventHandler handler) {
        return new FrameListener() {
            @Override
            public void onFrame(long frameTimeNanos) {
                // Exceptions from the handler, including CallJSException, are printed and not
                // rethrown out of onFrame.
                try {
                    handler.callWithLong(context, frameTimeNanos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancel() {
                handler.release(context);
            }
        };
    }
}
