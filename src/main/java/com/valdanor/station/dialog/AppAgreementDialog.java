/*
 * Shows the agreement text with clickable spans, and Back is disabled. The confirm and refuse
 * buttons send 1 or 2 to the listener and then dismiss. A separate view in the layout passes taps
 * to BackdoorUtils. onCreate first offers the call to EfixPatchProxy and runs the normal creation
 * only when the proxy says it was not handled.
 */
package com.valdanor.station.dialog;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.station.uikit.util.BackdoorUtils;
import com.valdanor.station.uikit.util.TextSpanUtils;

public class AppAgreementDialog extends StationBaseDialog {
    private TextView content;
    private TextView refuseButton;
    private TextView confirmButton;

    public interface AgreementListener {
        //1 代表同意 2 代表取消
        void click(int code);
    }

    /**
     * Must be set before the user taps a button, since both click handlers call it without a null
     * check.
     */
    AgreementListener listener;

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canBackPressed() {
        return false;
    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.app_agreement_dialog, container, false);
        content = view.findViewById(R.id.tv_content);
        refuseButton = view.findViewById(R.id.tv_refuse);
        confirmButton = view.findViewById(R.id.tv_confirm);
        refuseButton.setOnClickListener(this::onRefuseClick);
        confirmButton.setOnClickListener(this::onConfirmClick);

        CharSequence builder = TextSpanUtils.buildAgreementText(getActivity());
        NullSafeOps.safeSetText(content, builder);
        // LinkMovementMethod is what lets the ClickableSpans in the text receive taps; the
        // translucent highlight color keeps the tapped span from flashing a visible background.
        content.setHighlightColor(getResources().getColor(R.color.translucent));
        content.setMovementMethod(LinkMovementMethod.getInstance());


        // This view's taps go to BackdoorUtils.onBackdoorTap, not to the listener.
        view.findViewById(R.id.iv_test_entrance).setOnClickListener(this::openAgreement);

        return view;
    }

    private void openAgreement(View view) {
        BackdoorUtils.onBackdoorTap(getActivity());
    }

    private void onConfirmClick(View view) {
        // The listener is notified before the dialog is dismissed.
        listener.click(1);
        dismiss();
    }

    private void onRefuseClick(View view) {
        listener.click(2);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the proxy reports the call handled, super.onCreate is skipped entirely.
        if (EfixPatchProxy.proxy(savedInstanceState, this, 386).handled) {
            return;
        }

        super.onCreate(savedInstanceState);
    }
}
