/*
 * Two-step picker for a start and an end time within startLimit and endLimit. show builds the
 * picker over those limits, and bindCustomView wires the layout. On the first tap of tv_right it
 * records the start and narrows the picker to a window running from the start up to rangeDays
 * later, capped at now. On the second tap it records the end and passes both times to
 * rangeListener's b(), but only if the end is not before the start. selectedDate, set by the
 * builder's date callback, carries each pick into the tap handler.
 */
package com.valdanor.station.uikit.widgets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.c_2;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.R;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.toast.ToastUtil;

import java.util.Calendar;
import java.util.Date;

public class TimeRangeDialog {

    Activity activity;
    long startLimit;
    long endLimit;
    com.bigkoo.pickerview.a_2 rangeListener;
    /**
     * Length of the end-time window in days. It is left at 0 by the constructor that takes
     * selectedFields, which makes the window end at the chosen start itself.
     */
    long rangeDays = 0;
    private com.bigkoo.pickerview.b_2 pickerView;
    private boolean[] selectedFields = new boolean[]{true, true, true, true, true, false};
    private Date selectedDate;
    /**
     * When true, the window is measured from the value DateTimeUtil.getDayStart returns for the
     * start, rather than from the start itself.
     */
    private boolean useDayEnd = false;

    public TimeRangeDialog(Activity activity, long startLimit, long endLimit, com.bigkoo.pickerview.a_2 rangeListener,
                           long rangeDays) {
        this.activity = activity;
        this.startLimit = startLimit;
        this.endLimit = endLimit;
        this.rangeListener = rangeListener;
        this.rangeDays = rangeDays;
    }

    public TimeRangeDialog(Activity activity, long startLimit, long endLimit, com.bigkoo.pickerview.a_2 rangeListener,
                           long rangeDays, boolean useDayEnd) {
        this.activity = activity;
        this.startLimit = startLimit;
        this.endLimit = endLimit;
        this.rangeListener = rangeListener;
        this.rangeDays = rangeDays;
        this.useDayEnd = useDayEnd;
    }

    /**
     * Leaves rangeDays at 0 and useDayEnd false.
     */
    public TimeRangeDialog(Activity activity, long startLimit, long endLimit, com.bigkoo.pickerview.a_2 rangeListener, boolean[] selectedFields) {
        this.activity = activity;
        this.startLimit = startLimit;
        this.endLimit = endLimit;
        this.rangeListener = rangeListener;
        this.selectedFields = selectedFields;
    }

    private void bindCustomView(View v) {
        final TextView tvStartTime = v.findViewById(R.id.tv_start_time);
        final TextView tvEndTime = v.findViewById(R.id.tv_end_time);
        final View vLine = v.findViewById(R.id.v_line);
        final View vConfirm = v.findViewById(R.id.v_confirm);
        View vBack = v.findViewById(R.id.v_back);
        final TextView tvRight = v.findViewById(R.id.tv_right);

        // The end label starts grey and the confirm view hidden until the start has been taken.
        tvEndTime.setTextColor(0xff999999);
        NullSafeOps.setVisibility(vConfirm, View.GONE);
        // the layout also holds FilterDateHolder's picker views and buttons, which this picker doesn't bind
        for (int id : new int[]{R.id.rl_filter_date, R.id.ll_time_picker_container, R.id.ll_dialog_cancel, R.id.tv_dialog_sure}) NullSafeOps.setVisibility(v.findViewById(id), View.GONE);

        // The back view only calls s() on the picker, without reporting anything.
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerView.s();
            }
        });

        // first tap confirms the start time, the second one the end time
        tvRight.setOnClickListener(new View.OnClickListener() {
            // first, startTime and endTime belong to this listener instance, so the two-step state
            // lasts as long as this bound layout.
            boolean first = true;
            private long startTime;
            private long endTime;

            @Override
            public void onClick(View v) {

                if (first) {
                    first = false;
                    // The same view turns into the final confirm button and switches the highlight
                    // from the start label to the end label.
                    NullSafeOps.safeSetText(tvRight, "确定");
                    NullSafeOps.setVisibility(vConfirm, View.VISIBLE);
                    NullSafeOps.setVisibility(vLine, View.GONE);

                    tvStartTime.setTextColor(0xff999999);
                    tvEndTime.setTextColor(0xff333333);

                    // The start is read from selectedDate after d(), as in the second step.
                    pickerView.d();
                    startTime = selectedDate.getTime();

                    Calendar startCalendar = Calendar.getInstance();
                    startCalendar.setTime(selectedDate);
                    Calendar endCalendar = Calendar.getInstance();
                    Date endDate;
                    if (useDayEnd) {
                        // rangeDays is a long, so the product is computed in long without int
                        // overflow. For rangeDays 7 with useDayEnd, the end is 604,800,000 ms
                        // after the getDayStart value, minus 1000, which gives 604,799,000 ms.
                        // Without useDayEnd it is 604,800,000 ms after the chosen start.
                        long todayMills = UnboxGuard.unboxLong(DateTimeUtil.getDayStart(selectedDate.getTime(), "GMT+8:00", 0));
                        endDate = new Date(todayMills + rangeDays * 24 * 3600 * 1000 - 1000);
                    } else {
                        endDate = new Date(selectedDate.getTime() + rangeDays * 24 * 3600 * 1000);
                    }
                    // An end later than the current time is replaced by now.
                    if (endDate.after(new Date())) {
                        endCalendar.setTime(new Date());
                    } else {
                        endCalendar.setTime(endDate);
                    }
                    // Passes the start calendar, the capped end calendar, and the start calendar
                    // again to the picker's a().
                    pickerView.a(startCalendar, endCalendar, startCalendar);

                } else {
                    pickerView.d();
                    endTime = selectedDate.getTime();
                    // The order check runs inside the lambda given to SafeInvoker.acceptIfPresent.
                    // An end earlier than the start shows a toast, skips b(), and still reaches
                    // s() below.
                    SafeInvoker.acceptIfPresent(rangeListener, listener -> {
                        if (startTime > endTime) {
                            ToastUtil.showForActivity(activity, "结束时间不能早于开始时间");
                            return;
                        }
                        listener.b(startTime, endTime);
                    });
                    pickerView.s();
                }
            }
        });
    }

    /**
     * currentTime is used as given, without being clamped to the limits.
     */
    public void show(long currentTime) {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        Calendar current = Calendar.getInstance();


        Date startDate = new Date(startLimit);
        Date endDate = new Date(endLimit);
        Date currentDate = new Date(currentTime);

        start.setTime(startDate);
        end.setTime(endDate);
        current.setTime(currentDate);

        // Builds a fresh picker on each show. Its callback overwrites selectedDate with every date
        // it reports.
        pickerView = (com.bigkoo.pickerview.b_2) new com.bigkoo.pickerview.b_2.a_2(activity, new c_2.b_2() {
            @Override
            public void a(Date date, View view) {
                selectedDate = date;
            }
        })
                .i(2f)
                .e(16)
                .k(false)
                .j(false)
                .d(selectedFields)
                .f(current)
                .h(start, end)
                .g(R.layout.station_time_picker_view, new com.bigkoo.pickerview.b.a_2() {
                    @Override
                    public void a(View view) {
                        bindCustomView(view);
                    }
                })
                .b();

        try {
            // When g is null, the picker is given the activity's content view. A failure is only
            // logged, and q() still runs.
            if (pickerView.g == null) {
                pickerView.g = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
        } catch (Exception e) {
            PLog.i("NormalTimePickerDialog", Log.getStackTraceString(e));
        }

        pickerView.q();
    }

}
