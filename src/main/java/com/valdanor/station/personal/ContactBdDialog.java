/*
 * A dialog that shows a phone number and a close button. Tapping call records a tracking event
 * when a map was supplied, dials the number, stores the current time through
 * ContactBDDialogHelper, and closes the dialog. The number arrives through setData, or through
 * accept when the dialog is used as a ResultCallback. It must be set before onViewCreated, because
 * the label is filled only once there.
 */
package com.valdanor.station.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.router.ModuleService;
import com.valdanor.station.R;
import com.valdanor.station.biztools.personal.ContactBDDialogHelper;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.Map;

public class ContactBdDialog extends StationBaseDialog implements ModuleService, ResultCallback<String> {
    private View closeBtn;
    private View callBtn;
    private TextView tvPhoneNum;
    private TextView tvContent;
    private String phone;
    private Map<String, String> eventTrackMap;

    /**
     * ResultCallback entry point; it forwards to setData so a producer of the phone string can
     * feed the dialog directly.
     */
    @Override
    public void accept(String phone) {
        setData(phone);
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup mainContainer) {
        View root = inflater.inflate(R.layout.station_personal_contact_bd_dialog, mainContainer, false);
        closeBtn = root.findViewById(R.id.close_btn);
        callBtn = root.findViewById(R.id.contact_bd_btn);
        tvPhoneNum = root.findViewById(R.id.tv_phone_num);
        tvContent = root.findViewById(R.id.tv_content);
        // Renders the content text with a synthetic bold stroke on its paint instead of a bold
        // typeface.
        tvContent.getPaint().setFakeBoldText(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the patch proxy reports the call handled, all setup below is skipped, including the
        // label text and both click listeners.
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 724).handled) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        // The label reads phone only here, so a later setData does not change the text shown. The
        // call lambda still dials whatever phone holds at tap time.
        NullSafeOps.safeSetText(tvPhoneNum, phone);
        closeBtn.setOnClickListener(v -> dismissAllowingStateLoss());
        callBtn.setOnClickListener(v -> {
            // Ignores rapid repeat taps, and taps after the fragment has lost its context, since
            // dialing needs a Context.
            if(ClickThrottle.isThrottled() || getContext() == null){
                return;
            }
            if(eventTrackMap != null){
                EventTracker.track("6703504",eventTrackMap,null,true);
            }
            MobileValidator.dial(getContext(),phone);
            // Stamps the dismiss time only on the call path; closing with the close button records
            // nothing.
            ContactBDDialogHelper.setLastDismissTime(TimeStamp.getRealLocalTimeV2());
            dismissAllowingStateLoss();
        });
    }

    public void setData(String phone) {
     this.phone = phone;
    }

    public void setEventTrackMap(Map<String, String> map) {
        this.eventTrackMap = map;
    }
}
