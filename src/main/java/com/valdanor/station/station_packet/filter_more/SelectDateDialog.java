/*
 * Dialog that lets the user pick a date and hands it to a callback. initView inflates the layout,
 * and bindViews wires the picker and the close, cancel and confirm buttons. If selectedDate is set
 * before the view is created, the picker starts on that date. onDateSelected stores each pick in
 * selectedDate. Confirm passes the stored date to dateCallback but does not close the dialog.
 * Close and cancel run dismissWithAnimation, which slides the content down, fades the window and
 * dismisses once the slide ends.
 */
package com.valdanor.station.station_packet.filter_more;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.widget.picker.core.BaseDatePickerView;
import com.valdanor.pinduoduo.widget.picker.extension.DatePickerView;
import com.valdanor.pinduoduo.widget.picker.listener.OnDateSelectedListener;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * 选择日期的对话框
 */
public class SelectDateDialog extends StationBaseDialog implements OnDateSelectedListener {

    DatePickerView datePickerView;
    Date selectedDate;
    ResultCallback<Date> dateCallback;
    ViewGroup container;
    protected Animator.AnimatorListener dismissListener;

    public SelectDateDialog() {
        // Dismissing in onAnimationEnd keeps the dialog visible until the slide-out finishes; the
        // state-loss variant lets it close even if the host has already saved its state.
        if (!(EfixPatchProxy.proxy(this, 2823).handled)) {
            dismissListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dismissAllowingStateLoss();
                }
            };
        }
    }

    private void bindViews(View v) {
        datePickerView = v.findViewById(R.id.date_picker_view);
        if (datePickerView != null) {
            datePickerView.m(22.0f, true);
            datePickerView.n(16.0f, true);
            // Calendar months are zero-based while the picker takes 1-based months, hence the + 1;
            // for example, March gives 2 from Calendar and is set as 3.
            if (selectedDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDate);
                datePickerView.setSelectedYear(calendar.get(Calendar.YEAR));
                datePickerView.setSelectedMonth(calendar.get(Calendar.MONTH) + 1);
                datePickerView.setSelectedDay(calendar.get(Calendar.DAY_OF_MONTH));

            }
            datePickerView.setOnDateSelectedListener(this);
        }
        container = v.findViewById(R.id.content_container);
        v.findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);
        v.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);
    }

    private void onConfirmClick(View view) {
        // Nothing happens on confirm until a date has been picked or preset, and the dialog stays
        // open either way.
        if (dateCallback != null && selectedDate != null) {
            dateCallback.accept(selectedDate);
        }
    }

    private void onCancelClick(View view) {
        dismissWithAnimation();
    }

    private void onCloseClick(View view) {
        dismissWithAnimation();
    }

    @Override
    public void onDateSelected(BaseDatePickerView view, int year, int month, int day, Date date) {
        selectedDate = date;
    }

    public void dismissWithAnimation() {
        // A fragment that is not added has no activity or dialog to animate, so the method returns
        // without doing anything.
        if (!isAdded()) {
            return;
        }
        int screenHeight = ScreenUtil.getDisplayHeight(getActivity());
        // The slide distance is 65% of the screen height; for example, a 2000 px screen gives 1300
        // px.
        int animLenght = (int) (screenHeight * 0.65);
        ObjectAnimator oa = ObjectAnimator.ofFloat(container, "translationY", 0, animLenght);
        // Only the slide carries the dismiss listener; the 250 ms fade below runs alongside it and
        // does not trigger dismissal.
        oa.setDuration(250).addListener(dismissListener);
        oa.start();
        if (getDialog().getWindow() != null) {
            ObjectAnimator bgAlphaAnimator = ObjectAnimator.ofFloat(getDialog().getWindow().getDecorView(), "alpha", new float[]{1.0F, 0.0F});
            bgAlphaAnimator.setDuration(250);
            bgAlphaAnimator.start();
        }
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_select_date, container, false);
        bindViews(view);
        return view;
    }
}
