/*
 * Base error view that calls onAttach during construction. Subclass fields set in onAttach must
 * have no initializers, because those run afterwards.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AbsErrorStateView extends RelativeLayout implements ErrorStateConfig {

    public AbsErrorStateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        onAttach(context);
    }

}
