/*
 * A plain FrameLayout that can be inflated from XML through both constructors and adds no
 * behaviour of its own.
 */
package com.valdanor.station.station_packet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FilterTabView extends FrameLayout {

    public FilterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
