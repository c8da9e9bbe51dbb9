/*
 * Asks for a single waybill code in a dialog, prefilled with the code passed to setWaybillCode,
 * and hands a valid entry to ConfirmCallback. The close button and cancel text dismiss without
 * calling back. Confirm checks the text with MobileValidator.isValidWaybillCode, then either
 * reports it and dismisses or shows an error toast and stays open. setWaybillCode has to be called
 * before the view is built because bindViews reads it once, while the callback is read at tap
 * time.
 */
package com.valdanor.station.send_home.batch_sign.modify_waybill;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

/**
 * 修改运单号的输入弹窗
 */
public class WaybillCodeInputDialog extends StationBaseDialog {

    private TextView cancelView;
    private TextView confirmView;
    private EditText codeInput;
    private Button closeButton;
    /**
     * The empty default means no prefill and no automatic keyboard.
     */
    private String waybillCode = "";

    public interface ConfirmCallback {
        void onConfirm(String code);
    }

    private ConfirmCallback callback;

    public WaybillCodeInputDialog() {
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup viewGroup) {
        View rootView = inflater.inflate(R.layout.dialog_waybill_input, viewGroup);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        codeInput = rootView.findViewById(R.id.input_waybill);
        cancelView = rootView.findViewById(R.id.tv_cancel);
        confirmView = rootView.findViewById(R.id.tv_confirm);
        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is validated as typed, without trimming, so leading or trailing spaces
                // go to the validator unchanged.
                String code = codeInput.getText().toString();
                PLog.i("WaybillCodeInputDialog", "waybillCodeInputDialog onEnsure: " + code);
                // Only a code accepted by the validator reaches the callback, and the dialog
                // dismisses only on this path, after the callback returns.
                if (MobileValidator.isValidWaybillCode(code)) {
                    ToastUtil.showWithContext(getContext(),"修改成功");
                    if (callback != null) {
                        callback.onConfirm(code);
                    }
                    dismissAllowingStateLoss();
                } else {
                    ToastUtil.showWithContext(getContext(),"请输入正确的运单号");
                }
            }
        });
        // The prefill puts the cursor after the last character by selecting at the code's length,
        // so further typing appends.
        if (!TextUtils.isEmpty(waybillCode)) {
            codeInput.setText(waybillCode);
            IntentSender.setSelectionSafe(codeInput, NullSafeOps.safeStringLength(waybillCode));
            //弹窗延时唤起键盘
            ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "SearchActivity#onActivityResult", new Runnable() {
                @Override
                public void run() {
                    // Runs 200 ms later; any exception from focusing or showing the keyboard is
                    // logged and swallowed rather than thrown from the posted task.
                    try {
                        codeInput.requestFocus();
                        KeyboardUtil.showSoftInput(codeInput.getContext(), codeInput);
                    } catch (Exception e) {
                        PLog.e("WaybillCodeInputDialog", Log.getStackTraceString(e));
                    }
                }
            }, 200);
        }
    }

    /**
     * May be null; confirm then still validates, toasts and dismisses without reporting the code.
     */
    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public void setWaybillCode(String waybillCode) {
        this.waybillCode = waybillCode;
    }


}
