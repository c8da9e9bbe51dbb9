/*
 * Shows a prompt suggesting the user be phoned at a given number, and hands the close and confirm
 * actions to callers. Callers must call configure before the view is created, because
 * onViewCreated reads phoneNumber once to build the text and the click handlers read the listeners
 * stored there.
 */
package com.valdanor.station.personal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.personal.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class CallDialog extends StationBaseDialog {
    private ConfirmListener confirmListener;
    private CloseListener closeListener;
    private TextView confirmButton;
    public String phoneNumber;

    /**
     * Stores both listeners and the number; a null phone appears in the prompt as the literal text
     * null.
     */
    public void configure(ConfirmListener listener, String phone, CloseListener listener1) {
        this.confirmListener = listener;
        this.phoneNumber = phone;
        this.closeListener = listener1;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.call_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        confirmButton = view.findViewById(R.id.confirm);
        View closeButton = view.findViewById(R.id.close);
        TextView contentView = view.findViewById(R.id.content);
        String content = "建议您先使用手机号 " + phoneNumber + " 与用户进行电话沟通，沟通记录可做为举证内容的一部分，避免扣罚";
        SafeCalls.setText(contentView, content);
        // A close listener, when set, replaces the default dismiss, so the dialog stays open
        // unless that listener closes it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.onClose();
                } else {
                    dismiss();
                }
            }
        });
        // Confirm never dismisses by itself; with no listener the tap does nothing.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CloseListener {
        void onClose();
    }
}
