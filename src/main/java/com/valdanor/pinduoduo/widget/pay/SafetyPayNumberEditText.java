/*
 * An edit text that applies the helper's current number font from both constructors, right after
 * super has built the view.
 */
package com.valdanor.pinduoduo.widget.pay;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that applies the safety pay number font automatically.
 *
 */
public class SafetyPayNumberEditText extends AppCompatEditText {
    public SafetyPayNumberEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyPayFont(context, attributeSet);
    }

    public SafetyPayNumberEditText(Context context, AttributeSet attributeSet, int i) {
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
