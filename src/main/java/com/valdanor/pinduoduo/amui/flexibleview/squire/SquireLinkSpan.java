/*
 * Clickable span over a text segment that forwards taps to a SquireListener and draws its text
 * without an underline.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.foundation.functional.Optional;

public class SquireLinkSpan extends ClickableSpan {
    private int pressColor;
    private SquireListener listener;

    public SquireLinkSpan(int pressColor,SquireListener listener) {
        this.pressColor = pressColor;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With a null listener a tap does nothing.
        Optional.ofNullable(listener).ifPresent(new Consumer<SquireListener>() {
            @Override
            public void accept(SquireListener squireListener) {
                squireListener.onPress();
            }
        });
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base version is not called, so the text keeps its own colour instead of the link
        // colour.
        ds.setUnderlineText(false);
    }
}
