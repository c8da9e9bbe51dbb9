/*
 * Keeps a TextView to one line without an ellipsis and cuts the shown text to the characters that
 * fit the available width. getText can still return the full text, and the full text is set as the
 * content description. Cutting happens in setText when a width is already known, and again in
 * onMeasure whenever the measured width changes.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.pinduoduo.startup2.StartupAbHelper;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

public class SingleLineTextView extends TextView {

    private int lastMeasuredWidth;
    private CharSequence fullText;
    private String lastDescription;
    /**
     * Read once at class load. When true, setText records every text as fullText; when false, only
     * texts that need cutting are recorded.
     */
    private static final boolean fixSingleLine = StartupAbHelper.getAb("ab_ui_fix_single_line_6250", true);

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(null);
    }

    /**
     * Adds per-character widths until the running total reaches the width inside the padding, and
     * excludes the character that reaches it. Example: 100 px available and 30 px characters give
     * totals 30, 60, 90, 120, so the loop stops at index 3 and 3 characters fit; a total of
     * exactly 100 also stops.
     */
    private int countFittingChars(CharSequence text) {
        int textLength = NullSafeOps.safeCharSequenceLength(text);
        float[] width = new float[textLength];
        TextPaint paint = getPaint();
        paint.getTextWidths(text, 0, textLength, width);
        int maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float neededWidth = 0;
        int charFitCnt;
        for (charFitCnt = 0; charFitCnt < textLength; charFitCnt++) {
            neededWidth += NullSafeOps.safeFloatArrayGet(width, charFitCnt);
            if (!(neededWidth < maxWidth)) {
                break;
            }
        }
        return charFitCnt;
    }

    public CharSequence getDisplayText() {
        return super.getText();
    }

    @Override
    public CharSequence getText() {
        // Returns the stored uncut text when there is one, so callers see what was set rather than
        // what fits.
        return this.fullText == null ? super.getText() : this.fullText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        // Skipped while the width is unchanged, including right after setText, which stores the
        // current width.
        if (lastMeasuredWidth == measuredWidth) {
            return;
        }
        lastMeasuredWidth = measuredWidth;

        // Cuts from the full text when one is stored, not from the characters currently displayed.
        CharSequence displayText = getText();
        if (displayText == null) {
            //noinspection ConstantValue
            displayText = "";
        }
        int charsFit = countFittingChars(displayText);
        if (charsFit != NullSafeOps.safeCharSequenceLength(displayText)) {
            super.setText(SafeOperations.safeSubSequence(displayText, 0, charsFit));
            fullText = displayText;
            lastDescription = displayText.toString();
            setContentDescription(displayText);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Recording the width here means an onMeasure at the same width will not cut the text
        // again.
        lastMeasuredWidth = getMeasuredWidth();
        if (fixSingleLine) {
            fullText = text;
        }
        // The content description changes only for non-empty text that differs from the last
        // description set.
        if (!TextUtils.isEmpty(text)) {
            String description = text.toString();
            if (lastDescription == null) {
                lastDescription = description;
                setContentDescription(text);
            } else if (!lastDescription.equals(description)) {
                lastDescription = text.toString();
                setContentDescription(text);
            }
        }
        // Before the first measure the width is 0 and the text is set whole; onMeasure cuts it
        // later.
        if (lastMeasuredWidth != 0 && text != null) {
            int charsFit = countFittingChars(text);
            if (charsFit != NullSafeOps.safeCharSequenceLength(text)) {
                if (!fixSingleLine) {
                    fullText = text;
                }
                text = SafeOperations.safeSubSequence(text, 0, charsFit);
            }
        }
        super.setText(text, type);
    }
}
