/*
 * LinearLayout subclass with only a protected constructor, which passes a null context.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.widget.LinearLayout;

public class NetworkErrorInfoView extends LinearLayout {
    protected NetworkErrorInfoView() {
        super(null);
    }
}
