/*
 * An EditText that remembers whether its text was last changed through setText, so callers can
 * tell programmatic changes apart.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SuggestionEditText extends PddAppCompatEditText {



    public SuggestionEditText(Context context) {
        super(context);
    }

    public SuggestionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuggestionEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    private boolean mIsFromSetText = false;
    // Reports whether the text was last set through setText and clears the flag.
    public boolean isFromSetText() {
        boolean temp = mIsFromSetText;
        mIsFromSetText = false;
        return temp;
    }
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The flag is raised before super.setText, so listeners notified during that call already
        // see it set.
        mIsFromSetText = true;
        super.setText(text, type);
    }


}
