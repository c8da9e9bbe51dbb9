/*
 * Explains an Android runtime permission request with an overlay that names the permission and its
 * purpose. findPopupInfo picks the description for the first requested permission that still needs
 * a grant. createPopup turns it into a full-width window shown after a delay. attachPopupToLayout
 * instead inserts the same layout into a LinearLayout. A process-wide flag lets only one window
 * popup exist at a time. Callers must call dismissSafely to close the window and release that
 * flag.
 */
package com.valdanor.pinduoduo.permission.popup;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvetor.android.common.util.BarUtils;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.station.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PermissionPopup extends PopupWindow {

    private final static String TAG = "PermissionPopup";


    /**
     * Searched in this order, and the first entry whose list contains the permission wins; the
     * instances are shared by every call.
     */
    private static final List<PopupInfo> popupInfos = Arrays.asList(
            new CalendarPopupInfo(),
            new CameraPopupInfo(),
            new ContactsPopupInfo(),
            new LocationPopupInfo(),
            new MicrophonePopupInfo(),
            new StoragePopupInfo()
    );

    /**
     * Set when createPopup claims the single popup slot and cleared in dismissSafely; while true,
     * createPopup returns null.
     */
    private static final AtomicBoolean sShowing = new AtomicBoolean(false);

    /**
     * Per-popup flag checked by the delayed show, so a popup dismissed during the delay is never
     * displayed.
     */
    private final AtomicBoolean dismissed = new AtomicBoolean(false);

    public PermissionPopup(View contentView) {
        super(contentView);
    }

    /**
     * Returns null when no popup applies or another window popup is already claimed; otherwise
     * returns the popup before it becomes visible.
     */
    public static PermissionPopup showPopup(Activity activity, String grantType, String... permissions) {
        PopupInfo popupInfo = findPopupInfo(activity, grantType, permissions);
        if (popupInfo != null) {
            return createPopup(activity, popupInfo);
        }
        return null;
    }

    /**
     * Adds the popup to the given layout immediately, with no delay and without touching the
     * shared showing flag.
     */
    public static void showPopupInLayout(Activity activity, View rootView, String grantType, String... permissions) {
        PopupInfo popupInfo = findPopupInfo(activity, grantType, permissions);
        if (popupInfo != null) {
            attachPopupToLayout(activity, rootView, popupInfo);
        }
    }

    /**
     * Walks permissions in order and stops at the first one that still needs requesting and has a
     * matching entry. For example, with ("", RECORD_AUDIO already granted, CAMERA) and grantType
     * "scan": the empty string is skipped, audio is skipped because no request is needed, CAMERA
     * matches CameraPopupInfo, and the result becomes CameraScanPopupInfo.
     */
    public static PopupInfo findPopupInfo(Activity activity, String grantType, String... permissions) {
        Logger.i(TAG, "[tryShowPopup] invoke");
        // Runtime permission requests exist only from API 23, so older devices never get a popup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.i(TAG, "android version < 23");
            return null;
        }
        if (permissions == null || permissions.length == 0) {
            Logger.i(TAG, "permission is invalid");
            return null;
        }
        PopupInfo targetPopupInfo = null;
        String targetPermission = null;
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                continue;
            }

            // Each permission is checked on its own so that already-granted ones are skipped
            // individually.
            if (!PermissionManager.needRequestPermission(activity, new String[]{permission})) { // 如果该权限不需要授权的时候跳过
                continue;
            }

            Iterator<PopupInfo> iterator = NullSafeOps.safeListIterator(popupInfos);
            while (iterator.hasNext()) {
                PopupInfo popupInfo = iterator.next();
                if (popupInfo.getPermissions().contains(permission)) {
                    targetPermission = permission;
                    targetPopupInfo = popupInfo;
                    break;
                }
            }
            // The inner break leaves only the while loop; this check also ends the outer loop once
            // a match is found.
            if (targetPopupInfo != null) {
                break;
            }
        }
        if (targetPopupInfo == null) {
            Logger.i(TAG, "target permission bean is not found");
            return null;
        }
        Logger.i(TAG, "targetPermission is " + targetPermission);
        // grantType refines only camera popups; an unrecognised value keeps the generic
        // CameraPopupInfo, and other permission types ignore it.
        if (!TextUtils.isEmpty(grantType) && targetPopupInfo instanceof CameraPopupInfo) {
            if (NullSafeOps.safeStringEquals("camera", grantType)) {
                targetPopupInfo = new CameraCommentPopupInfo();
            } else if (NullSafeOps.safeStringEquals("face_verify", grantType)) {
                targetPopupInfo = new CameraFaceVerifyPopupInfo();
            } else if (NullSafeOps.safeStringEquals("scan", grantType)) {
                targetPopupInfo = new CameraScanPopupInfo();
            }
        }

        return targetPopupInfo;
    }

    /**
     * Inflates and fills the views first, then claims the single slot, and posts the actual show
     * to the main handler.
     */
    static PermissionPopup createPopup(Activity activity, PopupInfo popupInfo) {
        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        // Inflating against the decor view with attachToRoot false gives the layout correct
        // parameters without adding it to the window.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.permission_popup_layout, rootView, false);
        ImageView iconView = contentView.findViewById(R.id.iv_icon);
        TextView titleView = contentView.findViewById(R.id.tv_title);
        TextView contentTextView = contentView.findViewById(R.id.tv_content);
        if (iconView != null) {
            iconView.setImageResource(popupInfo.getIconRes());
        }
        if (titleView != null) {
            titleView.setText(popupInfo.getTitleRes());
        }
        if (contentTextView != null) {
            contentTextView.setText(popupInfo.getContentRes());
        }
        popupInfo.getPermissions();
        //同一时间只显示一个
        if (sShowing.getAndSet(true)) {
            Logger.e(TAG, "already show");
            return null;
        }
        final PermissionPopup popup = new PermissionPopup(contentView);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Tapping anywhere on the popup dismisses it and frees the slot for the next popup.
        contentView.setOnClickListener(v -> dismissOnClick(popup, v));
        String configuration = Configuration.getInstance().getConfiguration("permission_popup_delay_time_long_6400", "0");
        // The default "0" parses to 0 and an unparseable value gives -1; both fall below 1 and
        // become 800 ms, while "1500" waits 1500 ms.
        long delay = NumberUtils2.parseLong(configuration, -1L);
        //配置无效时默认延迟 800ms 展示
        if (delay < 1) {
            delay = 800L;
        }
        // The popup is returned before this runs, so the caller can dismiss it during the delay
        // and the pending show becomes a no-op.
        HandlerBuilder.getMainHandler(ThreadBiz.SA).postDelayed("PermissionPopup#realShowPopup", () -> showPopupAtLocation(popup, rootView), delay);
        return popup;
    }

    /**
     * Acts only when the view is a LinearLayout; any other view type leaves the screen unchanged.
     */
    static void attachPopupToLayout(Activity activity, View contentView, PopupInfo popupInfo) {
        if (contentView instanceof LinearLayout) {
            LinearLayout llRootView = (LinearLayout) contentView;
            // Making the status bar transparent lets content reach the top edge, so the popup is
            // pushed down by the status bar height below.
            BarUtils.setTransparentStatusBar(activity.getWindow());
            View popuplayout = LayoutInflater.from(activity).inflate(R.layout.permission_popup_layout, llRootView, false);
            ImageView iconView = popuplayout.findViewById(R.id.iv_icon);
            TextView titleView = popuplayout.findViewById(R.id.tv_title);
            TextView contentTextView = popuplayout.findViewById(R.id.tv_content);
            if (iconView != null) {
                iconView.setImageResource(popupInfo.getIconRes());
            }
            if (titleView != null) {
                titleView.setText(popupInfo.getTitleRes());
            }
            if (contentTextView != null) {
                contentTextView.setText(popupInfo.getContentRes());
            }
            popupInfo.getPermissions();
            int statusBarHeight = ScreenUtil.getStatusBarHeight(activity);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.topMargin = statusBarHeight;
            // Added as the last child with a full-width, wrap-content size; nothing in this class
            // removes it later.
            llRootView.addView(popuplayout, contentParams);
        }
    }

    /**
     * Runs on the main thread after the delay; if showing fails, dismissSafely releases the slot
     * so later popups are not blocked.
     */
    private static void showPopupAtLocation(PermissionPopup popup, ViewGroup rootView) {
        try {
            if (!popup.dismissed.get()) {
                Logger.i(TAG, "real show");
                popup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            popup.dismissSafely();
        }
    }

    private static void dismissOnClick(PermissionPopup popup, View v) {
        popup.dismissSafely();
    }

    /**
     * Marks the popup dismissed before closing it, so a still-pending delayed show is cancelled.
     */
    public void dismissSafely() {
        try {
            dismissed.getAndSet(true);
            dismiss();
        } catch (Exception e) {
            Logger.e(TAG, e);
        } finally {
            // In finally, so the shared slot is released even when dismiss throws.
            sShowing.getAndSet(false);
        }
    }
}
