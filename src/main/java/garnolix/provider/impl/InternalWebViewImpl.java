/*
 * A meco engine WebView subclass that lets a pluggable TouchEventDelegate take over touch
 * dispatch, interception, scroll computation and over-scroll, falling back to the engine's own
 * handling when no delegate is set. The callSuper methods expose the base behavior so the delegate
 * can reach it without re-entering these overrides. The view also holds the WebViewWrapper that
 * InternalWebViewHelper reads to find the client, a stored web scroll position, and reflective
 * access to the Chromium provider's force-dark settings. scrollTo is gated by the helper's static
 * async-draw flag, which is shared by every instance.
 */
package garnolix.provider.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.android.common.util.ReflectionUtil;

import meco.logger.MLog;
import meco.webkit.WebView;
import meco.webkit.WebViewFactory;

import garnolix.provider.impl.system.WebViewWrapper;
import garnolix.webkit.TouchEventDelegate;

public class InternalWebViewImpl extends WebView {

    /**
     * When non-null, this receives each touch, intercept, scroll computation and over-scroll
     * callback with this view passed in, plus scroll changes unless a scroll listener is set; null
     * means the base engine handles them.
     */
    private TouchEventDelegate touchEventDelegate;
    /**
     * Takes precedence over the touch delegate in onScrollChanged; while it is set, neither the
     * delegate nor the base class sees scroll changes.
     */
    private garnolix.webkit.extension.OnScrollChangeListener scrollChangeListener;
    /**
     * InternalWebViewHelper reads this to reach the client and the outer view and dereferences it
     * without a null check, so setWrapper must run before engine callbacks reach the helper.
     */
    private WebViewWrapper wrapper;
    /**
     * Boxed so an unset position reads as null; both fields are written together by setWebScroll
     * and are not read by this class itself.
     */
    private Integer webScrollX;
    private Integer webScrollY;

    public InternalWebViewImpl(Context context) {
        super(context);
    }

    public InternalWebViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InternalWebViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each callSuper method runs the base implementation directly, so a delegate can fall back to
     * default handling; calling the overridden method instead would route back to the delegate and
     * recurse.
     */
    public void callSuperOnScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public boolean callSuperOnTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void callSuperOnOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public int computeHorizontalScrollExtent() {
        return super.computeHorizontalScrollExtent();
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    /**
     * With a delegate set, the delegate drives scroll animation entirely; it can get the default
     * step through callSuperComputeScroll.
     */
    @Override
    public void computeScroll() {
        if (touchEventDelegate != null) {
            touchEventDelegate.computeScroll(this);
        } else {
            super.computeScroll();
        }
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void callSuperComputeScroll() {
        super.computeScroll();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.dispatchTouchEvent(event, this);
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean callSuperOnInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    public boolean callSuperDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);

    }

    public boolean callSuperOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    /**
     * Loads the Chromium provider class through the provider class loader, initializing it, and
     * invokes its getForceDark on this view's provider by reflection; any Throwable, including a
     * missing class or method, is logged and the method returns 1 instead.
     */
    public int getForceDark() {
        try {
            Class<?> chromiumWebViewClazz = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            return (int) ReflectionUtil.invokeMethod(getWebViewProvider(), chromiumWebViewClazz, "getForceDark",
                    new Class<?>[] {}, new Object[] {});
        } catch (Throwable t) {
            MLog.w("InternalWebViewImpl", "setForceDark fail:", t);
        }
        return 1;
    }

    /**
     * Same reflective path as getForceDark but calls getForceDarkBehavior; on any failure it logs
     * and returns 2.
     */
    public int getForceDarkStrategy() {
        try {
            Class<?> chromiumWebViewClazz = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            return (int) ReflectionUtil.invokeMethod(getWebViewProvider(), chromiumWebViewClazz, "getForceDarkBehavior",
                    new Class<?>[] {}, new Object[] {});
        } catch (Throwable t) {
            MLog.w("InternalWebViewImpl", "getForceDarkStrategy fail:", t);
        }
        return 2;
    }

    public Integer getWebScrollX() {
        return webScrollX;
    }

    public Integer getWebScrollY() {
        return webScrollY;
    }

    public WebViewWrapper getWrapper() {
        return wrapper;
    }

    /**
     * Reached through InternalWebViewHelper.setWebScroll, whose Integer arguments are unboxed into
     * these int parameters.
     */
    public void setWebScroll(int x, int y) {
        webScrollX = x;
        webScrollY = y;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.onInterceptTouchEvent(event, this);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (touchEventDelegate != null) {
            touchEventDelegate.onOverScrolled(scrollX, scrollY, clampedX, clampedY, this);
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    /**
     * Exactly one handler runs: the scroll listener if set, otherwise the delegate, otherwise the
     * base class.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        } else if (touchEventDelegate != null) {
            touchEventDelegate.onScrollChanged(l, t, oldl, oldt, this);
        } else {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Focus is requested before dispatch, so the view takes focus on touch even when a delegate
     * consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasFocus()) {
            requestFocus();
        }

        if (touchEventDelegate != null) {
            return touchEventDelegate.onTouchEvent(event, this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (touchEventDelegate != null) {
            return touchEventDelegate.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent, this);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
                maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is skipped while async draw is enabled
        if (!InternalWebViewHelper.getAsyncDraw()) {
            super.scrollTo(x, y);
        }
    }

    /**
     * Sets the mode on the Chromium provider by reflection; failures are only logged, so callers
     * get no signal that the mode was not applied.
     */
    public void setForceDark(int forceDarkMode) {
        try {
            Class<?> chromiumWebViewClazz = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            ReflectionUtil.invokeMethod(getWebViewProvider(), chromiumWebViewClazz,"setForceDark",
                    new Class<?>[]{int.class},new Object[]{forceDarkMode});
        } catch (Throwable t) {
            MLog.w("InternalWebViewImpl", "setForceDark fail:", t);
        }
    }

    /**
     * Reflective setForceDarkBehavior call with the same logged, silent failure as setForceDark.
     */
    public void setForceDarkStrategy(int forceDarkStrategy) {
        try {
            Class<?> chromiumWebViewClazz = Class.forName(
                    "com.android.webview.chromium.WebViewChromium", true,
                    WebViewFactory.getProviderClassLoader());
            ReflectionUtil.invokeMethod(getWebViewProvider(), chromiumWebViewClazz, "setForceDarkBehavior",
                    new Class<?>[] {int.class}, new Object[] {forceDarkStrategy});
        } catch (Throwable t) {
            MLog.w("InternalWebViewImpl", "setForceDarkStrategy fail:", t);
        }
    }

    public void setOnScrollChangeListener(garnolix.webkit.extension.OnScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    public void setTouchEventDelegate(TouchEventDelegate delegate) {
        this.touchEventDelegate = delegate;
    }

    public void setWrapper(WebViewWrapper webViewWrapper) {
        wrapper = webViewWrapper;
    }
}
