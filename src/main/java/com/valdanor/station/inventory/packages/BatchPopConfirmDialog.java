/*
 * Confirmation dialog showing a caller-supplied message with cancel and confirm buttons. Callers
 * pass the confirm listener and the message through setConfirmData before showing. initView
 * inflates the layout and looks up the views, and onViewCreated wires the clicks and writes the
 * message. Each button first requests dismissal and then calls its listener, with fast repeat taps
 * dropped.
 */
package com.valdanor.station.inventory.packages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.inventory.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class BatchPopConfirmDialog extends StationBaseDialog {
    protected TextView titleView;
    protected TextView contentView;
    protected TextView cancelButton;
    protected TextView confirmButton;
    private CancelListener cancelListener;
    ConfirmListener confirmListener;

    /**
     * Read only in onViewCreated, so a later setConfirmData does not change a dialog already on
     * screen.
     */
    private String message;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.dialog_batch_pop_confirm, container, false);
        initViews(v);
        return v;
    }

    /**
     * Protected so a subclass can override the lookup. onViewCreated relies on both buttons found
     * here being non-null.
     */
    protected void initViews(View v) {
        titleView = v.findViewById(R.id.tv_dialog_title);
        contentView = v.findViewById(R.id.tv_dialog_content);
        cancelButton = v.findViewById(R.id.tv_dialog_cancel_button);
        confirmButton = v.findViewById(R.id.tv_dialog_confirm_button);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        SafeCalls.setText(contentView, message);
    }

    private void onCancelClick(View view){
        if(FastClickChecker.isFastClick()) return;
        dismiss();
        // The cancel listener is optional and null-checked, unlike the confirm listener.
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    private void onConfirmClick(View view) {
        // A fast repeat tap is dropped, so confirm fires once. The listener must be set, since it
        // is called without a null check.
        if (FastClickChecker.isFastClick()) return;
        dismiss();
        confirmListener.click();
    }

    /**
     * 设置确认弹窗信息
     */
    public void setConfirmData(ConfirmListener confirmListener,String msg){
        this.message = msg;
        this.confirmListener = confirmListener;
    }

    /**
     * 确认弹窗回调
     */
    public interface ConfirmListener{
        void click();
    }

    /**
     * 取消弹窗回调
     */
    public interface CancelListener{
        void onCancel();
    }
}
