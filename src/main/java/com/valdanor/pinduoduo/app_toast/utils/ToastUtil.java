/*
 * Shows short text toasts, plus a title-and-message variant, through one main-thread handler. It
 * prefers an installed ToastDisplay view and falls back to a platform Toast. The public show
 * methods store text, gravity, duration and offset in static fields and post message 1. The
 * handler callback first clears any pending messages 1 and 2 and then renders from those fields,
 * so in a burst the last values written win. A request is dropped while the previous toast is
 * still inside its display window, which lastShowTime and displayDuration track. Each toast the
 * display paths show is also passed to ToastSpeaker to be spoken.
 */
package com.valdanor.pinduoduo.app_toast.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.app_toast.view.ToastDisplay;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.basekit.util.JsValue;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityTracker;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.R;
import com.valdanor.toast.patch.ToastPatcher;

@Deprecated
public class ToastUtil {
    /**
     * Pending request data, written by showThrottledToast and read later on the main thread by
     * showCustomToast. title and message play the same role for the headable toast.
     */
    private static CharSequence text = null;
    private static int gravity = 0;
    private static int duration = 0;
    /**
     * Stays -1 until the first newly built system toast records the platform's default gravity and
     * offsets. A gravity of -1 in a request also means use the defaults.
     */
    private static int defaultGravity = -1;
    private static int defaultXOffset = 0;
    private static int defaultYOffset = 0;
    /**
     * Offset taken from the last request. When it is nonzero it changes how gravity is applied in
     * both the custom and system paths.
     */
    private static int extraOffset = 0;
    /**
     * Throttle window in milliseconds. It starts at 2000 and is reset from the duration of each
     * toast shown.
     */
    private static long displayDuration = 2000L;
    private static final ToastSpeaker TTS = ToastSpeaker.getInstance();
    private static String title = null;
    private static String message = null;
    private static PddHandler handler = null;
    private static Toast toast = null;
    private static Toast headableToast = null;
    private static ToastDisplay customView = null;
    private static ToastDisplay headableView = null;
    /**
     * Time the last toast was shown. 0 means nothing blocks the next request.
     */
    private static long lastShowTime = 0L;
    /**
     * Cached experiment result, fetched on first use and kept for the life of the class.
     */
    private static Boolean useActivityToast = null;

    /**
     * Created lazily on first use. Its callback does all toast rendering on the main thread.
     */
    private static PddHandler getHandler() {
        if (handler == null) {
            handler = ThreadPool.getInstance().newMainHandler(ThreadBiz.PddUI, new MessageCallback());
        }
        return handler;
    }

    // A toast can be reused only when its view is detached from any window.
    private static boolean needsNewToast(Toast toast) {
        View view;
        // A new toast is also forced on the matched device models, and whenever the toast has no
        // view yet.
        return toast == null || isSpecialDevice() || (view = toast.getView()) == null || view.getParent() != null;
    }

    private static boolean isSpecialDevice() {
        String model = DeviceUtil.getPhoneModelWithManufacturer();
        // Matches two substrings of the manufacturer-qualified model name. An empty or null name
        // never matches.
        return !TextUtils.isEmpty(model) && (model.contains("IUNI") || model.contains("欧新"));
    }

    private static boolean isCustomViewAvailable(Context context, ToastDisplay toastDisplay) {
        // The custom view is used only when one has been installed and JsValue does not restrict
        // the context.
        return (toastDisplay != null) && !JsValue.isRestricted(context);
    }

    private static boolean shouldUseActivityToast() {
        if (ToastUtil.useActivityToast == null) {
            ToastUtil.useActivityToast = AbTest.isTrue("app_toast_enable_use_activity_toast_instead_6640", false);
        }
        return UnboxGuard.unboxBoolean(ToastUtil.useActivityToast);
    }

    public static void showToast(Context context, String toastMessage) {
        showToastWithDuration(toastMessage, Gravity.CENTER, 0);
    }

    public static void dismissView(Context context) {
        ToastView.cancel(context);
    }

    public static void showToastAtCenter(String toastMessage) {
        showToastWithGravity(toastMessage, Gravity.CENTER);
    }

    public static void showToastWithGravity(String toastMessage, int gravity) {
        showToastWithDuration(toastMessage, gravity, 0);
    }

    public static void showToastWithDuration(CharSequence toastMessage, int gravity, int duration) {
        showThrottledToast(toastMessage, gravity, duration, 0);
    }

    /**
     * Throttle example: with displayDuration 2000 and a toast shown 1200 ms ago, delta 1200 falls
     * inside the window and the request is ignored. At 2500 ms it goes through. A delta of 0 or
     * less also passes. Null or empty text is ignored.
     */
    public static void showThrottledToast(CharSequence toastMessage, int gravity, int duration, int offset) {
        if (TextUtils.isEmpty(toastMessage)) {
            return;
        }
        long delta = System.currentTimeMillis() - ToastUtil.lastShowTime;
        if (0L < delta && delta < ToastUtil.displayDuration) {
            return;
        }
        ToastUtil.text = toastMessage;
        ToastUtil.gravity = gravity;
        ToastUtil.duration = duration;
        ToastUtil.extraOffset = offset;
        // Posting instead of rendering here serves callers from any thread on the main thread, and
        // lets queued requests collapse into one.
        getHandler().sendEmptyMessage("ToastUtil#showCustomToast", 1);
    }

    private static void showCustomToast() {
        Context context = NewBaseApplication.getContext();
        // A negative duration is clamped to 0, the short length.
        int localDuration = duration < 0 ? 0 : duration;
        if (!isCustomViewAvailable(context, customView)) {
            showSystemToast(context, text, gravity, localDuration);
            return;
        }
        // The experiment path hands the text to ToastHelper on the top activity and shows nothing
        // if no valid activity exists. This path never sets lastShowTime, so it does not throttle
        // later requests.
        if (shouldUseActivityToast()) {
            Activity activity = ActivityTracker.getInstance().getTopActivity();
            if (ActivityUtil.isValid(activity) && text != null) {
                ToastHelper.showToast(activity, text.toString());
            }
        } else {
            try {
                showCustomView(context, text, gravity, localDuration);
            } catch (Exception e) {
                Logger.e("PDDToastUtil", "showCustomToast-handleCommonToast() has crash", NullSafeOps.safeExceptionMessage(e));
                showSystemToast(context, text, gravity, localDuration);
            }
        }
    }

    public static void cancelToasts() {
        if (toast != null) {
            toast.cancel();
        }
        if (customView != null) {
            customView.cancel();
        }
        // Resetting to 0 lifts the throttle, so the next request shows at once.
        lastShowTime = 0L;
    }

    public static void dismissAll(Context context) {
        cancelToasts();
        dismissView(context);
    }

    private static void showCustomView(Context context, CharSequence msg, int gravity, int duration) {
        // The view is set up from the message only on first use. If setup still leaves no view,
        // nothing is shown, timed or spoken.
        View v = customView.getView();
        if (v == null) {
            customView.setup(context, msg);
            v = customView.getView();
        }
        if (v != null) {
            if (v instanceof TextView) {
                NullSafeOps.safeSetText((TextView) v, msg);
            }
            lastShowTime = System.currentTimeMillis();
            // Duration mapping: 0 gives 2000 ms and 1 gives 3500 ms. Any other value is used as
            // milliseconds, so 5000 throttles for 5 s.
            if (duration == 0) {
                displayDuration = 2000L;
            } else if (duration == 1) {
                displayDuration = 3500L;
            } else {
                displayDuration = duration;
            }
            // A nonzero extra offset takes precedence and becomes the y offset with x 0. Otherwise
            // a gravity other than -1 or the default gets zero offsets, and anything else restores
            // the recorded default offsets.
            if (extraOffset != 0) {
                customView.setGravity(gravity, 0, extraOffset);
            } else if (gravity != -1 && gravity != defaultGravity) {
                customView.setGravity(gravity, 0, 0);
            } else {
                customView.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
            }
            customView.setDuration(duration);
            customView.show();
            TTS.speak(msg);
        }
    }

    private static void showSystemToast(Context context, CharSequence msg, int gravity, int duration) {
        // A fresh toast gets a styled TextView built here. The first toast ever built also records
        // the platform's default gravity and offsets for later requests.
        if (needsNewToast(toast)) {
            ToastPatcher.patch(toast = new Toast(context));
            TextView toastTextView = new TextView(context);
            NullSafeOps.safeSetText(toastTextView, msg);
            toastTextView.setTextColor(Color.WHITE);
            toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            toastTextView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.app_toast_bg_large));
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setMaxWidth(ScreenUtil.dip2px(270.0f));
            int hOffset = ScreenUtil.dip2px(14.0f);
            int vOffset = ScreenUtil.dip2px(12.0f);
            toastTextView.setPadding(hOffset, vOffset, hOffset, vOffset);
            toast.setView(toastTextView);
            toast.setDuration(duration);
            if (defaultGravity == -1) {
                defaultGravity = toast.getGravity();
                defaultXOffset = toast.getXOffset();
                defaultYOffset = toast.getYOffset();
            }
        } else {
            View view = toast.getView();
            if (view instanceof TextView) {
                NullSafeOps.safeSetText((TextView) view, msg);
                toast.setDuration(duration);
            } else {
                Toast innerToast = Toast.makeText(context, msg, duration);
                ToastPatcher.patch(innerToast);
                innerToast.show();
                TTS.speak(msg);
                return;
            }
        }
        lastShowTime = System.currentTimeMillis();
        if (duration == 0) {
            displayDuration = 2000L;
        } else if (duration == 1) {
            displayDuration = 3500L;
        } else {
            displayDuration = duration;
        }
        // Unlike the custom view, the default-gravity case adds the extra offset to the recorded
        // y. For example, defaultYOffset 64 and extraOffset 30 give y 94. Any other gravity uses
        // extraOffset alone.
        if (extraOffset != 0) {
            if (gravity == -1 || gravity == defaultGravity) {
                toast.setGravity(defaultGravity, defaultXOffset, defaultYOffset + extraOffset);
            } else {
                toast.setGravity(gravity, 0, extraOffset);
            }
        } else if (gravity != -1 && gravity != defaultGravity) {
            toast.setGravity(gravity, 0, 0);
        } else {
            toast.setGravity(defaultGravity, defaultXOffset, defaultYOffset);
        }
        try {
            // A failure in show is only logged, and the text is still spoken.
            toast.show();
        } catch (Exception ex) {
            Logger.e("PDDToastUtil", String.valueOf(ex));
        }
        TTS.speak(msg);
    }

    private static void showHeadableToast() {
        Context context = NewBaseApplication.getContext();
        // Uses the same availability test as plain toasts, but checked against headableView.
        if (isCustomViewAvailable(context, headableView)) {
            showHeadableView(context, title, message);
        } else {
            showHeadableSystemToast(context, title, message);
        }
    }

    private static void showHeadableView(Context context, String t, String msg) {
        View v = headableView.getView();
        try {
            // The headable layout is inflated once and kept in headableView. The title and message
            // fields are found by resource id and skipped if absent.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = null;
                if (inflater != null) {
                    v = inflater.inflate(R.layout.app_toast_headable, null);
                }
                if (v != null) {
                    headableView.setView(v);
                }
            }
            if (v != null) {
                TextView tvTitle = v.findViewById(2131363875);
                if (tvTitle != null) {
                    tvTitle.setText(t);
                }
                TextView tvMsg = v.findViewById(2131363528);
                if (tvMsg != null) {
                    tvMsg.setText(msg);
                }
                lastShowTime = System.currentTimeMillis();
                // Headable toasts always throttle for 2000 ms and are always centered, whatever
                // the request's gravity.
                displayDuration = 2000L;
                headableView.setGravity(Gravity.CENTER, 0, 0);
                headableView.show();
                TTS.speak(msg);
            }
        } catch (Exception ex) {
            // On any exception, all toasts are cancelled, which also clears the throttle. The
            // title and message, joined by a newline, are then posted again as a centered plain
            // request.
            dismissAll(context);
            String tmpStr = t + "\n" + msg;
            showToastAtCenter(tmpStr);
        }
    }

    private static void showHeadableSystemToast(Context context, String t, String msg) {
        if (needsNewToast(headableToast)) {
            // If the inflater or the layout is missing, the new toast keeps the empty text it was
            // created with.
            headableToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            ToastPatcher.patch(headableToast);
            LayoutInflater inflater = (LayoutInflater) NullSafeOps.safeGetSystemService(context, Context.LAYOUT_INFLATER_SERVICE);
            View contentView = null;
            if (inflater != null) {
                contentView = inflater.inflate(R.layout.app_toast_headable, null);
            }
            if (contentView != null) {
                TextView tvTitle = contentView.findViewById(2131363875);
                if (tvTitle != null) {
                    NullSafeOps.safeSetText(tvTitle, t);
                }
                TextView tvMsg = contentView.findViewById(2131363528);
                if (tvMsg != null) {
                    NullSafeOps.safeSetText(tvMsg, msg);
                }
                headableToast.setView(contentView);
            }
        } else {
            View view = headableToast.getView();
            try {
                // Reuse updates the existing fields in place. An exception falls back to a plain
                // message-only toast and leaves the throttle unchanged.
                if (view instanceof ViewGroup) {
                    TextView titleView = view.findViewById(2131363875);
                    if (titleView != null) {
                        titleView.setText(t);
                    }
                    TextView messageView = view.findViewById(2131363528);
                    if (messageView != null) {
                        messageView.setText(msg);
                    }
                }
            } catch (Exception e) {
                Logger.e("PDDToastUtil", e);
                Toast innerToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                ToastPatcher.patch(innerToast);
                innerToast.show();
                TTS.speak(msg);
                return;
            }
        }
        lastShowTime = System.currentTimeMillis();
        displayDuration = 2000L;
        headableToast.setGravity(Gravity.CENTER, 0, 0);
        try {
            headableToast.show();
        } catch (Exception e) {
            Logger.e("PDDToastUtil", String.valueOf(e));
        }
        TTS.speak(msg);
    }

    /**
     * Runs on the main thread, because the handler is created with newMainHandler.
     */
    private static final class MessageCallback implements PddHandler.HandlerCallbackOverride {
        private MessageCallback() {
        }

        @Override
        public void handleMessage(Message message) {
            // Clearing the pending 1 and 2 messages first makes a burst of posts render only once,
            // from whichever field values were written last.
            ToastUtil.handler.removeMessages(1);
            ToastUtil.handler.removeMessages(2);
            int i = message.what;
            if (i == 1) {
                ToastUtil.showCustomToast();
            } else if (i == 2) {
                ToastUtil.showHeadableToast();
            }
        }
    }
}
