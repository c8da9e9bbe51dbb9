/*
 * Base class for the station dialogs. Subclasses supply their content through initView, which
 * onCreateView returns, and may override canBackPressed to block the back key. The fragment is
 * retained across configuration changes and styled without a title, and its window fills the
 * screen from the top without being touch-modal. Dismissal is passed on to an optional
 * DialogInterface.OnDismissListener, and show can be called again while the fragment is already
 * added.
 */
package com.valdanor.station.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.common.NewAppConfig;
import com.valdanor.station.R;

public abstract class StationBaseDialog extends DialogFragment {

    /**
     * Called after the fragment's own dismiss handling. Subclasses that override onDismiss keep
     * this call by calling super.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public StationBaseDialog() {
        setRetainInstance(true);
    }

    public abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the style in onCreate happens before onCreateDialog reads getTheme, so the
        // dialog gets station_dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.station_dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // When back is allowed, the dialog is dismissed, with the AB flag choosing the
                // dismiss that tolerates state loss. The event is still passed on to the default
                // handling afterwards.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    //不允许按返回键退出
                    if (!canBackPressed()) {
                        return true;
                    }
                    if (AbTest.isTrue("ab_fix_dialog_dismiss_crash_5160", true)) {
                        dismissAllowingStateLoss();
                    } else {
                        StationBaseDialog.this.dismiss();
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
            // The window then fills the screen and is anchored at the top.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
            // Setting the status bar color needs API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.station_black_80));
            }
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(inflater, container);
    }

    /**
     * Returning false makes the back key do nothing while the dialog is shown.
     */
    public boolean canBackPressed() {
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only one listener is held: a new call replaces the old one, and null removes it.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // This removes this fragment first if it was already added, so calling show again does
            // not fail with an already-added error (only then: a synchronous commit from inside a
            // fragment's lifecycle callback, such as onResume, would fail). Failures are thrown
            // again only in debuggable builds and are logged otherwise.
            if (isAdded()) {
                manager.beginTransaction().remove(this).commitNowAllowingStateLoss();
            }
            super.show(manager, tag);
        } catch (Exception e) {
            if (NewAppConfig.debuggable()) {
                throw e;
            }
            PLog.e("StationBaseDialog", tag + " " + NullSafeOps.safeExceptionMessage(e));
        }
    }
}
