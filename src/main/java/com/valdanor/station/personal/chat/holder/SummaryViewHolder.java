/*
 * Shows a message row with the sender avatar cropped to a circle and the text from
 * message.parseSummary(); a null message leaves the row untouched.
 */
package com.valdanor.station.personal.chat.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.CircleTransform;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;

public class SummaryViewHolder extends TimeHolder {

    protected ImageView image;
    protected TextView summary;

    public SummaryViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.tv_msg_time);
        image = itemView.findViewById(R.id.msg_waiter_avatar_image);
        // The summary text goes into the view with id tv_rate_title.
        summary = itemView.findViewById(R.id.tv_rate_title);
    }

    public void bind(ChatConfig chatConfig, Message message) {
        if(message == null) {
            return;
        }
        GlideUtils.with(itemView.getContext())
                .load(chatConfig.avatar)
                .transform(new CircleTransform(itemView.getContext()))
                .into(image);
        if(summary != null) {
            NullSafeOps.safeSetText(summary, message.parseSummary());
        }
    }
}
