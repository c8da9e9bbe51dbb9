/*
 * Shows a guide dialog built from the send_guide_dialog layout with three ways out. Confirm
 * notifies the listener and then dismisses, the close button dismisses while allowing state loss,
 * and the error-entrance button only dismisses.
 */
package com.valdanor.station.send;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class SendGuideDialog extends StationBaseDialog {

    private TextView confirmButton;

    @SuppressWarnings("FieldCanBeLocal")
    protected ImageView backButton;

    private ConfirmListener listener;

    private int guideType;

    /**
     * Throttled taps are ignored. dismissAllowingStateLoss lets the close still work after the
     * host's state has been saved.
     */
    private void onBackClick(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismissAllowingStateLoss();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setGuideType(int guideType) {
        this.guideType = guideType;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.send_guide_dialog, container);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // When the patch proxy intercepts, no listeners are attached and all three buttons stay
        // inert.
        if (EfixPatchProxy.proxyTwoArgs(rootView, savedInstanceState, this, 2531).intercepted) {
            return;
        }
        confirmButton = rootView.findViewById(R.id.btn_confirm);
        backButton = rootView.findViewById(R.id.dialog_close_btn);
        // The close button may be missing from the layout, while the confirm and error-entrance
        // lookups assume those views exist.
        if (backButton != null) {
            backButton.setOnClickListener(this::onBackClick);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener runs before dismiss, so it still sees the dialog attached.
                    listener.onConfirm();
                }
                SendGuideDialog.this.dismiss();
            }
        });

        rootView.findViewById(R.id.btn_id_error_entrance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener, so the caller cannot tell this exit apart
                // from a plain dismissal.
                SendGuideDialog.this.dismiss();
            }
        });

    }

    public interface ConfirmListener {
        void onConfirm();
    }

}
