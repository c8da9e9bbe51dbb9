package com.valdanor.pinduoduo.amui.flexibleview.render;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The {@link FlexibleRender} of a text view that a composite view holds (SquireTextView): the
 * corners are drawn on that text view's background. The text view is built from the same
 * attributes, so its background colour comes from them.
 */
public class FlexibleTextRender extends FlexibleRender {

    public FlexibleTextRender(Context context, TextView textView, AttributeSet attrs) {
        super(textView);
    }
}
