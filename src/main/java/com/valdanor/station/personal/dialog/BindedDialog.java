/*
 * Confirmation dialog with a fixed layout that closes through either its confirm button or its
 * close button. initView inflates the layout and binds both views, and onViewCreated then attaches
 * the click listeners.
 */
package com.valdanor.station.personal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class BindedDialog extends StationBaseDialog {

    protected TextView confirmButton;
    protected View closeButton;

    /**
     * Both buttons ignore clicks that ClickThrottle reports as throttled, and dismiss with state
     * loss allowed, so a click after state saving does not throw.
     */
    private void onCloseClicked(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    private void onConfirmClicked(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    public void initViews(View view) {
        this.confirmButton = view.findViewById(R.id.tv_confirm);
        this.closeButton = view.findViewById(R.id.btn_close);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view;
        view = inflater.inflate(R.layout.station_dialog_binded, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If EfixPatchProxy intercepts the call, neither super nor the listener setup runs.
        if(EfixPatchProxy.invoke3(view, savedInstanceState, this, 865).intercepted){
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }
}
