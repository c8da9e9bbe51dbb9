/*
 * Wraps the picker builder to choose one time between two limits. show builds and shows the
 * picker, and bindCustomView wires the back and confirm views of its custom layout. The builder's
 * date callback stores each pick in selectedDate, and confirm reports that value to listener in
 * milliseconds.
 */
package com.valdanor.station.uikit.widgets;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.c_2;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.R;

import java.util.Calendar;
import java.util.Date;

public class SingleTimePickerDialog {
    Activity activity;
    long maxStartTime;
    long maxEndTime;
    TimeSelectListener listener;
    private com.bigkoo.pickerview.b_2 pickerView;
    /**
     * Six flags handed to the builder's d(): the first five are true and the last is false.
     */
    private boolean[] selectedFields = new boolean[]{true, true, true, true, true, false};
    private Date selectedDate;


    public SingleTimePickerDialog(Activity activity, long maxStartTime, long maxEndTime, TimeSelectListener timeSelectListener) {
        this.activity = activity;
        this.maxStartTime = maxStartTime;
        this.maxEndTime = maxEndTime;
        this.listener = timeSelectListener;

    }

    public SingleTimePickerDialog(Activity activity, long start, long end, TimeSelectListener timeRangeListener, boolean[] selectedFields) {
        this.activity = activity;
        this.maxStartTime = start;
        this.maxEndTime = end;
        this.listener = timeRangeListener;
        this.selectedFields = selectedFields;
    }

    private void bindCustomView(View v) {
        final TextView tvRight = v.findViewById(R.id.tv_back);
        final TextView tvConfirm = v.findViewById(R.id.tv_right);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back view only calls s() on the picker, without notifying the listener.
                pickerView.s();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // selectedDate is read after d(). It stays null until the builder's date callback
                // has stored a value.
                pickerView.d();
                long oldTime = selectedDate.getTime();
                PLog.i("NormalTimePickerDialog2", "confirm time: " + oldTime);
                // The listener receives the confirmed time in milliseconds. The log tag differs
                // from the class name.
                SafeInvoker.acceptIfPresent(listener, timeSelectListener -> timeSelectListener.onTimeSelected(oldTime));
                pickerView.s();
            }
        });
    }

    /**
     * @param time The unit is milliseconds
     */
    public void show(long time) {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        Calendar current = Calendar.getInstance();


        Date startDate = new Date(maxStartTime);
        Date endDate = new Date(maxEndTime);
        Date currentDate;
        // An out-of-range time falls back to maxEndTime and is logged. For limits 1000 to 5000, a
        // time of 6000 opens at 5000, while 3000 opens at 3000.
        if (time < maxStartTime || time > maxEndTime) {
            currentDate = new Date(maxEndTime);
            PLog.e("NormalTimePickerDialog2", "start: " + time + ", mMaxStartTime: " + maxStartTime + ", mMaxEndTime: " + maxEndTime);
        } else {
            currentDate = new Date(time);
        }

        start.setTime(startDate);
        end.setTime(endDate);
        current.setTime(currentDate);

        // A new picker is built on every show, replacing the previous one. Its callback overwrites
        // selectedDate with each date it reports.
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
                .g(R.layout.station_time_picker_view2, new com.bigkoo.pickerview.b.a_2() {
                    @Override
                    public void a(View view) {
                        bindCustomView(view);
                    }
                })
                .b();

        try {
            // When the picker's g is null, it is given the activity's content view. Any exception
            // is only logged, and q() still runs.
            if (pickerView.g == null) {
                pickerView.g = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
        } catch (Exception e) {
            PLog.i("NormalTimePickerDialog2", Log.getStackTraceString(e));
        }

        pickerView.q();
    }

    public interface TimeSelectListener {

        void onTimeSelected(long timestamp);

    }

}
