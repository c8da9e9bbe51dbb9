/*
 * Base holder that shows a formatted time label only when a message is far enough from the
 * previous one.
 */
package com.valdanor.station.personal.chat.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.station.functional.DateTimeUtil;

public class TimeHolder extends RecyclerView.ViewHolder {
    protected TextView timeView;

    public TimeHolder(View itemView) {
        super(itemView);
    }

    public void bindTime(Message message, long prevTs) {
        if (message == null || timeView == null) {
            return;
        }

        // Hides the label for a non-positive time or for a gap of at most 2 * 60 from prevTs. With
        // prevTs 1000, a time of 1100 stays hidden, while 1200 is shown as month, day and
        // hour:minute.
        if (message.getTime() <= 0L || message.getTime() - prevTs <= 2 * 60) {
            timeView.setVisibility(View.GONE);
            return;
        }

        NullSafeOps.safeSetText(timeView, DateTimeUtil.formatTime(message.getTime(), "MM月dd日  HH:mm"));
        timeView.setVisibility(View.VISIBLE);
    }
}
