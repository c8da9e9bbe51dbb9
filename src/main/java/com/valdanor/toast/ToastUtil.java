/*
 * Shows short text messages either as a system Toast or, through ToastView, as an overlay inside
 * an Activity's window. System-toast calls go through enqueue, which drops a message if it arrives
 * within the previous toast's display time. Otherwise enqueue stores it in the shared pending
 * fields and posts message 1 to a main-looper Handler. That handler calls showPending, and
 * showPending hands the stored values to sysToastShow. sysToastShow reuses a single Toast whose
 * view is a plain TextView, records the show time and length that the next throttle check reads,
 * and applies gravity and offsets. If the top Activity is destroyed, it delays the show. The
 * Activity-based methods call ToastView directly, and the many short public methods near the end
 * only forward to the main entry points.
 */
package com.valdanor.toast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JsValue;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.util.PageStackManager;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.patch.ToastPatcher;

/**
 * 各业务方禁止使用，也不要另起炉灶再开发其他的 Toast 展示工具类
 */
public class ToastUtil {
    /**
     * The system Toast reused across shows while its TextView is not attached; sysToastShow
     * replaces it when needsNewToast says so.
     */
    private static Toast currentToast;
    private static ToastLayoutFactory defaultLayoutFactory;
    private static Toast fallbackToast;
    /**
     * 之前等待出现的吐司消息
     */
    private static CharSequence pendingMessage;
    /**
     * 之前想要出现吐司消息的对齐方式
     */
    private static int pendingGravity;
    /**
     * 之前想要出现吐司消息的出现时间
     */
    private static int pendingDuration;
    /**
     * Wall-clock time of the last show through the reused Toast; enqueue measures the throttle
     * window from here.
     */
    private static long lastShowTime;
    /**
     * Length of the throttle window in milliseconds, rewritten on every reused-Toast show from the
     * requested duration.
     */
    private static long toastDurationMillis = 2000;
    /**
     * Vertical offset added when positioning the Toast; enqueue writes it on every call, and
     * showSystemToast always passes 0.
     */
    private static int extraOffset;
    private static int defaultXOffset;
    private static int defaultYOffset;
    /**
     * -1 means not yet captured; the first Toast created here supplies the gravity and both
     * offsets that later shows fall back to.
     */
    private static int defaultGravity = -1;
    private static ToastLayoutFactory toastLayoutFactory;
    /**
     * Created lazily and bound to the main looper, so every pending show runs on the UI thread
     * whatever thread called enqueue.
     */
    private static Handler handler;
    
    /**
     * Lazily builds the handler whose only handled message, 1, triggers showPending.
     */
    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    // Drops any other queued message 1, so rapid enqueues collapse into one show
                    // of the latest pending values. For example, two enqueues before the first
                    // message runs give a single toast with the second text.
                    handler.removeMessages(1);
                    
                    switch (msg.what) {
                        case 1:
                            showPending();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        
        return handler;
    }
    
    /**
     * Synchronized on the class like enqueue, so the pending fields are read as one consistent
     * set.
     */
    private static synchronized void showPending() {
        // 存在pendingMessage，将其显示出来
        Context context = AppContextProvider.getContext();
        
        int duration = pendingDuration;
        // A negative duration is clamped to 0, which is Toast.LENGTH_SHORT.
        if (duration < 0) {
            duration = 0;
        }
        sysToastShow(context, pendingMessage, pendingGravity, duration);
    }
    
    private static void showTextWithGravity(String text, int gravity) {
        showSystemToast(text, gravity, 0);
    }
    
    /**
     * Empty or null text is ignored. A message is dropped when the last show was less than
     * toastDurationMillis ago; otherwise it becomes the pending message and a show is posted.
     */
    private static synchronized void enqueue(CharSequence msg, int gravity, int duration, int extraOffset) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        
        // 距离上次吐司出现的时间太短，则将本次消息直接丢弃
        long delta = System.currentTimeMillis() - lastShowTime;
        // Example: the last show was LENGTH_SHORT 800 ms ago, so 0 < 800 < 2000 and the message is
        // discarded. A delta of 0 (same millisecond) or a negative one (clock moved back) is not
        // throttled.
        if (0 < delta && delta < toastDurationMillis) {
            return;
        }
        
        pendingMessage = msg;
        pendingGravity = gravity;
        pendingDuration = duration;
        ToastUtil.extraOffset = extraOffset;
        // The throttle check passes until a show actually updates lastShowTime, so calls made
        // before the handler runs all pass and only the last one's values are shown.
        getHandler().sendEmptyMessage(1);
    }
    
    /**
     * Either builds a new Toast with a styled TextView or swaps the text into the existing one,
     * then records timing, sets position and shows, or delays the show when the top Activity is
     * gone.
     */
    private static void sysToastShow(Context context, CharSequence msg, int gravity, int duration) {
        // 检查是否需要去创建一个新的 Toast
        if (needsNewToast(currentToast)) {
            currentToast = new Toast(context);
            ToastPatcher.patch(currentToast);
            
            // 填充布局
            TextView content = new TextView(context);
            NullSafeOps.safeSetText(content, msg);
            content.setTextColor(Color.WHITE);
            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            content.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.app_toast_bg_large));
            content.setGravity(Gravity.CENTER);
            // Text wraps at 270 dp, with 14 dp horizontal and 12 dp vertical padding inside the
            // large background drawable.
            content.setMaxWidth(ScreenUtil.dip2px(270));
            int padding = ScreenUtil.dip2px(14);
            int v = ScreenUtil.dip2px(12);
            content.setPadding(padding, v, padding, v);
            
            currentToast.setView(content);
            currentToast.setDuration(duration);
            
            // 记录初始的 Gravity
            if (defaultGravity == -1) {
                // Captured only on the first creation; later Toasts, including those rebuilt on
                // special ROMs, reuse these values.
                defaultGravity = currentToast.getGravity();
                defaultXOffset = currentToast.getXOffset();
                defaultYOffset = currentToast.getYOffset();
            }
        } else {
            // Reuse path: the existing Toast's view is detached, so only its text and duration
            // change.
            View toastView = currentToast.getView();
            if (toastView instanceof TextView) {
                // 刷新文本
                TextView content = (TextView) toastView;
                NullSafeOps.safeSetText(content, msg);
                currentToast.setDuration(duration);
            } else {
                // 视图不是 TextView 时不复用，直接创建新的 Toast
                Toast toast = Toast.makeText(context, msg, duration);
                
                ToastPatcher.patch(toast);
            
                toast.show();
                return;
            }
        }
        
        // 记录出现的 时间
        lastShowTime = System.currentTimeMillis();
        
        // 记录吐司显示的 时长
        if (duration == Toast.LENGTH_SHORT) {
            toastDurationMillis = 2000;
        } else if (duration == Toast.LENGTH_LONG) {
            toastDurationMillis = 3500;
        } else {
            toastDurationMillis = duration;
        }
        
        // 设置偏移
        if (extraOffset != 0) {
            if (gravity != -1 && gravity != defaultGravity) {
                currentToast.setGravity(gravity, 0, extraOffset);
            } else {
                currentToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset + extraOffset);
            }
        } else {
            if (gravity != -1 && gravity != defaultGravity) {
                currentToast.setGravity(gravity, 0, 0);
            } else {
                currentToast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
            }
        }
        
        Activity activity = PageStackManager.getInstance().getTopActivity();
        // The check applies only while the AB switch is on (default true). A destroyed top
        // Activity triggers an error report, a log line and a delayed show instead of an immediate
        // one.
        boolean unsafe = AbTest.isTrue("ab_is_allow_toast_31303", true) && PageStackManager.isActivityDestroyed(activity);
        // 顶部页面已结束或销毁时，延迟展示
        if (unsafe) {
            String error = msg == null ? "" : msg.toString();
            PmmReportUtil.reportError("unsafe_toast", error + "#" + activity, 0);
            PLog.e("PDDToastUtil", "toast show with activity finish or destroy, activity: " + activity + ", ToastDelayTime: " + getUnsafeToastDelay());
            // The delayed task shows whatever currentToast holds when it runs, which may already
            // be a newer Toast.
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "ToastUtil#sysToastShow", new Runnable() {
                @Override
                public void run() {
                    showQueuedToast();
                }
            }, getUnsafeToastDelay());
        } else {
            currentToast.show();
        }
        
    }
    
    /**
     * A view with a parent is still attached, meaning that Toast is on screen, so its view cannot
     * take new text and a fresh Toast is built.
     */
    private static boolean needsNewToast(final Toast toast) {
        /**
         * 以下情况需要创建一个新的 Toast:
         * 1. 当前的 Toast 为空
         * 2. 该机型是特殊机型
         * 3. 当前的 Toast 没有视图，或视图正在显示
         */
        return (toast == null) || isSpecialRom() || (toast.getView() == null || toast.getView().getParent() != null);
    }
    
    /**
     * 是否是特殊机型
     */
    private static boolean isSpecialRom() {
        String rom = DeviceUtil2.getRomName();
        // The ROM name is checked only when it is not empty; a match on either substring forces a
        // new Toast on every show.
        return !TextUtils.isEmpty(rom) && (rom.contains("IUNI") || rom.contains("欧新"));
    }
    
    private static void showQueuedToast() {
        // Shows currentToast only if it is non-null at the moment the delayed task runs.
        ConsumerUtil.acceptIfNonNull(currentToast, Toast::show);
    }
    
    /**
     * 显示Toast提示文案信息
     *
     * @param resId 字符串资源的资源ID
     */
    public static void showResText(Context context, int resId) {
        // A null context falls back to the application context for resource lookup only; display
        // still goes through the system toast.
        if (context == null) {
            context = AppContextProvider.getContext();
        }
        
        // getText keeps any styling in the resource, and the CharSequence is passed on unchanged.
        CharSequence text = context.getResources().getText(resId);
        showSystemToast(text, Gravity.CENTER, 0);
    }
    
    /**
     * 居中显示提示文案，context 不参与展示
     *
     * @param context 指定的context
     * @param text    要显示的提示文案
     */
    public static void showContextText(Context context, String text) {
        showSystemToast(text, Gravity.CENTER, 0);
    }
    
    /**
     * 居中显示text
     */
    public static void showCenterText(String text) {
        showSystemToast(text, Gravity.CENTER, 0);
    }
    
    /**
     * 显示长时间Toast
     *
     * @param text 要显示的提示文案
     */
    public static void showLongText(String text) {
        // Duration 1 is Toast.LENGTH_LONG, so the toast lasts 3500 ms and the throttle window is
        // 3500 ms.
        showSystemToast(text, Gravity.CENTER, 1);
    }
    
    /**
     * 使用Activity显示提示文案
     *
     * @param activity Activity
     * @param text     text
     */
    public static void showActivityText(final Activity activity, String text) {
        // A null activity or a positive prefersSystemToast check (tested on the activity, or the
        // app context when it is null) uses the throttled system toast; otherwise the in-window
        // ToastView shows it.
        if (JsValue.prefersSystemToast(activity != null ? activity : AppContextProvider.getContext()) || activity == null) {
            showCenterText(text);
        } else {
            Logger.i("PDDToastUtil", "use activity toast short time");
            showActivityCenterText(activity, text);
        }
        
    }
    
    /**
     * 使用Activity显示字符串资源对应的Toast
     *
     * @param activity activity
     * @param resId    字符串资源的ID
     */
    public static void showActivityResText(Activity activity, int resId) {
        // The string comes from the application context, and there is no prefersSystemToast check;
        // a null activity shows nothing because ToastView needs an Activity.
        CharSequence sequence = AppContextProvider.getContext().getResources().getText(resId);
        showActivityCenterText(activity, sequence.toString());
    }
    
    /**
     * 使用Activity显示居中Toast提示文案
     *
     * @param activity activity
     * @param text     要显示的提示文案
     */
    public static void showActivityCenterText(final Activity activity, final String text) {
        ToastView.showCentered(activity, text);
    }
    
    /**
     * 使用Activity显示Spanned Toast提示文案
     *
     * @param activity activity
     * @param text     要显示的提示文案
     */
    public static void showActivitySpanned(final Activity activity, Window window, Spanned text) {
        ToastView.showSpanned(activity, window, text);
    }
    
    /**
     * 在指定的Activity上显示指定文本
     *
     * @param activity activity
     * @param text     要显示的提示文案
     * @param gravity  Gravity
     */
    public static void showActivityTextWithGravity(Activity activity, String text, int gravity) {
        ToastView.showWithGravity(activity, text, gravity);
    }
    
    /**
     * 移除该 Activity 根布局上展示的ToastView
     *
     * @param context Activity
     */
    public static void removeToastView(Context context) {
        ToastView.removeExisting(context);
    }
    
    /**
     * 居中显示text
     *
     * @param text
     */
    public static void showCompatText(String text) {
        // Takes the same path as showCenterText: centered, LENGTH_SHORT, throttled.
        showTextWithGravity(text, Gravity.CENTER);
    }
    
    /**
     * 使用系统Toast，将消息显示在指定的位置
     *
     * @param msg      要显示的提示文案
     * @param gravity  Gravity
     * @param duration Toast.LENGTH_SHORT 或 Toast.LENGTH_LONG
     */
    public static void showSystemToast(CharSequence msg, int gravity, int duration) {
        // Every public system-toast call enters the throttled queue with extraOffset 0.
        enqueue(msg, gravity, duration, 0);
    }
    
    // The names the app's callers use for the methods above.

    public static void showTextCentered(String text) {
        showCenterText(text);
    }

    /**
     * Like the other one-argument String methods here, this shows a centered LENGTH_SHORT system
     * toast.
     */
    public static void showShort(String text) {
        showCenterText(text);
    }

    public static void showToast(String text) {
        showCenterText(text);
    }

    public static void show(String text) {
        showCenterText(text);
    }

    public static void showGlobal(String text) {
        showCenterText(text);
    }

    /**
     * The only alias that reaches LENGTH_LONG.
     */
    public static void showLong(String text) {
        showLongText(text);
    }

    public static void showWithContext(Context context, String text) {
        showContextText(context, text);
    }

    public static void showToast(Context context, String text) {
        showContextText(context, text);
    }

    public static void show(Context context, String text) {
        showContextText(context, text);
    }

    public static void showInWindow(Context context, String text) {
        showContextText(context, text);
    }

    public static void showStringRes(Context context, int resId) {
        showResText(context, resId);
    }

    public static void showResource(Context context, int resId) {
        showResText(context, resId);
    }

    public static void showInActivity(Activity activity, String text) {
        showActivityText(activity, text);
    }

    public static void showForActivity(Activity activity, String text) {
        showActivityText(activity, text);
    }

    public static void showActivityToast(Activity activity, String text) {
        showActivityText(activity, text);
    }

    /**
     * Same behavior as showActivityText; nothing here styles it as an error.
     */
    public static void showError(Activity activity, String text) {
        showActivityText(activity, text);
    }

    public static void showResForActivity(Activity activity, int resId) {
        showActivityResText(activity, resId);
    }

    public static void showInActivityWithGravity(Activity activity, String text, int gravity) {
        showActivityTextWithGravity(activity, text, gravity);
    }

    public static void showRichInWindow(Activity activity, Window window, Spanned text) {
        showActivitySpanned(activity, window, text);
    }

    /**
     * 获取unsafe toast delay time
     */
    public static long getUnsafeToastDelay() {
        // Reads the delay in milliseconds from configuration, defaulting to "200" when the key is
        // absent.
        String delayStr = Configuration.getInstance().getConfiguration("station_base.unsafe_toast_delay_time", "200");
        return NumberUtils2.parseLong(delayStr);
    }
    
    /**
     * Margins for a ToastView's text. The fields are assigned nowhere in this class, so a new
     * instance reports 0 for every side.
     */
    public static class ToastMargins {
        private int topMargin;
        private int bottomMargin;
        private int leftMargin;
        private int rightMargin;
        
        public int getTopMargin() {
            return topMargin;
        }
        
        public int getBottomMargin() {
            return bottomMargin;
        }
        
        public int getLeftMargin() {
            return leftMargin;
        }
        
        public int getRightMargin() {
            return rightMargin;
        }
    }
}
