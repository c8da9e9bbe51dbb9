/*
 * Shows a cancelable dialog whose title and content come from the fragment arguments under the
 * keys "title" and "content". Tapping either the button or the container dismisses it, with fast
 * repeat taps ignored.
 */
package com.valdanor.station.communicated.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.FastClickChecker;
import com.valdanor.station.communicated.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class CommunicateModelDialog extends StationBaseDialog {
    View containerView;
    TextView titleView;
    TextView contentView;
    TextView buttonView;
    private String titleText;
    private String contentText;

    public CommunicateModelDialog() {
        setCancelable(true);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_dialog_communicate_model, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.fl_dialog_container);
        titleView = view.findViewById(R.id.tv_dialog_title);
        contentView = view.findViewById(R.id.tv_dialog_content);
        buttonView = view.findViewById(R.id.tv_dialog_button);

        // Without arguments the two fields keep their earlier values, which are null on a fresh
        // instance, so null is passed to SafeCalls.setText.
        Bundle args = getArguments();
        if (args != null) {
            titleText = args.getString("title");
            contentText = args.getString("content");
        }
        SafeCalls.setText(titleView, titleText);
        SafeCalls.setText(contentView, contentText);
        buttonView.setOnClickListener(this::onButtonClick);
        // A tap on the container closes the dialog the same way as the button, and neither path
        // reports anything to a caller.
        containerView.setOnClickListener(this::onContainerClick);
    }

    private void onButtonClick(View view) {
        // A fast repeat tap returns early, so dismiss is requested once.
        if(FastClickChecker.isFastClick()) return;
        dismiss();
    }

    private void onContainerClick(View view) {
        if(FastClickChecker.isFastClick()) return;
        dismiss();
    }
}
