/*
 * FrameLayout subclass offering only a protected no-argument constructor.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.widget.FrameLayout;

public class StarRatingDsrView extends FrameLayout {

    protected StarRatingDsrView() {
        super(null);
    }
}
