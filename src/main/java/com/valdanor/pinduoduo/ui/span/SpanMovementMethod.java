/*
 * Sends taps in a TextView to TouchableSpan objects: it forwards clicks and switches their pressed
 * look on and off. One shared instance is reused, which works because the class keeps no per-view
 * state.
 */
package com.valdanor.pinduoduo.ui.span;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanMovementMethod extends LinkMovementMethod {
    private static SpanMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new SpanMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span at the offset is clicked on release.
            TouchableSpan[] link = buffer.getSpans(off, off, TouchableSpan.class);
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                }
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Only spans under the finger become pressed.
                    TouchableSpan[] touchedSpans = buffer.getSpans(off, off, TouchableSpan.class);
                    if (touchedSpans != null && touchedSpans.length != 0) {
                        for (TouchableSpan span : touchedSpans) {
                            span.pressStateChange(true);
                            widget.invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Every span in the text is released, so a span stays unstuck even if the
                    // finger moved off it.
                    touchedSpans = buffer.getSpans(0, buffer.length(), TouchableSpan.class);
                    if (touchedSpans != null && touchedSpans.length != 0) {
                        for (TouchableSpan span : touchedSpans) {
                            span.pressStateChange(false);
                            widget.invalidate();
                        }
                    }
                    break;
            }
        }
        // Always handed on, so the parent's link handling still runs for ordinary clickable spans.
        return super.onTouchEvent(widget, buffer, event);
    }

}
