/*
 * Offers to set a password: one button closes the dialog, the other routes to the edit_password
 * page and then closes it. initView finds both buttons before onViewCreated attaches their
 * handlers.
 */
package com.valdanor.station.personal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.router.Router;
import com.valdanor.station.personal.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.pinduoduo.util.ResourceStrings;

public class PassWordSettingDialog extends StationBaseDialog {
    protected TextView closeButton;
    protected TextView jumpButton;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.send_dialog_password, container, false);
        initViews(view);

        return view;
    }
    protected void initViews(View view) {
        closeButton = view.findViewById(R.id.close);
        jumpButton = view.findViewById(R.id.jump);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton.setOnClickListener(v -> this.onCloseClick(v));
        jumpButton.setOnClickListener(v -> this.onJumpClick(v));
    }

    /**
     * A close tap that FastClickChecker flags as too quick is ignored and the dialog stays up.
     */
    private void onCloseClick(View v) {
        if (!FastClickChecker.isFastClick()) {
            dismiss();
        }
    }

    /**
     * The page receives a settingPassword extra filled from the station_set_password string
     * resource, and this dialog is dismissed once the route is issued, with no fast-click check.
     */
    private void onJumpClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("settingPassword", ResourceStrings.getString(R.string.station_set_password));
        // getActivity() supplies the context for navigation, so this click is only meaningful
        // while the dialog is attached.
        Router.build("edit_password").with(bundle).go(getActivity());
        dismiss();
    }
}
