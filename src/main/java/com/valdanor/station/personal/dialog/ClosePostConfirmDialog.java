/*
 * Asks the user to confirm closing the station and reports the choice through a callback set by
 * setConfirmCallback. initView inflates the layout without attaching it and looks up both buttons,
 * so they are ready when onViewCreated wires the click handlers.
 */
package com.valdanor.station.personal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * <p>
 * 关闭站点确认
 * <p>
 */
public class ClosePostConfirmDialog extends StationBaseDialog {
    /**
     * Raw type; stays null until setConfirmCallback is called.
     */
    ResultCallback confirmCallback;

    protected TextView cancelButton;
    protected TextView confirmButton;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.close_post_dialog_confirm, container, false);
        initViews(view);
        return view;
    }

    public void setConfirmCallback(ResultCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    protected void initViews(View view) {
        cancelButton = view.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = view.findViewById(R.id.tv_dialog_confirm_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancelButton.setOnClickListener(v -> this.onCancelClick(v));
        confirmButton.setOnClickListener(v -> this.onConfirmClick(v));
    }

    /**
     * Cancel is ignored when FastClickChecker reports a rapid repeat tap; confirm has no such
     * check.
     */
    private void onCancelClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    /**
     * The callback receives an empty string and runs before dismiss; the dialog closes even when
     * no callback was set.
     */
    private void onConfirmClick(View v) {
        if (confirmCallback != null) {
            confirmCallback.accept("");
        }
        dismiss();
    }
}
