/*
 * Text view whose getText returns an empty string while the AB flag is on, which is its default,
 * so callers reading text through it get nothing. The stored text is returned only when the flag
 * is off.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.valdanor.core.ab.AbTest;

public class PrivacyTextView extends AppCompatTextView {

    public PrivacyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public PrivacyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override public CharSequence getText() {
        if (AbTest.instance().isFlowControl("ab_privacy_tv_enable_return_empty_4880", true)) {
            return "";
        }
        return super.getText();
    }
}
