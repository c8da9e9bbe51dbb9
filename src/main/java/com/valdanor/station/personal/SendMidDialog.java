/*
 * Shows a dialog that reports its render and load, then offers two actions: a close icon that
 * reports a close event and dismisses, and a message that reports a confirm and routes to a main
 * activity, asking it to open its send tab. The routing target depends on the account's station
 * type.
 */
package com.valdanor.station.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.report.SettingReporter;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class SendMidDialog extends StationBaseDialog {

    private TextView messageView;

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.send_mid_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the patch proxy intercepts, no tracking is reported and neither click listener is
        // attached.
        if (EfixPatchProxy.proxyWithTwoArgs(view, savedInstanceState, this, 750).intercepted) {
            return;
        }
        SettingReporter.reportRender("send_mid_dialog");
        SettingReporter.reportPopupLoad("send_mid_dialog", true, null);
        messageView = view.findViewById(R.id.send_mid_msg);
        view.findViewById(R.id.send_mid_close_ic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EfixPatchProxy.proxyWithArg(v, this, 756).intercepted) {
                    return;
                }
                SettingReporter.reportPopupEvent("send_mid_dialog", "close");
                SendMidDialog.this.dismiss();
            }
        });
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EfixPatchProxy.proxyWithArg(v, this, 748).intercepted) {
                    return;
                }
                SettingReporter.reportPopupEvent("send_mid_dialog", "confirm");
                Bundle extras = new Bundle();
                // The receiving activity gets go_send_tab plus a source marker telling it the
                // request came from settings.
                extras.putBoolean("go_send_tab", true);
                extras.putString("go_send_tab_data", "from_setting");
                String target = "rural_main_activity";
                // Station type 1 routes to station_main_activity; every other type keeps
                // rural_main_activity.
                if (AppSession.getInstance().getAccountInfo().getStationType() == 1) {
                    target = "station_main_activity";
                }
                // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target and removes
                // activities above it instead of stacking a new copy; the dialog itself is not
                // dismissed here.
                Router.build(target).with(extras)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .go(v.getContext());
            }
        });
    }
}
