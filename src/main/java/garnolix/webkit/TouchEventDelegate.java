package garnolix.webkit;

import android.view.MotionEvent;
import android.view.View;

import garnolix.provider.impl.InternalWebViewImpl;
import garnolix.provider.impl.SysWebViewImpl;

/**
 * Takes over the touch and scroll callbacks of the engine view (SysWebViewImpl or
 * InternalWebViewImpl) once set on it. Each default runs the engine view's own (super)
 * behaviour through its callSuper* method, so a bare delegate changes nothing; subclasses
 * override what they take over.
 */
public class TouchEventDelegate {

    public boolean onTouchEvent(MotionEvent event, View view) {
        if (view instanceof SysWebViewImpl) {
            return ((SysWebViewImpl) view).callSuperOnTouchEvent(event);
        }
        if (view instanceof InternalWebViewImpl) {
            return ((InternalWebViewImpl) view).callSuperOnTouchEvent(event);
        }
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event, View view) {
        if (view instanceof SysWebViewImpl) {
            return ((SysWebViewImpl) view).callSuperDispatchTouchEvent(event);
        }
        if (view instanceof InternalWebViewImpl) {
            return ((InternalWebViewImpl) view).callSuperDispatchTouchEvent(event);
        }
        return false;
    }

    public boolean onInterceptTouchEvent(MotionEvent event, View view) {
        if (view instanceof SysWebViewImpl) {
            return ((SysWebViewImpl) view).callSuperOnInterceptTouchEvent(event);
        }
        if (view instanceof InternalWebViewImpl) {
            return ((InternalWebViewImpl) view).callSuperOnInterceptTouchEvent(event);
        }
        return false;
    }

    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
        if (view instanceof SysWebViewImpl) {
            return ((SysWebViewImpl) view).callSuperOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        if (view instanceof InternalWebViewImpl) {
            return ((InternalWebViewImpl) view).callSuperOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                    scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return false;
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt, View view) {
        if (view instanceof SysWebViewImpl) {
            ((SysWebViewImpl) view).callSuperOnScrollChanged(l, t, oldl, oldt);
        } else if (view instanceof InternalWebViewImpl) {
            ((InternalWebViewImpl) view).callSuperOnScrollChanged(l, t, oldl, oldt);
        }
    }

    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
        if (view instanceof SysWebViewImpl) {
            ((SysWebViewImpl) view).callSuperOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
        } else if (view instanceof InternalWebViewImpl) {
            ((InternalWebViewImpl) view).callSuperOnOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public void computeScroll(View view) {
        if (view instanceof SysWebViewImpl) {
            ((SysWebViewImpl) view).callSuperComputeScroll();
        } else if (view instanceof InternalWebViewImpl) {
            ((InternalWebViewImpl) view).callSuperComputeScroll();
        }
    }

    /**
     * Asked by a kernel that draws itself (X5's callback client) to redraw; nothing to take over by
     * default.
     */
    public void invalidate() {
    }
}
