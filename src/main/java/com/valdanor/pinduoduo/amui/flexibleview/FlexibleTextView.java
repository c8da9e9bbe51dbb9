package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleRender;

/**
 * A TextView whose background corners are set through its {@link FlexibleRender}.
 */
public class FlexibleTextView extends TextView {

    private final FlexibleRender render = new FlexibleRender(this);

    public FlexibleTextView(Context context) {
        super(context);
    }

    public FlexibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexibleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlexibleRender getRender() {
        return render;
    }
}
