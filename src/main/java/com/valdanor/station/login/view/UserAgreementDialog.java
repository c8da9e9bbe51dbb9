/*
 * Dialog that shows the user agreement layout. The layout is inflated against the container, which
 * supplies its layout params, but is not attached to it. onViewCreated adds nothing beyond the
 * base behavior.
 */
package com.valdanor.station.login.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.station.login.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class UserAgreementDialog extends StationBaseDialog {

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.station_dialog_user_agreement, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
