/*
 * An AppCompatTextView built through its two XML-inflation constructors, which pass context,
 * attributes and style straight to the superclass, plus colour and duration setters.
 */
package com.valdanor.pinduoduo.amui.toast;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class AmuiCustomToastText extends AppCompatTextView {
    public AmuiCustomToastText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmuiCustomToastText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color) {

    }

    public void setDuration(int duration) {

    }
}
