/*
 * Asks the user to grant the overlay permission and the background pop-up permission, choosing its
 * text from two flags the caller sets before the view is created. onViewCreated hides the title,
 * builds the content sentence from the flags, sets the confirm label and wires both buttons.
 * Confirm opens a system settings screen for this app's package and dismisses the dialog; cancel
 * only dismisses it. It reuses the two-button confirm layout.
 */
package com.valdanor.station.uikit.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.uikit.R;

/**
 * <p>
 * 请求悬浮窗及后台弹出界面权限弹窗
 *
 */
public class FloatPermissionDialog extends StationBaseDialog {
    /**
     * 标题控件
     */
    protected TextView titleView;
    /**
     * 内容控件
     */
    protected TextView contentView;
    /**
     * 取消按钮
     */
    protected TextView cancelButton;
    /**
     * 确认按钮
     */
    protected TextView confirmButton;

    /**
     * 是否已有后台弹出界面权限
     */
    private boolean backgroundPopupPermission;
    /**
     * 是否已有悬浮窗权限
     */
    private boolean overlayPermission;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        // 使用已有的弹窗
        View contentView = inflater.inflate(R.layout.dialog_confirmxxx, container, false);
        bindViews(contentView);
        return contentView;
    }

    /**
     * 绑定控件
     *
     * @param view 控件布局父布局
     */
    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    public void setOverlayPermission(boolean overlayPermission) {
        this.overlayPermission = overlayPermission;
    }

    public void setBackgroundPopupPermission(boolean backgroundPopupPermission) {
        this.backgroundPopupPermission = backgroundPopupPermission;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        // 标题隐藏
        titleView.setVisibility(View.GONE);
        // 根据权限区分文案
        String promption = "";
        // Both flags false names both permissions. Overlay granted with the background permission
        // missing names only the background one. Otherwise, when the background permission is
        // granted, only the overlay permission is named.
        if (!overlayPermission && !backgroundPopupPermission) {
            promption = "“在其他应用上层显示”及“后台弹出界面“";
        } else if (!backgroundPopupPermission) {
            promption = "“后台弹出界面“";
        } else {
            promption = "“在其他应用上层显示”";
        }
        SafeCalls.setText(contentView, "如果您想使用“超级+全局搜索模式”，请在系统设置中对示例生鲜门店端APP开启" + promption + "的授权");
        // Left gravity overrides the alignment the shared layout gives the content text.
        contentView.setGravity(Gravity.LEFT);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        SafeCalls.setText(confirmButton, "开启授权");

    }

    private void onCancelClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    private void onConfirmClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            // Without a context no settings screen opens, but the dialog is still dismissed below.
            if (getContext() != null) {
                String action = "";
                // The overlay screen comes first: if overlay is missing, that screen opens even
                // when the background permission is also missing. Otherwise the app details screen
                // opens.
                if (!overlayPermission) {
                    action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
                } else {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                }
                Intent intent = new Intent(action);
                // The package: URI limits the settings screen to this app.
                intent.setData(Uri.parse("package:" + SafeCalls.getPackageName(getContext())));
                getContext().startActivity(intent);
            }
            dismiss();
        }
    }
}
