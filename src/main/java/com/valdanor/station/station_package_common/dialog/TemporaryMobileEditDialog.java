/*
 * Shows a title, message and hint in a dialog that closes from either its confirm or its close
 * button. The texts come from setData and are copied into the views only by bindViews, which
 * initView calls right after inflating the layout. setData must therefore run before the view is
 * created, or the layout's own texts stay. The close listener is set in bindViews. The confirm
 * listener is set later, in onViewCreated, and only when the patch proxy there does not report
 * intercepted. Both click handlers do nothing while ClickThrottle reports throttled.
 */
package com.valdanor.station.station_package_common.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * 临时修改手机号提示弹层
 */
public class TemporaryMobileEditDialog extends StationBaseDialog {

    /**
     * These are read only once, in bindViews; changing them after the view exists does not update
     * the screen.
     */
    private String title;
    private String message;
    private String hint;

    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;
    protected ImageView closeButton;

    public void setData(String title, String message, String hint) {
        this.title = title;
        this.message = message;
        this.hint = hint;
    }

    /***
     * 确定 点击事件
     */
    private void onConfirmClick(View view) {
        // Repeated taps inside the throttle window are dropped, so dismiss runs once per accepted
        // tap.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismiss();
    }

    /***
     * 关闭 点击事件
     */
    private void onCloseClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismiss();
    }

    public void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_cancel_service_title);
        messageView = view.findViewById(R.id.tv_content);
        confirmButton = view.findViewById(R.id.btn_confirm);
        closeButton = view.findViewById(R.id.btn_close);
        // The close button is optional in the layout; without it the dialog closes only through
        // confirm.
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> onCloseClick(v));
        }

        TextView hint = view.findViewById(R.id.hint_tv);
        // An empty or null value leaves whatever text the layout already has, rather than blanking
        // the view.
        if (!TextUtils.isEmpty(this.hint)) {
            NullSafeOps.safeSetText(hint, this.hint);
        }

        if (!TextUtils.isEmpty(this.title)) {
            NullSafeOps.safeSetText(this.titleView, this.title);
        }
        if (!TextUtils.isEmpty(this.message)) {
            NullSafeOps.safeSetText(this.messageView, this.message);
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.edit_mobile_temporary_dialog, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the proxy reports intercepted, neither the superclass call nor the confirm listener
        // runs.
        if (EfixPatchProxy.proxy(view, savedInstanceState, this, 2752).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        this.confirmButton.setOnClickListener(v -> onConfirmClick(v));
    }
}
