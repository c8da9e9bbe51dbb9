/*
 * Implements an in-window toast as a full-size RelativeLayout placed as the last child of an
 * Activity's, or a given Window's, DecorView. One instance per decor view is found or created by
 * getOrCreate, or by getOrCreateInWindow for a Window, moved to the top of the child list and
 * cleared with dismiss. After that, showToast or showRich inflates content through a
 * ToastViewCreator, puts the text into the view with id tv_toast_content and sets its margins from
 * the gravity or from explicit ToastMargins. show then adds the content and posts dismiss after
 * the duration in milliseconds. A LayoutTransition animates children as they are added and
 * removed, and detaching the view cancels the pending dismiss.
 */
package com.valdanor.toast;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.common.appinfo.AppInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 挂在 Activity 的 DecorView 上展示的 Toast 视图
 */
public final class ToastView extends RelativeLayout {
    /**
     * Used by every public show method; it inflates the default layout.
     */
    private static ToastViewCreator defaultCreator = ToastView::inflateDefaultView;
    
    /**
     * Created with the constructing thread's looper, so a ToastView must be built on a thread that
     * has one, normally the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks in dismiss and onDetachedFromWindow can cancel the
     * exact Runnable that show posted.
     */
    private Runnable dismissRunnable = this::dismiss;
    private View contentView;
    /**
     * Delay in milliseconds before the content is removed; defaults to 1500.
     */
    private int duration = Duration.DURATION_SHORT;
    /**
     * Text of the last showToast call; showRich does not update it.
     */
    private String toastMsg;
    
    private ToastView(Context context) {
        this(context, null);
    }
    
    private ToastView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    
    private ToastView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    
    // Raw pixels, not dp, on the left and right.
    setPadding(25, 0, 25, 0);
    
    // Appearing children fade in and slide up 10 px over 150 ms with no delay; disappearing
    // children fade out over 100 ms.
    LayoutTransition lt = new LayoutTransition();
    lt.setAnimator(LayoutTransition.APPEARING, getAppearingAnimation());
    lt.setDuration(LayoutTransition.APPEARING, 150);
    lt.setStartDelay(LayoutTransition.APPEARING, 0);
    lt.setAnimator(LayoutTransition.DISAPPEARING, getDisappearingAnimation());
    lt.setDuration(LayoutTransition.DISAPPEARING, 100);
    setLayoutTransition(lt);
}
    
    /**
     * 移除 Activity 根布局上的 ToastView
     */
    public static void removeExisting(Context context) {
        // Does nothing for a non-Activity context or a decor view that is not a FrameLayout.
        if (!(context instanceof Activity)) {
            return;
        }
        
        View view = ((Activity) context).getWindow().getDecorView();
        if (!(view instanceof FrameLayout)) {
            return;
        }
        
        FrameLayout rootView = (FrameLayout) view;
        int rootViewChildCount = rootView.getChildCount();
        // 遍历 DecorView 上所有的子 view
        for (int i = 0; i < rootViewChildCount; i++) {
            View childView = rootView.getChildAt(i);
            
            // 如果这个 childView 是 ToastView , 那么删除掉它
            if (childView instanceof ToastView) {
                // Only the first ToastView is removed; detaching it also cancels its pending
                // dismiss through onDetachedFromWindow.
                rootView.removeView(childView);
                break;
            }
        }
    }
    
    public static void showCentered(Context context, String msg) {
        showWithGravity(context, msg, Gravity.CENTER);
    }
    
    public static void showWithGravity(Context context, String msg, int gravity) {
        // Always DURATION_SHORT (1500 ms), the default creator and gravity-based margins.
        showToast(context, msg, Duration.DURATION_SHORT, defaultCreator, gravity, null);
    }
    
    private Animator getAppearingAnimation() {
    AnimatorSet set = new AnimatorSet();
    // The animators have a null target; LayoutTransition applies them to each appearing child.
    set.playTogether(
            ObjectAnimator.ofFloat(null, "alpha", 0, 1),
            ObjectAnimator.ofFloat(null, "translationY", 10, 0));
    return set;
}
    
    private Animator getDisappearingAnimation() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(null, "alpha", 1, 0));
        return set;
    }
    
    /**
     * 展示 Toast
     */
    public static void showToast(Context context, String msg, int duration,
                   ToastViewCreator creator, int gravity, ToastUtil.ToastMargins toastMargins) {
        // Returns without showing for empty text or a context that yields no ToastView, such as
        // any non-Activity context.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        
        // This also clears any previous content and cancels its dismiss, so a new toast replaces
        // the old one at once.
        ToastView toastView = getOrCreate(context);
        if (toastView == null) {
            return;
        }
        
        //设置toast出现的位置
        toastView.setGravity(gravity);
        
        //生成ToastView视图View
        View view = creator.createToastView(toastView.getContext(), toastView);
        //获取ToastView这个视图中的TextView
        TextView tv = view.findViewById(R.id.tv_toast_content);
        NullSafeOps.safeSetText(tv, msg);
        // The creator's view must contain a TextView with id tv_toast_content whose layout params
        // are RelativeLayout.LayoutParams; otherwise the lookup or cast fails.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        //没有传入边距的话，按 Gravity 给Top或者Bottom外边距约10%的屏幕高度的距离
        if (toastMargins == null) {
            // Only TOP or BOTTOM vertical gravity changes a margin, so CENTER leaves the inflated
            // margins as they are. Example: screen height 2000 px at density 3, where 15 dp is 45
            // px, gives a top margin of 200 - 45 = 155 px and a bottom margin of 200 + 45 = 245
            // px.
            int realGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (realGravity == Gravity.TOP) {
                // The cast holds because getOrCreate returned a view only for an Activity context.
                layoutParams.topMargin = (int) ((ScreenUtil.getFullScreenHeight((Activity) context)*0.1) - ScreenUtil.dip2px(15));
            } else if (realGravity == Gravity.BOTTOM){
                layoutParams.bottomMargin = (int) ((ScreenUtil.getFullScreenHeight((Activity) context)*0.1) + ScreenUtil.dip2px(15));
            }
        } else {
            // Explicit margins replace all four sides and ignore gravity.
            layoutParams.topMargin = toastMargins.getTopMargin();
            layoutParams.bottomMargin = toastMargins.getBottomMargin();
            layoutParams.leftMargin = toastMargins.getLeftMargin();
            layoutParams.rightMargin = toastMargins.getRightMargin();
        }
        tv.setLayoutParams(layoutParams);
        
        //获取新生成的ToastView外观的父级View
        ViewParent parentView = view.getParent();
        // A creator may hand back a view that already has a parent; adding it again would throw,
        // so it is detached first.
        if (parentView instanceof ViewGroup) {
            //如果已有父级View，先从中移除
            ViewGroup contentGroup = (ViewGroup) parentView;
            contentGroup.removeView(view);
        }
        
        // show adds the content and starts the dismiss timer; the duration must be set before it.
        toastView.setContent(view)
                .setDuration(duration)
                .setToastMsg(msg)
                .show();
    }
    
    /**
     * 展示 Spanned Toast
     */
    public static void showSpanned(Context context, Window window, Spanned msg) {
        int gravity = Gravity.CENTER;
        // PDA builds put rich toasts at the top while the AB switch is on (default true);
        // otherwise they are centered.
        if (AppInfo.isPda() && AbTest.isTrue("ab_rich_toast_5060", true)) {
            gravity = Gravity.TOP;
        }
        showRich(context, window, msg, Duration.DURATION_SHORT, defaultCreator, gravity, null);
    }
    
    /**
     * 展示 Spanned Toast
     */
    public static void showRich(Context context, Window window, Spanned msg, int duration,
                   ToastViewCreator creator, int gravity, ToastUtil.ToastMargins toastMargins) {
        // Same flow as showToast, except a Window may be given and a non-Activity context is
        // allowed for margins.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        ToastView toastView;
        // With a Window, the DecorView of that window is used, which can differ from the
        // Activity's own window. With a non-Activity context the margins use the display height.
        if (window == null) {
            toastView = getOrCreate(context);
        } else {
            toastView = getOrCreateInWindow(window);
        }
        if (toastView == null) {
            return;
        }
        
        //设置toast出现的位置
        toastView.setGravity(gravity);
        
        //生成ToastView视图View
        View view = creator.createToastView(toastView.getContext(), toastView);
        //获取ToastView这个视图中的TextView
        TextView tv = view.findViewById(R.id.tv_toast_content);
        NullSafeOps.safeSetText(tv, msg);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        //没有传入边距的话，按 Gravity 给Top或者Bottom外边距约10%的屏幕高度的距离
        if (toastMargins == null) {
            int realGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            if (realGravity == Gravity.TOP) {
                layoutParams.topMargin = (int) ((ScreenUtil.getFullScreenHeight(context instanceof Activity ? (Activity) context : null)*0.1) - ScreenUtil.dip2px(15));
            } else if (realGravity == Gravity.BOTTOM){
                layoutParams.bottomMargin = (int) ((ScreenUtil.getFullScreenHeight(context instanceof Activity ? (Activity) context : null)*0.1) + ScreenUtil.dip2px(15));
            }
        } else {
            layoutParams.topMargin = toastMargins.getTopMargin();
            layoutParams.bottomMargin = toastMargins.getBottomMargin();
            layoutParams.leftMargin = toastMargins.getLeftMargin();
            layoutParams.rightMargin = toastMargins.getRightMargin();
        }
        tv.setLayoutParams(layoutParams);
    
        //获取新生成的ToastView外观的父级View
        ViewParent parentView = view.getParent();
        if (parentView instanceof ViewGroup) {
            //如果已有父级View，先从中移除
            ViewGroup contentGroup = (ViewGroup) parentView;
            contentGroup.removeView(view);
        }
        
        // toastMsg is not set, so getToastMsg keeps returning the text of the last plain-text
        // toast on this instance.
        toastView.setContent(view)
                .setDuration(duration)
                .show();
    }
    
    /**
     * Stores the view for show, which is what actually adds it.
     */
    private ToastView setContent(View view) {
        contentView = view;
        return this;
    }
    
    /**
     * Works like getOrCreate but searches the given window's DecorView, so it needs no Activity.
     */
    private static ToastView getOrCreateInWindow(Window window) {
        View view = window.getDecorView();
        if (!(view instanceof FrameLayout)) {
            return null;
        }
        
        ToastView toast = null;
        FrameLayout rootView = (FrameLayout) view;
        int rootViewChildCount = rootView.getChildCount();
        // 遍历 DecorView 上所有的子 view
        for (int i = 0; i < rootViewChildCount; i++) {
            View childView = rootView.getChildAt(i);
            
            // 如果这个 childView 是 toast
            if (childView instanceof ToastView) {
                toast = (ToastView) childView;
                break;
            }
        }
        // 没有创建过 toast ，那就创建一个
        if (toast == null) {
            // A new ToastView is not yet attached, so it fails the last-child test and is added
            // below.
            toast = new ToastView(rootView.getContext());
        }
        // 这个 toast 在当前 rootView 的最尾端，那就清空后直接返回它
        if (rootView.getChildAt(rootViewChildCount - 1) == toast) {
            // Already topmost: clearing its old content is enough.
            toast.dismiss();
            return toast;
        }
        
        // 将 toast 移出去
        rootView.removeView(toast);
        // 再添加到 rootView 尾端
        rootView.addView(toast, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Re-adding at MATCH_PARENT makes it the topmost child covering the window, so gravity
        // positions content across the whole decor view. Example: [content, ToastView, other]
        // becomes [content, other, ToastView].
        toast.dismiss();
        return toast;
    }
    
    /**
     * Returns null for a non-Activity context or a non-FrameLayout decor view; otherwise returns a
     * cleared ToastView that is the decor view's last child.
     */
    private static ToastView getOrCreate(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        
        View view = ((Activity) context).getWindow().getDecorView();
        if (!(view instanceof FrameLayout)) {
            return null;
        }
        
        ToastView toast = null;
        FrameLayout rootView = (FrameLayout) view;
        int rootViewChildCount = rootView.getChildCount();
        // 遍历 DecorView 上所有的子 view
        for (int i = 0; i < rootViewChildCount; i++) {
            View childView = rootView.getChildAt(i);
            
            // 如果这个 childView 是 toast
            if (childView instanceof ToastView) {
                toast = (ToastView) childView;
                break;
            }
        }
        // 没有创建过 toast ，那就创建一个
        if (toast == null) {
            // Built from the decor view's context and attached further down.
            toast = new ToastView(rootView.getContext());
        }
        // 这个 toast 在当前 rootView 的最尾端，那就清空后直接返回它
        if (rootView.getChildAt(rootViewChildCount - 1) == toast) {
            // With no children, getChildAt(-1) yields null, which never equals the new toast, so
            // it is still added.
            toast.dismiss();
            return toast;
        }
        
        // 将 toast 移出去
        rootView.removeView(toast);
        // 再添加到 rootView 尾端
        rootView.addView(toast, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        toast.dismiss();
        return toast;
    }
    
    /**
     * The parent supplies RelativeLayout layout params without attaching; showToast adds the view
     * later through show.
     */
    private static View inflateDefaultView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.app_toast_activity_toast_default, parent, false);
    }
    
    /**
     * Returns this so calls can be chained as in showToast.
     */
    public ToastView setToastMsg(String toastMsg) {
        this.toastMsg = toastMsg;
        return this;
    }
    
    /**
     * The value is a delay in milliseconds passed straight to postDelayed, not a Toast LENGTH
     * constant.
     */
    public ToastView setDuration(int duration) {
        this.duration = duration;
        return this;
    }
    
    /**
     * Does nothing when no content was set; the content is added on top of any existing children.
     */
    public void show() {
        if (contentView != null) {
            // 将这个自定义 View 显示到 Toast 中
            addView(contentView);
            // 到时后自动消失
            handler.postDelayed(dismissRunnable, duration);
        }
    }
    
    /**
     * Cancels the pending timer and removes all content, which plays the disappearing animation;
     * the ToastView itself stays attached.
     */
    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        removeAllViews();
    }
    
    public int getDuration() {
        return duration;
    }
    
    public String getToastMsg() {
        return toastMsg;
    }
    
    /**
     * Builds the toast content for a parent ToastView; the result must hold the tv_toast_content
     * TextView.
     */
    public interface ToastViewCreator {
        View createToastView(Context context, ViewGroup parent);
    }
    
    /**
     * Kept in source only; the values are milliseconds.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
        int DURATION_SHORT = 1500;
        int DURATION_LONG = 2000;
    }
    
    /**
     * Stops a pending dismiss from running after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(dismissRunnable);
        super.onDetachedFromWindow();
    }
}
