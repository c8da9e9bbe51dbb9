/*
 * Asks whether to bind a phone number and reports the answer to a Consumer as the string "true" or
 * "false". Confirm and cancel both call the callback and then dismiss, while a tap on the
 * container dismisses with no callback. setCallback must be called before a button is tapped,
 * because the callback is used without a null check.
 */
package com.valdanor.station.communicated.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.communicated.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class RequestBindTelDialog extends StationBaseDialog {
    View containerView;
    Consumer<String> callback;

    public RequestBindTelDialog() {
        setCancelable(true);
    }

    public void setCallback(Consumer<String> callback) {
        this.callback = callback;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_dialog_request_bind_tel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.fl_dialog_container);
        // Cancel skips the fast-click check that confirm and the container use.
        view.findViewById(R.id.tv_dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.accept("false");
                dismiss();
            }
        });
        view.findViewById(R.id.tv_dialog_confirm_button).setOnClickListener(this::onConfirmClick);
        containerView.setOnClickListener(this::onContainerClick);
    }

    private void onConfirmClick(View view) {
        if(FastClickChecker.isFastClick()) return;
        callback.accept("true");
        dismiss();
    }

    /**
     * Dismissing from the container leaves the callback uncalled, so a caller waiting for an
     * answer gets none.
     */
    private void onContainerClick(View view) {
        if(FastClickChecker.isFastClick()) return;
        dismiss();
    }
}
