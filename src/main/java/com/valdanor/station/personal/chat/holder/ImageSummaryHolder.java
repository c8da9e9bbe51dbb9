/*
 * Binds a chat row that shows an avatar, a summary of the message and, for a message whose status
 * is 2, a resend control. A tap on that control wraps the message in a "resend" ChatAction and
 * hands it to the callback the caller supplied. The time label comes from TimeHolder.bindTime,
 * which works only because the constructor fills the inherited timeView.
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
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;

public class ImageSummaryHolder extends TimeHolder {
    private ImageView imageView;
    private TextView summaryView;
    private View resendView;

    public ImageSummaryHolder(View itemView) {
        super(itemView);
        // Assigns the inherited field; without it bindTime returns early and no time label is ever
        // shown.
        timeView = (TextView) itemView.findViewById(R.id.time);
        imageView = (ImageView) itemView.findViewById(R.id.avatar);
        summaryView = (TextView) itemView.findViewById(R.id.summary);
        resendView = itemView.findViewById(R.id.resend_status);
    }

    public void bind(ChatConfig config, final Message message, final ResultCallback<ChatAction> callback) {
        if (message == null) {
            return;
        }
        // config must not be null here; the circular avatar is loaded with config.cacheVersion as
        // its model.
        GlideUtils.with(itemView.getContext()).load(config.cacheVersion)
                .transform(new CircleTransform(itemView.getContext()))
                .into(imageView);
        NullSafeOps.safeSetText(summaryView, message.parseSummary());
        if (message.getStatus() == 2) {
            NullSafeOps.safeSetViewVisibility(resendView, View.VISIBLE);
            resendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatAction action = new ChatAction("resend");
                    action.message = message;
                    callback.accept(action);
                }
            });
        } else {
            // Rows are recycled, so any status other than 2 hides the control explicitly;
            // otherwise a view last bound to a status-2 message would keep showing it.
            NullSafeOps.safeSetViewVisibility(resendView, View.GONE);
        }
    }
}
