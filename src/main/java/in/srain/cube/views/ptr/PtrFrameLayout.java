package in.srain.cube.views.ptr;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLog;

/**
 * A frame holding a header above one content view. Pulling the content down past the refresh
 * offset and letting go starts a refresh (the {@link PtrHandler}); the header then stays in view
 * until {@link #refreshComplete()}, and scrolls back. Positions come from {@link PtrIndicator}.
 * With two children in the layout the first is the header and the second the content.
 */
public class PtrFrameLayout extends ViewGroup {

    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private static final String TAG = "PtrFrameLayout";

    private byte status = PTR_STATUS_INIT;
    private View headerView;
    private View contentView;
    private int headerHeight;
    private PtrHandler ptrHandler;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private final PtrIndicator indicator = new PtrIndicator();
    private final ScrollChecker scrollChecker;
    private final int touchSlop;

    private int durationToClose = 200;
    private int durationToCloseHeader = 1000;
    private boolean keepHeaderWhenRefresh = true;
    private boolean enabledNextPtrAtOnce = false;
    private boolean disableWhenHorizontalMove = false;
    private boolean preventForHorizontal = false;
    private boolean hasSentCancelEvent = false;
    private MotionEvent lastMoveEvent;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollChecker = new ScrollChecker();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() >= 2) {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
        } else if (getChildCount() == 1) {
            contentView = getChildAt(0);
        }
        if (headerView != null) {
            headerView.bringToFront();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scrollChecker.abort();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (contentView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != headerView) {
                    contentView = getChildAt(i);
                }
            }
        }
        if (headerView != null) {
            measureChildWithMargins(headerView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) headerView.getLayoutParams();
            headerHeight = headerView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            indicator.setHeaderHeight(headerHeight);
        }
        if (contentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
            int w = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width);
            int h = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
            contentView.measure(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = indicator.getCurrentPos();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (headerView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) headerView.getLayoutParams();
            int hl = left + lp.leftMargin;
            int ht = top + lp.topMargin + offset - headerHeight;
            headerView.layout(hl, ht, hl + headerView.getMeasuredWidth(), ht + headerView.getMeasuredHeight());
        }
        if (contentView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin + offset;
            contentView.layout(cl, ct, cl + contentView.getMeasuredWidth(), ct + contentView.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || contentView == null || headerView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hasSentCancelEvent = false;
                preventForHorizontal = false;
                indicator.onPress(e.getX(), e.getY());
                scrollChecker.abort();
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                lastMoveEvent = e;
                indicator.onMove(e.getX(), e.getY());
                float offsetY = indicator.getOffsetY();
                float moveX = indicator.getMoveDistanceX();
                float moveY = indicator.getMoveDistanceY();
                if (disableWhenHorizontalMove && !preventForHorizontal && indicator.isAtStart()
                        && Math.abs(moveX) > touchSlop && Math.abs(moveX) > Math.abs(moveY)) {
                    preventForHorizontal = true;
                }
                if (preventForHorizontal) {
                    return super.dispatchTouchEvent(e);
                }
                boolean moveDown = offsetY > 0;
                boolean canMoveUp = indicator.isAboveStart();
                if (moveDown && ptrHandler != null && !ptrHandler.checkCanDoRefresh(this, contentView, headerView)) {
                    return super.dispatchTouchEvent(e);
                }
                if (moveDown || canMoveUp) {
                    movePos(offsetY);
                    return true;
                }
                return super.dispatchTouchEvent(e);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                indicator.clearPressState();
                if (indicator.isAboveStart()) {
                    onRelease(false);
                    if (indicator.isMovedSincePress()) {
                        sendCancelEvent();
                        return true;
                    }
                }
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    private void movePos(float deltaY) {
        if (deltaY < 0 && indicator.isAtStart()) {
            return;
        }
        int to = indicator.getCurrentPos() + (int) deltaY;
        if (indicator.isUnderStart(to)) {
            to = 0;
        }
        indicator.setCurrentPos(to);
        updatePos(to - indicator.getLastPos());
    }

    private void updatePos(int change) {
        if (change == 0) {
            return;
        }
        boolean underTouch = indicator.isTouching();
        if (underTouch && !hasSentCancelEvent && indicator.isMovedSincePress()) {
            hasSentCancelEvent = true;
            sendCancelEvent();
        }
        if ((indicator.hasJustLeftStart() && status == PTR_STATUS_INIT)
                || (status == PTR_STATUS_COMPLETE && enabledNextPtrAtOnce && underTouch && change > 0)) {
            status = PTR_STATUS_PREPARE;
            for (PtrUIHandler h : new ArrayList<>(uiHandlers)) {
                h.onUIRefreshPrepare(this);
            }
        }
        if (indicator.hasJustReturnedToStart()) {
            tryToNotifyReset();
        }
        if (headerView != null) {
            headerView.offsetTopAndBottom(change);
        }
        if (contentView != null) {
            contentView.offsetTopAndBottom(change);
        }
        invalidate();
        for (PtrUIHandler h : new ArrayList<>(uiHandlers)) {
            h.onUIPositionChange(this, underTouch, status, indicator);
        }
    }

    private void onRelease(boolean stayForLoading) {
        tryToPerformRefresh();
        if (status == PTR_STATUS_LOADING) {
            if (keepHeaderWhenRefresh) {
                if (indicator.isOverKeepHeaderPos() && !stayForLoading) {
                    scrollChecker.tryToScrollTo(indicator.getKeepHeaderPos(), durationToClose);
                }
            } else {
                scrollChecker.tryToScrollTo(0, durationToCloseHeader);
            }
        } else if (status == PTR_STATUS_COMPLETE) {
            notifyUIRefreshComplete();
        } else {
            scrollChecker.tryToScrollTo(0, durationToClose);
        }
    }

    private void tryToPerformRefresh() {
        if (status != PTR_STATUS_PREPARE || !indicator.isOverOffsetToRefresh()) {
            return;
        }
        status = PTR_STATUS_LOADING;
        for (PtrUIHandler h : new ArrayList<>(uiHandlers)) {
            h.onUIRefreshBegin(this);
        }
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    /** Ends a refresh: the header tells the user it is done and the content scrolls back up. */
    public final void refreshComplete() {
        if (status != PTR_STATUS_LOADING) {
            PtrLog.debug(TAG, "refreshComplete while not refreshing, status %s", status);
            return;
        }
        status = PTR_STATUS_COMPLETE;
        notifyUIRefreshComplete();
    }

    private void notifyUIRefreshComplete() {
        if (indicator.isAboveStart()) {
            for (PtrUIHandler h : new ArrayList<>(uiHandlers)) {
                h.onUIRefreshComplete(this);
            }
        }
        if (!indicator.isTouching()) {
            scrollChecker.tryToScrollTo(0, durationToCloseHeader);
        }
        tryToNotifyReset();
    }

    private void tryToNotifyReset() {
        if ((status == PTR_STATUS_COMPLETE || status == PTR_STATUS_PREPARE) && indicator.isAtStart()) {
            for (PtrUIHandler h : new ArrayList<>(uiHandlers)) {
                h.onUIReset(this);
            }
            status = PTR_STATUS_INIT;
        }
    }

    private void sendCancelEvent() {
        if (lastMoveEvent == null) {
            return;
        }
        MotionEvent last = lastMoveEvent;
        MotionEvent cancel = MotionEvent.obtain(last.getDownTime(), last.getEventTime(),
                MotionEvent.ACTION_CANCEL, last.getX(), last.getY(), last.getMetaState());
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    public boolean isRefreshing() {
        return status == PTR_STATUS_LOADING;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getContentView() {
        return contentView;
    }

    public void setHeaderView(View header) {
        if (header == headerView) {
            return;
        }
        if (headerView != null) {
            removeView(headerView);
        }
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        headerView = header;
        addView(header);
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        this.ptrHandler = ptrHandler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public void removePtrUIHandler(PtrUIHandler handler) {
        uiHandlers.remove(handler);
    }

    public void setDurationToClose(int duration) {
        durationToClose = duration;
    }

    public void setDurationToCloseHeader(int duration) {
        durationToCloseHeader = duration;
    }

    public void setKeepHeaderWhenRefresh(boolean keep) {
        keepHeaderWhenRefresh = keep;
    }

    /** Where the header rests while loading; by default its full height. */
    public void setOffsetToKeepHeaderWhileLoading(int offset) {
        indicator.setKeepHeaderPos(offset);
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        indicator.setRatioToRefresh(ratio);
    }

    public void setResistance(float resistance) {
        indicator.setResistance(resistance);
    }

    /** A new pull may start while the finished header is still scrolling back. */
    public void setEnabledNextPtrAtOnce(boolean enable) {
        enabledNextPtrAtOnce = enable;
    }

    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /** Moves the content to a position over a given time, one frame at a time. */
    private class ScrollChecker implements Runnable {
        private final Scroller scroller = new Scroller(getContext());
        private int lastY;

        @Override
        public void run() {
            boolean finished = !scroller.computeScrollOffset() || scroller.isFinished();
            int curY = scroller.getCurrY();
            int delta = curY - lastY;
            lastY = curY;
            if (delta != 0) {
                movePos(delta);
            }
            if (finished) {
                removeCallbacks(this);
                tryToNotifyReset();
            } else {
                ViewCompat.postOnAnimation(PtrFrameLayout.this, this);
            }
        }

        void tryToScrollTo(int to, int duration) {
            if (indicator.isAtPos(to)) {
                return;
            }
            abort();
            lastY = 0;
            scroller.startScroll(0, 0, 0, to - indicator.getCurrentPos(), duration);
            ViewCompat.postOnAnimation(PtrFrameLayout.this, this);
        }

        void abort() {
            removeCallbacks(this);
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }
    }
}
