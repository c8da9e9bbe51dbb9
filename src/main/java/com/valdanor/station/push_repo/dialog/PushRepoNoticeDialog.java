/*
 * Shows a two-button notice dialog whose message and button labels come from the caller, and
 * passes each button press to an optional caller callback before dismissing. Callers set the
 * texts, the hide-cancel flag and the callbacks on the instance, then show it. The base class
 * calls initView, which binds the four TextViews, and then onViewCreated, which copies the stored
 * texts into those views and wires the click handlers. The texts and the flag are read only once,
 * in onViewCreated, while the callbacks are read at click time.
 */
package com.valdanor.station.push_repo.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.push_repo.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * 通知弹窗
 */
public class PushRepoNoticeDialog extends StationBaseDialog {

    protected TextView titleView;
    protected TextView contentView;
    protected TextView cancelButton;
    protected TextView confirmButton;

    PushRepoNoticeDialog.Callback confirmCallback;
    PushRepoNoticeDialog.Callback cancelCallback;

    /**
     * Read once in onViewCreated, so setting it after the view exists does not hide a cancel
     * button that is already shown.
     */
    private boolean hideCancel;
    private String cancelText;
    private String confirmText;
    private String content;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.station_push_repo_failed_dialog, container, false);
        bindViews(view);
        return view;
    }

    public void setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
    }

    /**
     * Only stores the strings, which reach the views in onViewCreated, so this must be called
     * before the dialog's view is created to take effect.
     */
    public void setTexts(String cancelButtonTEXT, String confirmButtonTEXT, String content) {
        this.cancelText = cancelButtonTEXT;
        this.confirmText = confirmButtonTEXT;
        this.content = content;
    }

    protected void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        // Handlers are attached even when the cancel button is hidden, so its callback stays
        // reachable if the view is shown again.
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        SafeCalls.setText(contentView, content);
        SafeCalls.setText(cancelButton, cancelText);
        SafeCalls.setText(confirmButton, confirmText);
    }

    /**
     * A click that FastClickChecker flags returns early, which leaves the dialog open and runs no
     * callback; otherwise the callback runs first and the dialog is dismissed afterwards.
     */
    private void onCancelClick(View view) {
        if (FastClickChecker.isFastClick()) {
            return;
        }

        SafeInvoker.runIfNotNull(cancelCallback, PushRepoNoticeDialog::runCancelCallback);
        dismiss();
    }

    private static void runCancelCallback(PushRepoNoticeDialog.Callback callback) {
        callback.invoke();
    }

    private void onConfirmClick(View view) {
        if (FastClickChecker.isFastClick()) {
            return;
        }
        // The possibly unset callback is handed to SafeInvoker.runIfNotNull together with the
        // static helper below, so the helper receives the callback as its argument.
        SafeInvoker.runIfNotNull(confirmCallback, PushRepoNoticeDialog::runConfirmCallback);
        dismiss();
    }

    private static void runConfirmCallback(PushRepoNoticeDialog.Callback callback) {
        callback.invoke();
    }

    public void setConfirmCallback(PushRepoNoticeDialog.Callback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public void setCancelCallback(PushRepoNoticeDialog.Callback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public interface Callback {
        /**
         * 弹窗按钮点击回调
         */
        void invoke();
    }
}
