/*
 * Binds a chat card made of a summary text and one action button, whose label, colours and enabled
 * state come from a ButtonResponse. bind first passes config and message to the superclass. It
 * then styles the button by status and sets a click listener that reports a "common_button"
 * ChatAction carrying the button id and the message.
 */
package com.valdanor.station.personal.chat.holder;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.personal.chat.Message.bean.ButtonResponse;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;

public class CommonButtonHolder extends SummaryViewHolder {
    private final View actionView;
    private final TextView textView;

    public CommonButtonHolder(View view) {
        super(view);
        actionView = view.findViewById(R.id.layout_action);
        textView = view.findViewById(R.id.text_button);
    }

    /**
     * Applies a SRC_IN filter to each compound drawable of the view, which keeps each icon's shape
     * but paints it entirely in the given colour so the icons match the text. Empty drawable slots
     * come back as null and are skipped.
     */
    private void applyTint(TextView textView, int color) {
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * The superclass bind runs before the null check, so that part is bound even when the response
     * is null and everything after it is skipped.
     */
    public void bind(ChatConfig config, final ButtonResponse response, final Message message, final ResultCallback<ChatAction> actionCallback) {
        super.bind(config, message);
        if (null == response || null == response.data) {
            return;
        }
        NullSafeOps.safeSetText(textView, response.data.buttonText);
        NullSafeOps.safeSetText(summary, response.data.content);
        // Only status 0 enables the action. Any other status disables it and gives the text and
        // icons the second colour instead.
        if (response.data.status == 0) {
            actionView.setEnabled(true);
            textView.setTextColor(0xCC000000);
            textView.getCompoundDrawables();
            applyTint(textView, 0xCC000000);
        } else {
            actionView.setEnabled(false);
            textView.setTextColor(0x66000000);
            applyTint(textView, 0x66000000);
        }

        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data is read at click time, and a missing click action makes the tap do
                // nothing.
                if (response.data.buttonClickAction == null) {
                    return;
                }
                ChatAction action = new ChatAction("common_button");
                action.message = message;
                action.imageUrl = response.data.buttonClickAction.buttonId;
                actionCallback.accept(action);
            }
        });
    }
}
