/*
 * Asks for a tracking number and sends it, along with caller-supplied params, to the pre-action
 * data endpoint. The returned scan item goes to OnConfirmListener, and then the dialog closes.
 * Confirm stays disabled while the input is empty. Cancel and close both report null and set
 * closed, so a reply that arrives after the user has left is not delivered. initView resets closed
 * each time the view is built.
 */
package com.valdanor.station.rural_scan_component.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_toast.utils.ToastHelper;
import com.valdanor.station.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.entity.RuralScanManualResponse;
import com.valdanor.station.rural_scan_component.entity.ScanResultItemEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.HashMap;
import java.util.Map;

public class WpCodeInputDialog extends StationBaseDialog {

    public interface OnConfirmListener {
        void onConfirm(ScanResultItemEntity entity);
    }

    private EditText trackingInput;
    private OnConfirmListener listener;
    private View confirmButton;
    private View closeButton;

    /**
     * setParams stores the caller's map itself, not a copy, and the tracking number is then put
     * into that same map.
     */
    private Map<String, Object> extraParams = new HashMap<>();

    /**
     * Set once the user leaves, so a late network reply is no longer delivered; initView resets
     * it.
     */
    private boolean closed;

    /**
     * Sets closed before reporting null and dismissing, so any reply still in flight is ignored.
     */
    private void confirm() {
        closed = true;
        if (listener!=null) {
            listener.onConfirm(null);
        }
        dismiss();
    }

    private void submitTrackingNumber(String trackingNumber) {
        // Each submit overwrites the tracking_number key, so a resubmit sends only the latest
        // number.
        NullSafeOps.safeMapPut(extraParams, "tracking_number", trackingNumber);
        RequestUtil.postJsonMap("/logistics/codelivery/action/pre_action/data", null, extraParams,
                new JsonCallback<RuralScanManualResponse>() {
                    @Override
                    public void onSuccess(int httpError, RuralScanManualResponse httpResult) {
                        super.onSuccess(httpError, httpResult);
                        // The reply's toast is shown before the closed check, in the dialog's
                        // window when one still exists.
                        RuralGlobalToastUtils.showToastWindow(httpResult, getActivity(), getDialog() != null ? getDialog().getWindow() : null);
                        // Delivers and closes only while the dialog is open and the reply has a
                        // result. A reply without a result leaves the dialog open so the user can
                        // correct the number.
                        if (!closed && httpResult != null && httpResult.result != null) {
                            ScanResultItemEntity result = httpResult.result;
                            if (listener != null) {
                                listener.onConfirm(result);
                            }
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int error_code, String error_msg) {
                        super.onFailure(error_code, error_msg);
                        // A failure only shows the message; the dialog stays open for another try.
                        ToastHelper.showToastInWindow(getActivity(), getDialog() != null ? getDialog().getWindow() : null, error_msg);
                    }
                });
    }

    private void onConfirmClick(View v) {
        String trackingNumber = trackingInput.getText().toString();
        // The text is not trimmed, so input of only spaces still counts as non-empty and is sent.
        if (!TextUtils.isEmpty(trackingNumber)) {
            submitTrackingNumber(trackingNumber);
        }
    }

    private void onCloseClick(View v) {
        confirm();
    }

    private void onCancelClick(View v) {
        confirm();
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void setParams(Map<String, Object> params) {
        this.extraParams = params;
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // Reset here so a dialog instance shown again can deliver replies again.
        closed = false;
        View view = inflater.inflate(R.layout.rural_wp_input_dialog, container, false);
        View cancelButton = view.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this::onCloseClick);
        confirmButton = view.findViewById(R.id.confirm_button);
        // Starts disabled; the watcher below enables it as soon as there is text.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this::onConfirmClick);
        trackingInput = view.findViewById(R.id.tracking_input);
        trackingInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String trackingNumber = trackingInput.getText().toString();
                // Follows the same non-empty check that onConfirmClick applies, so an enabled
                // button always leads to a submit.
                confirmButton.setEnabled(!TextUtils.isEmpty(trackingNumber));
            }
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a dialog with no title bar, styled by station_input_dialog.
        setStyle(STYLE_NO_TITLE, R.style.station_input_dialog);
    }
}
