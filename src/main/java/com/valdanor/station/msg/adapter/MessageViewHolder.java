/*
 * Holds one message row's views and fills them in bind. Title, time and summary are set first,
 * then both indicators are hidden before at most one is shown. Rows with page item type 1 show
 * non-empty red-dot text, and all other rows show the unread dot when readStatusV2 is 0.
 */
package com.valdanor.station.msg.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.msg.bean.Message;

/**
 * description: 消息列表viewholder
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView timeView;
    private TextView summaryView;
    private final TextView redDotView;
    private View unreadDot;

    public MessageViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_message_title);
        timeView = itemView.findViewById(R.id.tv_message_time);
        summaryView = itemView.findViewById(R.id.tv_message_summary);
        redDotView = itemView.findViewById(R.id.tv_message_red_dot);
        unreadDot = itemView.findViewById(R.id.unread_dot);
    }

    public void bind(Message message) {
        if (message == null)
            return;
        NullSafeOps.safeSetText(titleView, message.getTitle());
        // The timestamp is divided by 1000 before formatting, so 5000 becomes 5; formatTime
        // therefore receives seconds when the stored value is milliseconds.
        NullSafeOps.safeSetText(timeView, DateTimeUtil.formatTime(message.getTimeStamp() / 1000));
        NullSafeOps.safeSetText(summaryView, message.getSummary());
        // Both indicators are reset first because a recycled holder keeps the visibility set for
        // its previous message.
        redDotView.setVisibility(View.GONE);
        NullSafeOps.safeSetViewVisibility(unreadDot, View.GONE);
        if (message.getPageItemType() == 1) {
            if (!TextUtils.isEmpty(message.getRedDot())) {
                redDotView.setVisibility(View.VISIBLE);
                NullSafeOps.safeSetText(redDotView, message.getRedDot());
            } else {
                redDotView.setVisibility(View.GONE);
            }
        } else {
            // Only readStatusV2 decides the dot here; read_status is not consulted.
            if (message.readStatusV2 == 0) {
                NullSafeOps.safeSetViewVisibility(unreadDot, View.VISIBLE);
            } else {
                NullSafeOps.safeSetViewVisibility(unreadDot, View.GONE);
            }
        }
    }
}
