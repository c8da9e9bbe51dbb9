/*
 * Feeds the horizontal time ruler: getFiveMinuteSlots produces the slots of one day in five-minute
 * steps, setDates installs them, and each TimeViewHolder shows its slot as hours and minutes, with
 * the last row labelled as the end of the day.
 */
package com.valdanor.station.personal.monitor.timeselector;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeAdapter extends RecyclerView.Adapter {

    /**
     * Package-visible and replaced wholesale by setDates; no copy is taken.
     */
    List<Date> dates = new ArrayList<>(); // 时间刻度列表

    public TimeAdapter() {
    }

    /**
     * Starting from midnight of the current day, the inclusive bound 24 * 60 / 5 = 288 yields 289
     * slots, the last being the next day's 00:00.
     */
    public static List<Date> getFiveMinuteSlots() {

        List<Date> fiveMinuteSlots = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为00
        calendar.set(Calendar.MINUTE, 0); // 设置分钟为00
        calendar.set(Calendar.SECOND, 0); // 设置秒数为00
        calendar.set(Calendar.MILLISECOND, 0); // 设置毫秒为000
        for (int i = 0; i <= 24 * 60 / 5; i++) {
            // 添加每个5分钟的时间槽到列表中
            fiveMinuteSlots.add(calendar.getTime());
            calendar.add(Calendar.MINUTE, 5); // 将时间增加5分钟
        }
        return fiveMinuteSlots;
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(dates);
    }

    /**
     * Unlike DateAdapter.setDates, a null list is stored as is.
     */
    public void setDates(List<Date> dates) {
        this.dates = dates;
        notifyDataSetChanged();
    }

    public TimeViewHolder createTimeHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_time_scroll, parent, false);
        return new TimeViewHolder(view);
    }

    public void bindTimeHolder(TimeViewHolder holder, int position) {
        // Out-of-range positions leave the recycled row's previous text.
        if (position < NullSafeOps.safeListSize(dates)) {
            holder.bindTime(NullSafeOps.safeListGet(dates, position), position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTimeHolder((TimeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTimeHolder(parent, viewType);
    }

    public class TimeViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;

        public TimeViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.text_time);
        }

        public void bindTime(Date date, int position) {
            SimpleDateFormat style = new SimpleDateFormat("HH:mm", Locale.getDefault());
            NullSafeOps.safeSetText(timeText, style.format(date));
            // The 289th slot formats as 00:00 of the next day, so it is relabelled "24:00" to
            // close the ruler.
            if (position == TimeAdapter.this.getItemCount() - 1) {
                NullSafeOps.safeSetText(this.timeText, "24:00");
            }
        }
    }
}
