/*
 * Shows short text toasts as an overlay view inside an activity's or window's decor FrameLayout
 * instead of as a system toast. A static entry point builds a Runnable that finds or creates the
 * ToastView child of the decor, moves it to the top, clears it, and fills it with a view from a
 * ToastViewFactory. show() adds that view, letting the LayoutTransition animate it in, and
 * schedules hideTask on a UI handler; hide() cancels that task and removes the children, animating
 * them out. Each new toast calls hide() first, so a pending removal from an earlier toast can't
 * cut the new one short.
 */
package com.melvetor.android.common.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetor.android.common.AB;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.app_toast.ToastViewFactory;
import com.valdanor.pinduoduo.app_toast.R;
import com.valdanor.pinduoduo.app_toast.monitor.ToastMonitor;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Final with private constructors, so instances come only from the find-or-create helpers, which
 * reuse the first ToastView found among a decor's children.
 */
final class ToastView extends RelativeLayout {
    private Context context;
    private Window window;
    private CharSequence text;
    /**
     * Delay in milliseconds before hideTask runs; it starts at DURATION_SHORT and can be changed
     * through setDuration.
     */
    private int duration;
    /**
     * The content view that show() adds; while it is null, show() does nothing.
     */
    private View view;


    /**
     * Fallback factory used when callers pass no factory; it inflates the default toast layout
     * against container without attaching it, so show() can add it later.
     */
    private static ToastViewFactory defaultViewCreator = (context,container) -> inflateDefaultView(context,container);
    private static View inflateDefaultView(Context context,ViewGroup container){
        return LayoutInflater.from(context).inflate(R.layout.app_toast_activity_toast_default, container, false);
    }

    private ToastView(Context context) {
        this(context, null);
    }

    /**
     * Per-instance UI-thread handler for the delayed hideTask; instance initializers run before
     * the constructor body, so it exists before any show().
     */
    private ThreadHandler threadExecutor = ThreadPoolManager.getInstance().newUiHandler(ThreadBiz.PddUI);

    private ToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the task that show()
     * posted.
     */
    private Runnable hideTask = this::hide;

    /**
     * The animators target null here because LayoutTransition sets their target to each child
     * being added or removed. A child appears by fading in while sliding up 10px over 150ms, and
     * disappears by fading out over 100ms. Content is inset 25px from the left and right edges.
     */
    private ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        duration = Duration.DURATION_SHORT;
        setPadding(25, 0, 25, 0);
        LayoutTransition mLayoutTransitioner = new LayoutTransition();
        mLayoutTransitioner.setAnimator(LayoutTransition.APPEARING, this.createEnterAnimator());
        mLayoutTransitioner.setDuration(LayoutTransition.APPEARING, 150);
        mLayoutTransitioner.setStartDelay(LayoutTransition.APPEARING, 0);
        mLayoutTransitioner.setAnimator(LayoutTransition.DISAPPEARING, this.createExitAnimator());
        mLayoutTransitioner.setDuration(LayoutTransition.DISAPPEARING, 100);
        setLayoutTransition(mLayoutTransitioner);
    }

    private Animator createEnterAnimator() {
        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(null, "translationY", 10.f, 0.f)
        );
        return enterAnimatorSet;
    }


    private Animator createExitAnimator() {
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(null, "alpha", 1.0f, 0.0f)
        );
        return exitAnimatorSet;
    }


    /**
     * Values are milliseconds, since show() passes them straight to postDelayed; source retention
     * means the annotation only marks int parameters and is gone at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
        int DURATION_SHORT = 1500;
        int DURATION_LONG = 2000;
    }

    private ToastView setView(View view) {
        this.view = view;
        return this;
    }

    public ToastView setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public ToastView setDuration(@Duration int duration) {
        this.duration = duration;
        return this;
    }

    public ToastView setWindow(Window window) {
        this.window = window;
        return this;
    }

    public ToastView setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Adding the view starts the APPEARING animation, and the delayed hideTask removes it after
     * duration ms, for example 1500ms with DURATION_SHORT.
     */
    public void show() {
        if (view != null) {
            addView(view);
            ToastMonitor.getInstance().onShow(text);
            threadExecutor.postDelayed("ToastView#show",hideTask,duration);
        }

    }

    /**
     * Cancels a pending hideTask first so it cannot later remove a newer toast's view; removing
     * the children plays the DISAPPEARING animation.
     */
    public void hide() {
        threadExecutor.removeCallbacks(hideTask);
        removeAllViews();
    }


    /**
     * Runs hide() at once when the overlay leaves its window, so no delayed task is left pointing
     * at the detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideTask.run();
        threadExecutor.removeCallbacks(hideTask);
        super.onDetachedFromWindow();
    }

    /**
     * Removes the overlay from an Activity context's window; for any other context it does
     * nothing.
     */
    public static void dismissToast(Context context) {
        ToastView.removeExistingToast(context, null);
    }

    /**
     * With a null window, it falls back to the Activity's window and returns early if context is
     * not an Activity. Only the first ToastView child of the decor is removed; if the decor is
     * attached, that removal runs onDetachedFromWindow, which clears the overlay's content.
     */
    public static void removeExistingToast(Context context, Window window) {
        if (window == null) {
            if (!(context instanceof Activity))
                return;
            window = ((Activity) context).getWindow();
        }
        if (window == null)
            return;
        final View decor = window.getDecorView();
        if (!(decor instanceof FrameLayout))
            return;
        final FrameLayout frame = (FrameLayout) decor;
        int count = frame.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = frame.getChildAt(i);
            if (child instanceof ToastView) {
                frame.removeView(child);
                break;
            }
        }
    }

    /**
     * Shows a centered, short-duration toast with the default layout in the Activity context's own
     * window.
     */
    public static void showText(Context context, String message) {
        showTextWithGravity(context, message, Gravity.CENTER);
    }

    public static void showTextWithGravity(Context context, String msg, int gravity) {
        showTextWithListener(context, msg, Duration.DURATION_SHORT, defaultViewCreator, gravity, null);
    }

    /**
     * Like showText, but targets the given window, so a context that is not an Activity can still
     * show a toast when a window is supplied.
     */
    public static void showTextInWindow(Context context, Window window, String message) {
        showTextInWindowWithGravity(context, window, message, Gravity.CENTER);
    }

    public static void showTextInWindowWithGravity(Context context, Window window, String msg, int gravity) {
        showTextInternal(context, window, msg, Duration.DURATION_SHORT, defaultViewCreator, gravity, null);
    }

    /**
     * Lets callers choose duration, layout factory, gravity and margins; the window is always
     * taken from context on this path.
     */
    public static void showTextWithListener(Context context, String msg, @Duration int duration, ToastViewFactory viewCreator, int gravity, ToastCompat.MarginProvider marginListener) {
        showTextInternal(context, null, msg, duration, viewCreator, gravity, marginListener);
    }

    /**
     * A null factory falls back to defaultViewCreator, so callers may pass null.
     */
    private static ToastViewFactory orDefaultCreator(ToastViewFactory viewCreator){
        if(viewCreator == null){
            viewCreator = defaultViewCreator;
        }
        return viewCreator;
    }

    /**
     * When neither check on the first line passes, the text goes to ToastCompat.showToast instead
     * of the overlay. On the overlay path, null or empty text shows nothing. All view work is
     * wrapped in a Runnable so it can be posted to the UI thread.
     */
    public static void showTextInternal(Context context, Window window, CharSequence text, @Duration int duration, ToastViewFactory viewCreator, int gravity, ToastCompat.MarginProvider marginListener) {
        if(AB.isS()||AbTest.instance().isFlowControl("ab_toast_activity_new_50400", true)){
            if (TextUtils.isEmpty(text)) {
                return;
            }
            final ToastViewFactory creator = orDefaultCreator(viewCreator);
            final ToastCompat.MarginProvider listener = marginListener;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    ToastView toastView = null;
                    // An explicit window takes priority; otherwise the context must be an
                    // Activity, and any other context yields null and no toast.
                    if(window != null){
                        toastView = findOrCreateToastViewInWindow(window);
                    }else {
                        toastView = findOrCreateToastView(context);
                    }
                    if (toastView == null)
                        return;
                    toastView.setGravity(gravity);
                    // The factory gets toastView as the parent for its layout params. Its view
                    // must hold a TextView with id message whose layout params are
                    // RelativeLayout.LayoutParams, because the next lines cast and use them.
                    View v = creator.createToastView(toastView.getContext(),toastView);
                    TextView textView = v.findViewById(R.id.message);
                    textView.setText(text);
                    RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    // Without a margin provider, top and bottom gravities sit 10% of screen height
                    // in, adjusted by 15dp. For example, on a 2000px screen at density 3 a top
                    // toast gets 200-45=155px. Any context works, not only an Activity.
                    if (listener == null&&(gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                        linearLayoutParams.topMargin = (int) (ScreenUtil.getDisplayHeight(context) * 0.1 - ScreenUtil.dip2px(15));
                    } else if(listener == null &&(gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM){
                        linearLayoutParams.bottomMargin = (int)(ScreenUtil.getDisplayHeight(context) * 0.1 + ScreenUtil.dip2px(15));
                    } else if (listener != null) {
                        linearLayoutParams.topMargin = listener.getTopMargin();
                        linearLayoutParams.bottomMargin = listener.getBottomMargin();
                        linearLayoutParams.leftMargin = listener.getLeftMargin();
                        linearLayoutParams.rightMargin = listener.getRightMargin();
                    }
                    textView.setLayoutParams(linearLayoutParams);
                    // A view that already has a parent would make addView in show() throw, so the
                    // factory's view is detached first.
                    if (v.getParent() instanceof  ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                    // All state is set before show(), which reads view, text and duration.
                    toastView.setView(v).setContext(context).setWindow(window).setDuration(duration).setText(text).show();
                }
            };

            // Runs inline on the main thread, and also inline on any thread while the thread-check
            // flag is off; otherwise it is posted to the UI thread.
            if(ThreadPoolManager.isMainThread() || !AbTest.instance().isFlowControl("ab_toast_check_thread_6030", false)){
                r.run();
            }else {
                ThreadPoolManager.getInstance().postOnUiThread(ThreadBiz.PddUI, "ToastView#showText", r);
            }
        }else{
            ToastCompat.showToast(text,gravity,duration);
        }


    }

    /**
     * Returns null unless context is an Activity whose decor view is a FrameLayout.
     */
    private static ToastView findOrCreateToastView(Context context) {
        if (!(context instanceof Activity))
            return null;
        final View decor = ((Activity) context).getWindow().getDecorView();
        if (!(decor instanceof FrameLayout))
            return null;
        final FrameLayout frame = (FrameLayout) decor;
        ToastView toastView = null;
        int count = frame.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = frame.getChildAt(i);
            if (child instanceof ToastView) {
                toastView = (ToastView)child;
                break;
            }
        }
        if (toastView == null) {
            // A new overlay is built with the decor's context, not the caller's.
            toastView = new ToastView(frame.getContext());
        }

        // Keeps the overlay as the last decor child so it draws above the others; for example,
        // with children [content, toast, popup] the toast is removed and re-added after popup.
        // removeView does nothing for a newly created overlay that has no parent yet.
        if (frame.getChildAt(frame.getChildCount() - 1) != toastView) {
            frame.removeView(toastView);
            frame.addView(toastView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Clears the previous toast and its pending hide before the caller adds new content.
        toastView.hide();
        return toastView;
    }
    /**
     * Same lookup as findOrCreateToastView, but it starts from a given window, so no Activity is
     * needed.
     */
    private static ToastView findOrCreateToastViewInWindow(Window window){
        final View decor = window.getDecorView();
        if (!(decor instanceof FrameLayout))
            return null;
        final FrameLayout frame = (FrameLayout) decor;
        ToastView toastView = null;
        int count = frame.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = frame.getChildAt(i);
            if (child instanceof ToastView) {
                toastView = (ToastView)child;
                break;
            }
        }
        if (toastView == null) {
            toastView = new ToastView(frame.getContext());
        }

        if (frame.getChildAt(frame.getChildCount() - 1) != toastView) {
            frame.removeView(toastView);
            frame.addView(toastView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        toastView.hide();
        return toastView;
    }

}
