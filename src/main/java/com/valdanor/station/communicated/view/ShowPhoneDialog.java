/*
 * Displays a recipient's phone number, instructions and a highlighted content text, all read from
 * the fragment arguments. It offers a call button plus two ways to close. onViewCreated fills the
 * views, parses the tracking map from JSON and logs a tracking event. onCallClicked opens the
 * dialer with the stored number on phone devices and shows a toast otherwise.
 */
package com.valdanor.station.communicated.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.functional.PhoneUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;
import com.valdanor.toast.ToastUtil;

import java.util.Map;

/**
 * 展示收件人的联系电话
 */
public class ShowPhoneDialog extends StationBaseDialog {
    String phoneNumber;
    TextView titleView;
    TextView phoneView;
    TextView noteView;
    TextView contentView;
    TextView callButton;
    protected View confirmView;
    View closeView;
    private Map trackMap;

    /**
     * phoneNumber starts empty, so a dial made without arguments uses "tel:" alone; an intercepted
     * construction skips both assignments.
     */
    public ShowPhoneDialog() {
        if (EfixPatchProxy.invoke1(this, 387).intercepted) {
            return;
        }
        phoneNumber = "";
        setRetainInstance(true);
    }

    /**
     * Colors characters from fromIndex up to but excluding toIndex; the exclusive-exclusive flag
     * keeps text inserted at either edge uncolored. It needs the fragment attached, because it
     * reads resources.
     */
    private SpannableString highlightText(String text, int fromIndex, int toIndex) {
        SpannableString spanString = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.station_phone_high_light));
        spanString.setSpan(colorSpan, fromIndex, toIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;

    }


    private void onConfirmClicked(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismiss();
    }

    private void onCloseClicked(View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        dismiss();
    }

    /**
     * parent is the dialog's root view and supplies the context for the toast.
     */
    private void onCallClicked(View parent, View v) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (PhoneUtil.isPhoneDevice()) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } else {
            ToastUtil.showWithContext(parent.getContext(), "请使用手机版app拨打电话");
        }
        // Tracking runs whether or not a dial happened, but only when trackMap was parsed from the
        // arguments.
        if (trackMap != null) {
            EventTracker.track("6366155",
                    trackMap, null, true);
        }

    }


    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.station_dialog_show_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke3(view, savedInstanceState, this, 390).intercepted) {
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        closeView = view.findViewById(R.id.iv_close);
        titleView = (TextView) view.findViewById(R.id.tv_tip);
        phoneView = (TextView) view.findViewById(R.id.tv_phone);
        contentView = (TextView) view.findViewById(R.id.tv_phone_content);
        noteView = (TextView) view.findViewById(R.id.tv_extra_note);
        callButton = (TextView) view.findViewById(R.id.tv_confirm);
        confirmView = view.findViewById(R.id.tv_i_know);
        Bundle extra = getArguments();
        // Without arguments the views keep their layout text, phoneNumber stays empty and trackMap
        // stays null.
        if (extra != null) {
            NullSafeOps.safeSetText(titleView, extra.getString("title", "请按以下步骤电话联系收件人"));
            // A missing "phone" key shows and dials "--".
            phoneNumber = extra.getString("phone", "--");
            NullSafeOps.safeSetText(phoneView, phoneNumber);
            NullSafeOps.safeSetText(noteView, extra.getString("note", "若手机不支持与分机号一起呼出，呼出后请手动输入4位分机号"));
            String content = extra.getString("content", "");
            int fromIndex = extra.getInt("start");
            // "end" is inclusive, so one is added. Example: start 3, end 6 colors characters 3 to
            // 6. Missing keys read as 0, which colors the first character; empty content is
            // shown without a highlight.
            int toIndex = extra.getInt("end") + 1;
            NullSafeOps.safeSetText(contentView, content.isEmpty() ? content : highlightText(content, fromIndex, toIndex));
            // track_map arrives as a JSON string and is parsed into a raw Map for EventTracker.
            trackMap = JSONFormatUtils.fromJson(extra.getString("track_map"), Map.class);
        }
        // The lambda captures the root view so onCallClicked can use its context.
        callButton.setOnClickListener(v -> onCallClicked(view, v));
        closeView.setOnClickListener(v -> onCloseClicked(v));
        confirmView.setOnClickListener(v -> onConfirmClicked(v));
        // Sent on every onViewCreated, with trackMap possibly null.
        EventTracker.track("6366154",
                trackMap, null, false);
    }


}
