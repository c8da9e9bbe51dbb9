/*
 * Shows a caller-supplied message with cancel and confirm buttons, and passes confirmation to a
 * callback. configure must run before the view is created: onViewCreated copies message into the
 * content view once, so a later configure call changes only the callback used on the next confirm.
 */
package com.valdanor.station.personal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class ConfirmDialog extends StationBaseDialog {
    ResultCallback confirmCallback;
    private String message;

    protected TextView cancelButton;
    protected TextView confirmButton;
    protected TextView contentView;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        initViews(view);
        return view;
    }

    public void configure(String message, ResultCallback<String> confirmCallback) {
        this.message = message;
        this.confirmCallback = confirmCallback;
    }

    /**
     * Called from initView, so the three views are found before onViewCreated uses them.
     */
    protected void initViews(View view) {
        contentView = view.findViewById(R.id.tv_dialog_content);
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton.setOnClickListener(v -> this.onCancelClick(v));
        confirmButton.setOnClickListener(v -> this.onConfirmClick(v));
        SafeCalls.setText(contentView, message);
    }

    /**
     * Rapid repeat taps on cancel are dropped by FastClickChecker, leaving the dialog open.
     */
    private void onCancelClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    /**
     * Confirm always dismisses after calling the callback, if one is set, with an empty string;
     * the confirmation carries no payload.
     */
    private void onConfirmClick(View v) {
        if (confirmCallback != null) {
            confirmCallback.accept("");
        }
        dismiss();
    }
}
