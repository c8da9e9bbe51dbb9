/*
 * A follow-up agreement dialog with Back disabled that reuses
 * AppAgreementDialog.AgreementListener. Its layout's tv_confirm view closes the dialog and reports
 * 2, while tv_refuse ends the process through IntentSender.exitProcess(0). onCreate defers to
 * EfixPatchProxy in the same way as AppAgreementDialog.
 */
package com.valdanor.station.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

/**
 * Shown with Back disabled; one button only closes it and reports 2, the other exits the app.
 */
public class AppCheckAgreementDialog extends StationBaseDialog {


    AppAgreementDialog.AgreementListener listener;

    public void setListener(AppAgreementDialog.AgreementListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canBackPressed() {
        return false;
    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.app_check_agreement_dialog, container, false);
        // The view ids are crossed: tv_refuse exits the app, and tv_confirm is the one that
        // cancels.
        view.findViewById(R.id.tv_refuse).setOnClickListener(AppCheckAgreementDialog::onResetEnvClick);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this::onCancelClick);
        return view;
    }

    private void onCancelClick(View view) {
        // Dismisses before notifying, the reverse of AppAgreementDialog's order; the listener must
        // be set beforehand.
        dismiss();
        listener.click(2);
    }

    /**
     * Does not close the dialog or notify the listener; it exits the app.
     */
    private static void onResetEnvClick(View view) {
        IntentSender.exitProcess(0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the proxy reports the call handled, super.onCreate is skipped.
        if (EfixPatchProxy.proxy(savedInstanceState, this, 401).handled) {
            return;
        }

        super.onCreate(savedInstanceState);
    }
}
