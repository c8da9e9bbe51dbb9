/*
 * A text view that applies the helper's current number font from both constructors, right after
 * super has built the view.
 */
package com.valdanor.pinduoduo.widget.pay;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Simple TextView will transfer safety pay number font automatically.
 *
 */
public class SafetyPayNumberView extends AppCompatTextView {
    public SafetyPayNumberView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyPayFont(context, attributeSet);
    }

    public SafetyPayNumberView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        applyPayFont(context, attributeSet);
    }

    /**
     * Overridable hook. The context and attributes passed in go unused, and the view's own context
     * supplies the assets.
     */
    protected void applyPayFont(Context context, AttributeSet attributeSet) {
        SafetyPayFontHelper.setPayNumberTypeface(this, SafetyPayFontHelper.fontPath);
    }
}
