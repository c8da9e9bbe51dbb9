/*
 * Shows in-app toasts as an overlay: a single ToastView kept as a child of a window's decor
 * FrameLayout, refilled on each show with a view from a ToastViewFactory and emptied after the
 * duration. The static show overloads funnel into showInternal, which picks the host window,
 * applies gravity and margins, then calls the instance show. Hiding goes through one hideRunnable
 * on a main-thread PddHandler, which dismiss cancels and onDetachedFromWindow runs at once. When
 * neither debug mode nor the AbTest switch allows the overlay, ToastUtil shows the message
 * instead.
 */
package com.valdanor.pinduoduo.app_toast.utils;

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

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_toast.ToastViewFactory;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ToastView extends RelativeLayout {
    /**
     * Inflates the built-in layout; used whenever a caller passes a null factory.
     */
    private static ToastViewFactory DEFAULT_FACTORY = (context, group) -> createDefaultToastView(context, group);

    /**
     * The setters return this so showInternal can chain them before calling show().
     */
    public ToastView setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * 设置显示多久消失
     *
     * @param duration 自动消失的时长 单位ms, see {@link Duration}
     * @return this
     */
    public ToastView setDuration(int duration) {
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

    private Window window;

    /**
     * Holds the view that show() attaches; showInternal sets it for every toast.
     */
    private ToastView setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    private View contentView;

    private Context context;

    private static ToastViewFactory resolveFactory(ToastViewFactory toastViewFactory) {
        return toastViewFactory == null ? DEFAULT_FACTORY : toastViewFactory;
    }

    /**
     * Main-thread handler that runs hideRunnable after the duration; dismiss and
     * onDetachedFromWindow remove the pending post.
     */
    private PddHandler handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI);
    private Runnable hideRunnable = () -> dismiss();

    /**
     * 消息的具体展示内容
     */
    private CharSequence message;

    /**
     * Milliseconds before auto-hide; defaults to DURATION_SHORT, 1500ms.
     */
    private int duration = Duration.DURATION_SHORT;

    /**
     * 只在 Activity 调用时才会生效
     * @param context Activity 的 context
     * @return ToastView
     */
    private static ToastView findToastViewInActivity(Context context) {
        // Non-Activity contexts yield null, which makes showInternal return without showing
        // anything.
        if (!(context instanceof Activity)) {
            return null;
        }

        View decorView = ((Activity) context).getWindow().getDecorView();

        return findToastViewInWindow(decorView);
    }

    private static ToastView findToastViewInWindow(View w) {
        // Only a FrameLayout decor is searched; any other root yields null.
        if (!(w instanceof FrameLayout)) {
            return null;
        }

        FrameLayout decorView = (FrameLayout) w;

        ToastView toastView = null;
        int childCount = decorView.getChildCount();
        // Reuses the first ToastView already in the decor, so repeated shows in one window share
        // one overlay.
        for (int i = 0; i < childCount; i++) {
            View child = decorView.getChildAt(i);
            if (child instanceof ToastView) {
                toastView = (ToastView) child;
                break;
            }
        }

        if (toastView == null) {
            toastView = new ToastView(decorView.getContext());
        }

        // Moves the overlay to the last child position so it draws above everything else in the
        // decor; a newly created view has no parent yet, so only the addView has effect.
        if (decorView.getChildAt(decorView.getChildCount() - 1) != toastView) {
            decorView.removeView(toastView);
            decorView.addView(toastView,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
        }

        // Clears any previous toast and its pending hide before the caller fills in new content.
        toastView.dismiss();


        return toastView;
    }

    private ToastView(Context context) {
        this(context, null);
    }

    private ToastView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private ToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Padding is in raw pixels, not dp, keeping content 25px from the left and right edges.
        this.setPadding(25, 0, 25, 0);

        // Children added to or removed from this layout animate: new content fades in and rises
        // 10px over 150ms with no delay, removed content fades out over 100ms.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setAnimator(LayoutTransition.APPEARING, getAppearingAnimation());
        layoutTransition.setDuration(LayoutTransition.APPEARING, 150);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
        layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, getDisappearingAnimation());
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 100);
        this.setLayoutTransition(layoutTransition);
    }

    /**
     * 加载默认的 Toast 布局
     * @param context Context
     * @param root 父布局
     * @return Toast 展示 View
     */
    private static View createDefaultToastView(Context context, ViewGroup root) {
        // attachToRoot is false, so the view is not added yet but gets RelativeLayout layout
        // params from root, which showInternal casts and edits.
        return LayoutInflater.from(context).inflate(R.layout.app_toast_activity_toast_default, root, false);
    }

    /**
     * 隐藏Toast
     *
     * @param context 触发 Toast activity
     */
    public static void cancel(Context context) {
        cancel(context, null);
    }

    private Animator getAppearingAnimation() {
        // Targets are null because LayoutTransition sets each animated child as the target when it
        // runs.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(null, "alpha", 0f, 1);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(null, "translationY", 10, 0);
        AnimatorSet appearingAnim = new AnimatorSet();
        appearingAnim.playTogether(alpha, translationY);
        return appearingAnim;
    }

    private Animator getDisappearingAnimation() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(null, "alpha", 1, 0);
        AnimatorSet disappearingAnim = new AnimatorSet();
        disappearingAnim.playTogether(alpha);
        return disappearingAnim;
    }

    /**
     * 隐藏Toast
     *
     * @param context 触发 Toast activity
     * @param window  显示Toast对应的幕窗口
     */
    public static void cancel(Context context, Window window) {

        // Without a window only an Activity context can supply one; any other context cancels
        // nothing.
        if (window == null) {
            if (!(context instanceof Activity)) {
                return;
            }

            Activity activity = (Activity) context;
            window = activity.getWindow();
        }

        if (window == null) {
            return;
        }

        View decorView = window.getDecorView();
        if (!(decorView instanceof FrameLayout)) {
            return;
        }
        FrameLayout frameDecorView = (FrameLayout) decorView;

        int childCount = frameDecorView.getChildCount();
        // Removes the whole overlay from the decor, not just its content, so the next show in this
        // window creates a new ToastView; if it was attached, removal triggers
        // onDetachedFromWindow, which clears it.
        for (int i = 0; i < childCount; i++) {
            View child = frameDecorView.getChildAt(i);
            if (child instanceof ToastView) {
                frameDecorView.removeView(child);
                break;
            }
        }
    }

    /**
     * 只能用于 Activity 中显示 Toast
     */
    public static void show(Context context, String message) {
        show(context, message, Gravity.CENTER);
    }

    /**
     * 只能用于 Activity 中显示 Toast
     */
    public static void show(Context context, String message, int gravity) {
        // Defaults: 1500ms, built-in layout and no margin source, so margins follow gravity.
        show(context, message, Duration.DURATION_SHORT, DEFAULT_FACTORY, gravity, null);
    }

    /**
     * 适用于非 Activity 时展示 Toast
     */
    public static void show(Context context, Window window, String message) {
        show(context, window, message, Gravity.CENTER);
    }

    /**
     * 显示 Toast，适用于非 Activity 环境
     * @param context Context
     * @param window Window
     * @param message 要显示的 toast 消息
     * @param gravity Toast 显示的 gravity
     */
    public static void show(Context context, Window window, String message, int gravity) {
        show(context, window, message, Duration.DURATION_SHORT, DEFAULT_FACTORY, gravity, null);
    }

    /**
     * 只能用于 Activity 中显示 Toast
     *
     * @param dataSource 提供 Toast 的边距
     */
    public static void show(Context context, String message, int duration, ToastViewFactory factory, int gravity, ToastMarginSource dataSource) {
        // A null window makes showInternal take the decor from the Activity context.
        show(context, null, message, duration, factory, gravity, dataSource);
    }

    /**
     * 可以用在非 Activity 中显示 Toast
     */
    public static void show(final Context context, final Window window, final CharSequence message,
                            final int duration, ToastViewFactory factory,  final int gravity, ToastMarginSource dataSource) {
        // isSenior false puts margins on the text view rather than the whole toast view.
        showInternal(context, window, message, duration, factory, gravity, dataSource, false);
    }

    public void show() {
        View contentView = this.contentView;
        // Without content nothing is added, spoken or scheduled.
        if (contentView != null) {
            addView(contentView);
            // Hands the message to ToastSpeaker as well as showing it.
            ToastSpeaker.getInstance().speak(message);
            // hideRunnable fires after duration ms, for example 1500 for DURATION_SHORT, and calls
            // dismiss.
            handler.postDelayed("ToastView#show", hideRunnable, duration);
        }
    }

    public void dismiss() {
        // Cancelling the pending hide first keeps an earlier timer from clearing content added
        // later; removing the children plays the disappearing animation.
        handler.removeCallbacks(hideRunnable);
        removeAllViews();
    }

    /**
     * 获取弹窗时长
     *
     * @return 弹窗时长 单位ms see {@link Duration}
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 获取toast消息
     *
     * @return 吐司 内容
     */
    public CharSequence getToastMsg() {
        return message;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears content at once when the overlay leaves the window, then drops the pending post
        // so the timer does not fire on a detached view.
        hideRunnable.run();
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * 显示 toast，最终核心接口
     *
     * @param dataSource 为空时按 gravity 计算边距
     * @param isSenior 为 true 时边距设置在整个 Toast View 上，否则设置在文案 View 上
     */
    public static void showInternal(final Context context, final Window window, final CharSequence message,
                                    final int duration, ToastViewFactory factory, final int gravity, ToastMarginSource dataSource, final boolean isSenior) {

        // Debug builds always use the overlay path; otherwise the AbTest switch, default on,
        // decides.
        if (NewAppConfig.debuggable() || AbTest.instance().isFlowControl("ab_toast_activity_new_50400", true)) {
            // Null or empty messages show nothing on this path.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            ToastViewFactory tmpFactory = resolveFactory(factory);
            Runnable contentRunnable = new Runnable() {
                @Override
                public void run() {
                    // 如果 {@param window} 不为空则不会采用 Activity 中获取的 DecorView
                    ToastView toastView = window != null ? findToastViewInWindow(window.getDecorView()) : findToastViewInActivity(context);
                    // Null here means the context is not an Activity or the decor is not a
                    // FrameLayout.
                    if (toastView == null) {
                        return;
                    }

                    // RelativeLayout gravity positions the toast content within the full-size
                    // overlay.
                    toastView.setGravity(gravity);
                    // The overlay is passed as parent so the factory can produce RelativeLayout
                    // params for popView.
                    View popView = tmpFactory.createToastView(toastView.getContext(), toastView);
                    // Any factory's view must contain a TextView with this id when isSenior is
                    // false, because tv's layout params are read and set below.
                    TextView tv = (TextView) popView.findViewById(2131362835);
                    NullSafeOps.safeSetText(tv, message);

                    RelativeLayout.LayoutParams layoutParams;

                    // Both branches cast to RelativeLayout.LayoutParams and throw
                    // ClassCastException if the chosen view has another kind.
                    if (isSenior) {
                        layoutParams = (LayoutParams) popView.getLayoutParams();
                    } else {
                        layoutParams = (LayoutParams) tv.getLayoutParams();
                    }

                    if (dataSource == null) {
                        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                            // With no data source the offset is 10% of display height from the
                            // edge, minus 15dp at the top and plus 15dp at the bottom. For
                            // example, a 2000px display at 3x gives 200-45=155px top or 245px
                            // bottom. Any context works, not only an Activity.
                            // Centred gravity leaves margins as they are.
                            layoutParams.topMargin = (int) (ScreenUtil.getDisplayHeight(context) * 0.1 - ScreenUtil.dip2px(15));
                        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                            layoutParams.bottomMargin = (int) (ScreenUtil.getDisplayHeight(context) * 0.1 + ScreenUtil.dip2px(15));
                        }
                    } else {
                        // A data source replaces all four margins, regardless of gravity.
                        layoutParams.topMargin = dataSource.getTopMargin();
                        layoutParams.bottomMargin = dataSource.getBottomMargin();
                        layoutParams.leftMargin = dataSource.getLeftMargin();
                        layoutParams.rightMargin = dataSource.getRightMargin();
                    }

                    // Setting the params again makes the view request a new layout with the edited
                    // margins.
                    if (isSenior) {
                        popView.setLayoutParams(layoutParams);
                    } else {
                        tv.setLayoutParams(layoutParams);
                    }

                    // A factory may return a view that already has a parent, and addView in show
                    // throws IllegalStateException for such a child.
                    if (popView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) popView.getParent()).removeView(popView);
                    }
                    toastView.
                            setContentView(popView).
                            setContext(context).
                            setWindow(window).
                            setDuration(duration).
                            setMessage(message).
                            show();
                }
            };
            // Off the main thread the work is posted to the UI thread only when this switch,
            // default off, is on; otherwise it runs on the calling thread.
            if (!ThreadPool.isMainThread() && AbTest.instance().isFlowControl("ab_toast_check_thread_6030", false)) {
                ThreadPool.getInstance().uiTask(ThreadBiz.PddUI, "ToastView#showText", contentRunnable);
            } else {
                contentRunnable.run();
            }

        } else {
            // Fallback when the overlay path is disabled; window, factory, margin source and
            // isSenior are not used here.
            ToastUtil.showToastWithDuration(message, gravity, duration);
        }
    }

    /**
     * Source-only annotation naming the standard durations in milliseconds; it is not kept at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Duration {
        int DURATION_SHORT = 1500;
        int DURATION_LONG = 2000;
    }

}
