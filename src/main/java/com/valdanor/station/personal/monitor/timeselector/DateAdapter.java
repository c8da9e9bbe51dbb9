/*
 * Supplies the horizontal day list of the time picker: getRecentDates builds a run of days ending
 * today, setDates hands that list to the adapter, and each DateViewHolder shows one day as
 * month-and-day text. Holders share one highlighted holder through the adapter's selectedHolder
 * field, which select swaps so at most one label is drawn white at a time.
 */
package com.valdanor.station.personal.monitor.timeselector;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.station.R;
import com.valdanor.station.functional.ColorParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateAdapter extends RecyclerView.Adapter {

    /**
     * Holds the exact list reference passed to setDates, so later changes to that list show after
     * the next notify.
     */
    private List<Date> dates = new ArrayList<>(); // 时间刻度列表

    /**
     * Last holder passed to select; null until the first selection, read by every holder of this
     * adapter.
     */
    private DateAdapter.DateViewHolder selectedHolder = null;

    public DateAdapter() {
    }

    /**
     * Builds 119 consecutive days ending at the current local day, adding each one at index 0 so
     * the list runs oldest first and today is last.
     */
    public static List<Date> getRecentDates() {
        Calendar calendar = Calendar.getInstance();
        List<Date> dates = new ArrayList<>();
        long curLTime = TimeStamp.getRealLocalTimeV2();
        Date currentDate = new Date(curLTime);
        calendar.setTime(currentDate);
        for (int i = 1; i < 120; ++i) {
            NullSafeOps.safeListAdd(dates, 0, calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return dates;
    }

    /**
     * A null list keeps the previous data, but the change is still notified.
     */
    public void setDates(List<Date> dates) {
        if (dates != null) {
            this.dates = dates;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return NullSafeOps.safeListSize(dates);
    }

    public DateViewHolder createDateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vh_date_item, parent, false);
        return new DateViewHolder(view);
    }

    public void bindDateHolder(final DateAdapter.DateViewHolder holder, int position) {
        // Positions at or past the list size leave the holder's previous text in place.
        if (position < NullSafeOps.safeListSize(dates)) {
            holder.bind(NullSafeOps.safeListGet(dates, position), position, (position == NullSafeOps.safeListSize(dates) - 1));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDateHolder((DateAdapter.DateViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDateHolder(parent, viewType);
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;

        private Date date;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.text_date);
        }

        public void bind(Date date, int position, boolean isLastPos) {
            // Kept so the selector can read the day back from whichever holder snaps to the
            // centre.
            this.date = date;
            SimpleDateFormat inputFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
            NullSafeOps.safeSetText(this.dateText, inputFormat.format(date));
        }

        public TextView getTextView() {
            return dateText;
        }

        /**
         * Highlights this holder and greys the previous one; calling it again on the current
         * holder does nothing, so a repeated snap to the same day causes no redraw.
         */
        public void select() {
            if (selectedHolder == this) {
                return;
            }
            dateText.setTextColor(ColorParser.parseColor("#FFFFFF"));
            // revert the old status
            if (selectedHolder != null && selectedHolder.getTextView() != null) {
                selectedHolder.getTextView().setTextColor(ColorParser.parseColor("#333333"));
            }
            selectedHolder = this;
        }

        public Date getDate() {
            return date;
        }
    }
}
