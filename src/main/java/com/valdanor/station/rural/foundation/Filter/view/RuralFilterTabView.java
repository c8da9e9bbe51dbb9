/*
 * FrameLayout subclass that has only the two XML inflation constructors and adds no behaviour of
 * its own.
 */
package com.valdanor.station.rural.foundation.Filter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RuralFilterTabView extends FrameLayout {

    public RuralFilterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RuralFilterTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
