/*
 * Shows a three-button sheet for batch work on cards. The caller supplies the card callback, a
 * mode flag and tracking data before showing. initView inflates and binds the buttons, and
 * onViewCreated wires them to onClick. onClick either dismisses, opens the multi-action page with
 * a multi_type, or asks CommunicateHandler for a batch contact; a "true" result from that request
 * refreshes the cards through the callback.
 */
package com.valdanor.station.communicated.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.communicated.contract.CommunicateHandler;
import com.valdanor.station.communicated.contract.ContractCardCallback;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.Map;

public class ChooseMultiActionDialog extends StationBaseDialog implements View.OnClickListener {
    private TextView cancelButton;
    private TextView firstActionButton;
    private TextView secondActionButton;
    private ContractCardCallback listener;
    private boolean multiMode;
    private Map<String, String> trackMap;


    /**
     * refreshMode is stored as multiMode; when it is true, the batch-contact button opens the
     * multi-action page instead of requesting a batch contact.
     */
    public void setCallback(ContractCardCallback listener, boolean refreshMode) {
        this.listener = listener;
        this.multiMode = refreshMode;
    }


    /**
     * Only finds the views; listeners are attached later in onViewCreated, which relies on these
     * fields being set.
     */
    public void bindViews(View view) {
        cancelButton = view.findViewById(R.id.tv_cancel_multi_action);
        firstActionButton = view.findViewById(R.id.tv_batch_btn);
        secondActionButton = view.findViewById(R.id.tv_batch_contact_btn);
    }

    public void setTrackMap(Map<String, String> trackMap) {
        this.trackMap = trackMap;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_choose_multi_action, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Every button returns early on a throttled click, cancel included.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (v.getId() == R.id.tv_cancel_multi_action) {
            dismiss();
        } else if (v.getId() == R.id.tv_batch_btn) {

            Bundle bundle = new Bundle();
            bundle.putInt("multi_type", 1);
            // The page receives multi_type 1 here and multi_type 2 from the batch-contact path.
            RouteNavigator.getInstance().navigateByPath(
                    getActivity(),
                    "multi_action_page",
                    bundle);
            dismiss();
            EventTracker.track("6366162",
                    trackMap, null, true);
        } else if (v.getId() == R.id.tv_batch_contact_btn) {
            if (!multiMode) {
                // This branch does not dismiss; the dialog stays open while the request runs, and
                // onConfirmed may refresh cards later.
                CommunicateHandler.requestBatchContact(this::onConfirmed, getActivity());
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("multi_type", 2);
                RouteNavigator.getInstance().navigateByPath(
                        getActivity(),
                        "multi_action_page",
                        bundle);

                dismiss();
            }
            EventTracker.track("6366160",
                    trackMap, null, true);
        }


    }

    /**
     * Refreshes only on the exact string "true"; null or any other result does nothing. listener
     * must have been set through setCallback.
     */
    private void onConfirmed(String s) {
        if (TextUtils.equals(s, "true")) {
            listener.onCardRefresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 384).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        firstActionButton.setOnClickListener(this);
        secondActionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
}
