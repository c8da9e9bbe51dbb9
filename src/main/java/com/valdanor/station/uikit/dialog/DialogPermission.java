/*
 * A full-screen, transparent DialogFragment with a close button and a button that starts a
 * permission request. onCreateView removes the window title and background and inflates the
 * layout. bindViews then caches the context, wires both buttons and calls setupWindow to make the
 * window centered, undimmed and match-parent. Tapping the request button passes a callback to
 * PermissionRequester and closes the dialog right after; the callback only logs success or
 * failure. show skips showing once state has been saved.
 */
package com.valdanor.station.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.permission.scene_manager.PermissionCallback;
import com.valdanor.station.uikit.R;
import com.valdanor.station.uikit.util.PermissionRequester;

public class DialogPermission extends DialogFragment {

    private Context context;
    private TextView closeView;
    private TextView jumpView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // requestFeature has to run before the dialog's content view is set, which is why
                // it is called here in onCreateView.
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        View view = inflater.inflate(R.layout.dialog_permission, container);
        bindViews(view);
        return view;
    }

    /**
     * 设置弹窗全屏居中且背景透明
     */
    private void setupWindow() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A dimAmount of zero leaves the screen behind the dialog undimmed.
            params.dimAmount = 0f;
            params.gravity = Gravity.CENTER;

            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setAttributes(params);
        }
    }

    private void bindViews(View rootView) {
        // The context is cached here, so it stays null until the view has been created. Before
        // then, show checks only the manager passed in.
        context = getContext();
        closeView = rootView.findViewById(R.id.close);
        jumpView = rootView.findViewById(R.id.jump);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        jumpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });
        setupWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Showing is skipped when the given fragment manager or the activity's has saved its state, and any
            // exception while showing is only printed, so the dialog may silently not appear.
            if (manager.isStateSaved()
                    || (context != null && ((FragmentActivity) context).getSupportFragmentManager().isStateSaved())
            ) {
                return;
            }
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // Dismissing with state loss allowed lets close work even after the host has saved its
        // state.
        dismissAllowingStateLoss();
    }

    /**
     * 请求权限
     */
    public void requestPermission() {
        PermissionRequester.requestPermission(new PermissionCallback() {
            @Override
            public void onSuccess() {
                PLog.i("DialogPermission", "request permission success");
            }

            @Override
            public void onFail() {
                PLog.i("DialogPermission", "request permission fail");
            }
        });
        // The dialog closes as soon as the request is started and does not wait for onSuccess or
        // onFail.
        close();
    }
}
