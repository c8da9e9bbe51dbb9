/*
 * Turns a downward drag at the top of a scrolling view into a zoom of a header image and, on
 * release, a refresh request. dispatchTouchEvent sees each event before children do. After a
 * vertical drag beyond the touch slop it claims the gesture and adds a damped share of each move
 * to pullDistance. setZoom then pads the head view and enlarges the image by that amount. On
 * release an animation shrinks everything back; if the listener allows it, the loading view spins
 * and onRefresh runs. The three view setters must be called before the first touch.
 */
package com.valdanor.pinduoduo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.app_base_ui.R;

/**
 * @desc 顶部的放大缩小效果的实现,同时也实现了 刷新的逻辑显示
 */
public class PullRefreshFrameLayout extends FrameLayout {

    /**
     * 滑动的下拉距离
     **/
    private float pullDistance;
    // touch 事件相关
    private int touchSlop;
    /**
     * Once dragging, both move to the latest point on each move, so spanY is the step since the
     * last event, not the distance from the press.
     */
    private float downY, downX;

    private boolean pulled;//有没有下拉过
    private boolean dragging = false;//是否已开始拖动
    private boolean needRefresh = false;//手指有没有拖动到触发刷新的区域

    // view
    private int headHeight;
    private Animation rotateAnimation;
    private View headView;
    private View imageView;
    private View scrollView;
    /**
     * Base image size, read from the first touch that finds it measured; it is read again while
     * either side is still 0.
     */
    private int imageBaseHeight;
    private int imageBaseWidth;
    /**
     * Id from prf_loadingId, 0 if the attribute is absent; the view is looked up after inflation
     * and may be null.
     */
    private final int loadingId;
    private View loadingView;

    /**
     * 阻尼系数 必须 > 0 && < 1就好了,越大滑动的越快
     */
    private float dragRate = 0.5f;
    /**
     * Milliseconds of reset animation per pixel of pull, before clamping.
     */
    private float returnRatio = 0.8f;

    // 刷新
    private OnRefreshListener refreshListener;
    /**
     * Set to 1 while pulling and to 2 when a refresh starts; this class never sets it back, so
     * callers reset it through setStatus.
     */
    private int status = 0;

    public interface OnRefreshListener {
        /**
         * 刷新回调
         */
        void onRefresh();

        /**
         * 是不是可以刷新
         */
        boolean isRefreshable();
    }

    public PullRefreshFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PullRefreshFrameLayout);
        loadingId = typedArray.getResourceId(R.styleable.PullRefreshFrameLayout_prf_loadingId, 0);

        typedArray.recycle();
        initTouchSlop();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private void initTouchSlop() {
        ViewConfiguration conf = ViewConfiguration.get(getContext());
        touchSlop = conf.getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.personal_rotate);
        loadingView = findViewById(loadingId);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        // setZoom does nothing while headHeight is still 0.
        if (headHeight <= 0) {
            headHeight = headView.getMeasuredHeight();
        }

        if (imageBaseHeight <= 0 || imageBaseWidth <= 0) {
            imageBaseHeight = imageView.getMeasuredHeight();
            imageBaseWidth = imageView.getMeasuredWidth();
        }

        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downY = evt.getY();
                downX = evt.getX();
                pullDistance = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float curY = evt.getY();
                final float curX = evt.getX();
                float spanY = curY - downY;
                float spanX = curX - downX;
                // Example: with a slop of 16, moving 20 down and 5 sideways starts a drag; upward
                // or mostly sideways moves never do.
                if (!dragging && spanY > touchSlop && Math.abs(spanY) > Math.abs(spanX)) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Keeps an enclosing scrolling parent from taking the rest of this
                        // gesture.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    dragging = true;
                }

                if (dragging) {
                    downY = curY;
                    downX = curX;

                    // When the content is scrolled away from its top, no zoom is applied, and a
                    // header already marked for refresh is shrunk back.
                    if (scrollView.getScrollY() != 0) {
                        if (needRefresh) {
                            startResetAnimation();
                        }
                        break;
                    }

                    if (spanY > 0) {//在下拉
                        // With a dragRate of 0.5, a 40 px step adds 20 to pullDistance; setZoom
                        // then pads the head by 20 and grows the image's height and width by 20.
                        pullDistance += (spanY * dragRate);
                        float height = pullDistance;
                        setZoom((int) height);
                        pulled = true;
                    } else if (pulled && pullDistance > 0) {// 还在放大状态
                        // Moving back up while zoomed shrinks by the same damped amount, never
                        // below 0.
                        pullDistance = Math.max(0, pullDistance + (spanY * dragRate));
                        float height =pullDistance;
                        setZoom((int) height);
                    }

                    if (imageView.getLayoutParams().height > imageBaseHeight) {//下拉到了准备刷新
                        needRefresh = true;
                    }

                    if (pulled) {//正在下拉
                        setStatus(1);
                    }

                }
                break;

            }
            // A cancelled gesture shrinks the header back and clears pulled and dragging without
            // starting a refresh.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    startResetAnimation();
                }
                pulled = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    startResetAnimation();
                    // A refresh needs an active drag, a pull in this gesture and a listener that
                    // reports it can refresh; the shrink animation starts first either way.
                    if (refreshListener != null && refreshListener.isRefreshable() && pulled) {//准备刷新
                        startRefreshing();
                    }
                }

                // The flags are cleared on every release; pullDistance is reset by the animation
                // and by the next press.
                pulled = false;
                dragging = false;
                break;
        }
        return super.dispatchTouchEvent(evt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming everything makes this layout the touch target when no child takes the press,
        // so it keeps getting the moves and the release.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a pull has started, intercepting sends children a cancel and routes the rest of the
        // gesture here.
        if (pulled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void setZoom(float zoomH) {
        if (headHeight <= 0) {
            return;
        }

        // Example: zoomH 30 on an image 200 high by 300 wide gives 30 px of top padding on the
        // head and a 230 by 330 image.
        headView.setPadding(0, (int) zoomH, 0, 0);

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = (int) (imageBaseHeight + zoomH);
        lp.width = (int) (imageBaseWidth + zoomH);
        imageView.setLayoutParams(lp);
    }

    private void startResetAnimation() {
        //缩回的时间
        int duration = (int) (returnRatio * pullDistance);

        // Example: a pullDistance of 100 gives 80 ms; 10 gives 8, raised to 20; 300 gives 240,
        // capped at 200.
        if (duration < 20) {
            duration = 20;
        }

        if (duration > 200) {
            duration = 200;
        }

        // Animates from the current pull back to 0 with easing, redrawing the zoom at each value.
        ValueAnimator va = ValueAnimator.ofFloat(pullDistance, 0.0f).setDuration(duration);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                setZoom(v);
                // pullDistance follows the remaining animated distance, so it ends at 0.
                pullDistance = v;
            }
        });
        va.start();

        // Cleared as soon as the animation starts, not when it ends.
        needRefresh = false;
    }

    public void setmHeadView(View headView) {
        this.headView = headView;
    }

    /**
     * Only its scrollY is read; zooming happens only while it sits at its top.
     */
    public void setmScollView(View mContentView) {
        this.scrollView = mContentView;
    }


    public void setmImageView(View imageView) {
        this.imageView = imageView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    private void startRefreshing() {
        setStatus(2);
        // The loading view is optional; onRefresh still runs without it.
        if (loadingView != null) {
            loadingView.setVisibility(VISIBLE);
            loadingView.setAlpha(1);
            if (rotateAnimation != null) {
                loadingView.startAnimation(rotateAnimation);
            }
        }
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
