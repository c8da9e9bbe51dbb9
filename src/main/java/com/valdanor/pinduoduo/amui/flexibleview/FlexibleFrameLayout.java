package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleRender;

/**
 * A FrameLayout whose background corners are set through its {@link FlexibleRender}.
 */
public class FlexibleFrameLayout extends FrameLayout {

    private final FlexibleRender render = new FlexibleRender(this);

    public FlexibleFrameLayout(Context context) {
        super(context);
    }

    public FlexibleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexibleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlexibleRender getRender() {
        return render;
    }
}
