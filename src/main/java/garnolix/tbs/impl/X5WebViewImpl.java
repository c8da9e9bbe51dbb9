/*
 * Extends the X5 WebView so that its constructors, scroll hooks and picture listener can be used
 * from outside, and routes X5 core extension callbacks to a WebViewCallbackClient. Each
 * constructor and the three scroll overrides hand their arguments straight to the superclass.
 * setWebViewCallbackClient first sets the client on the superclass, then, when an X5 extension is
 * present, installs a proxy that forwards touch, scroll and invalidate events to that same client.
 * setPictureListenerWrap narrows the two-argument picture listener to the one-argument
 * PictureCallback.
 */
package garnolix.tbs.impl;

import android.content.Context;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;

import java.util.Map;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class X5WebViewImpl extends WebView {
    // Single-method listener used by setPictureListenerWrap; it receives only the picture, not the
    // view that drew it.
    @SuppressWarnings("unused")
    public interface PictureCallback {
        void onNewPicture(Picture picture);
    }

    public X5WebViewImpl(Context context) {
        super(context);
    }

    public X5WebViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public X5WebViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public X5WebViewImpl(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    public X5WebViewImpl(Context context, AttributeSet attrs, int defStyleAttr, Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, javaScriptInterfaces, privateBrowsing);
    }

    // Declared public and only delegates to super, so other classes can call this scroll hook
    // directly; overScrollBy and onOverScrolled below follow the same pattern.
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Also forwards the X5 client extension callbacks to the given callback client.
     */
    @Override
    public void setWebViewCallbackClient(WebViewCallbackClient webViewCallbackClient) {
        super.setWebViewCallbackClient(webViewCallbackClient);
        // When getX5WebViewExtension returns null, only the superclass call above takes effect. A
        // null client also skips this block, so no extension is installed or replaced.
        IX5WebViewExtension ex = getX5WebViewExtension();
        if (ex != null && webViewCallbackClient != null) {
            // Each overridden method passes its arguments unchanged to webViewCallbackClient,
            // including the View the X5 core supplies, and returns the client's result. The client
            // therefore decides whether a touch or over-scroll event is consumed.
            ex.setWebViewClientExtension(new ProxyWebViewClientExtension() {
                @Override
                public void onReceivedViewSource(String s) {
                }
                @Override
                public void invalidate() {
                    webViewCallbackClient.invalidate();
                }
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent, View view) {
                    return webViewCallbackClient.onTouchEvent(motionEvent, view);
                }
                @Override
                public boolean onInterceptTouchEvent(MotionEvent motionEvent, View view) {
                    return webViewCallbackClient.onInterceptTouchEvent(motionEvent, view);
                }
                @Override
                public boolean dispatchTouchEvent(MotionEvent motionEvent, View view) {
                    return webViewCallbackClient.dispatchTouchEvent(motionEvent, view);
                }
                @Override
                public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
                    return webViewCallbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, view);
                }
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
                    webViewCallbackClient.onScrollChanged(l, t, oldl, oldt, view);
                }
                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
                    webViewCallbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, view);
                }
                @Override
                public void computeScroll(View view) {
                    webViewCallbackClient.computeScroll(view);
                }
            });
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scroll the first child view when present, otherwise this view itself.
        View v = this.getChildAt(0);
        if (v != null) {
            v.scrollTo(x, y);
        } else {
            super.scrollTo(x, y);
        }
    }

    // Passes a new listener to setPictureListener on every call; the listener drops its view
    // argument and hands only the picture to callback.
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public void setPictureListenerWrap(final PictureCallback callback) {
        super.setPictureListener((view, picture) -> callback.onNewPicture(picture));
    }
}
