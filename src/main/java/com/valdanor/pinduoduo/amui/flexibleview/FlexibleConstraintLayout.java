package com.valdanor.pinduoduo.amui.flexibleview;

import android.content.Context;
import android.util.AttributeSet;
import android.support.constraint.ConstraintLayout;

import com.valdanor.pinduoduo.amui.flexibleview.render.FlexibleRender;

/**
 * A ConstraintLayout whose background corners are set through its {@link FlexibleRender}.
 */
public class FlexibleConstraintLayout extends ConstraintLayout {

    private final FlexibleRender render = new FlexibleRender(this);

    public FlexibleConstraintLayout(Context context) {
        super(context);
    }

    public FlexibleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexibleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlexibleRender getRender() {
        return render;
    }
}
