/*
 * Renders a text node in a TextView, with an optional fixed line height enforced by a custom
 * LineHeightSpan. applyAttribute forwards ellipsis and line-count settings directly and routes the
 * text, HTML-flag and line-height codes into applyTextAttributes, which rebuilds the shown text
 * from all three at once. A positive line height wraps the text in a reusable FixedLineHeightText,
 * whose single FixedHeightSpan rewrites each line's font metrics to that height; otherwise the
 * plain text is set. The view is created with font padding off and, where supported, fallback line
 * spacing off.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

/**
 * 去掉 FallbackLineSpace
 */
public class TextComponent2 extends TextNode {

    static NodeDescription DESCRIPTION = new NodeDescription("text", 3);
    /**
     * Created on first use and never reassigned, so one builder and one span serve every later
     * fixed-height text on this view.
     */
    private FixedLineHeightText spannable;

    public TextComponent2(LegoContext legoContext, Node rawNode) {
        super(legoContext, rawNode);
    }

    /**
     * Reads the text, HTML and line-height values from styleState.setProps rather than from the
     * change set, so a change to any one of their codes re-renders with the current value of all
     * three.
     */
    private void applyTextAttributes(StyleState styleState) {
        CharSequence text = null;
        String textString = null;
        if (styleState.setProps.contains(38)) {
            text = textString = styleState.text;
        }
        // HTML is parsed only when the flag is set and text exists; otherwise text stays the raw
        // string or null.
        if (styleState.setProps.contains(102)) {
            boolean isHtml = styleState.isHtml;
            if (isHtml && textString != null) {
                text = Html.fromHtml(textString);
            }
        }

        // The -1 marks no line height, and a zero or negative lineHeight from the style also takes
        // the plain path below.
        float fontLineHeight = -1;
        if (styleState.setProps.contains(87)) {
            fontLineHeight = styleState.lineHeight;
        }
        if (fontLineHeight > 0) {
            if (spannable == null) {
                spannable = new FixedLineHeightText();
            }
            // A null text empties the wrapper, as the plain path clears the view.
            spannable.setFixedLineHeightText(text != null ? text : "", fontLineHeight);
            NullSafeOps.safeSetText((TextView)mView, spannable);
        } else {
            NullSafeOps.safeSetText((TextView) mView, text);
        }
    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet changeIntSet) {
        super.applyAttribute(styleState, changeIntSet);
        if (styleState == null) {
            return;
        }
        // Codes 38, 102 and 87 all lead to the same full rebuild, so this flag limits it to one
        // call per apply; a change set holding 38 and 87 renders the text once.
        boolean hasTextApplied = false;
        int[] array = changeIntSet.toArray();
        for (int i = 0, len = array.length; i < len; i++) {
            int t = NullSafeOps.safeIntArrayGet(array, i);
            switch (t) {
                // Codes 52 and 205 both set the ellipsize mode, so when both change, the one later
                // in the array is applied last.
                case 52:
                    ((TextView) mView).setEllipsize(styleState.ellipsize);
                    break;
                // A maxLines of 1 gives a single line, and every other value removes the line
                // limit.
                case 204:
                    ((TextView) mView).setMaxLines(styleState.maxLines == 1 ? 1 : Integer.MAX_VALUE);
                    break;
                case 205:
                    ((TextView) mView).setEllipsize(styleState.ellipsizeMode == 1 ? TextUtils.TruncateAt.END : null);
                    break;
                case 38:
                    if (hasTextApplied) {
                        break;
                    }
                    applyTextAttributes(styleState);
                    hasTextApplied = true;
                    break;
                case 102:
                    if (hasTextApplied) {
                        break;
                    }
                    applyTextAttributes(styleState);
                    hasTextApplied = true;
                    break;
                case 87:
                    if (hasTextApplied) {
                        break;
                    }
                    applyTextAttributes(styleState);
                    hasTextApplied = true;
                    break;
                default:
                    break;
            }
        }

        // Runs after every apply with a non-null styleState, telling a YogaLayoutV8 parent about
        // this view again even when no code above matched.
        ViewParent parent = ((TextView) mView).getParent();
        if (parent instanceof YogaLayoutV8) {
            ((YogaLayoutV8) parent).onChildAttached(mView);
        }
    }

    /**
     * The default size of 16 goes through DisplayUtil.toViewPx and is set in raw pixels;
     * setFallbackLineSpacing exists only from API 28, hence the version check.
     */
    protected TextView createTextView(LegoContext legoContext, Node rawNode) {
        TextView tvContent = new TextView(legoContext.getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tvContent.setFallbackLineSpacing(false);
        }
        tvContent.setGravity(Gravity.CENTER_VERTICAL);
        tvContent.setIncludeFontPadding(false);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.toViewPx(legoContext, 16.0));
        return tvContent;
    }

    @Override
    protected View createView(LegoContext legoContext, Node rawNode) {
        return createTextView(legoContext, rawNode);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    public static class Factory implements ComponentFactory {

        @Override
        public BaseComponent create(LegoContext legoContext, Node rawNode) {
            return createTextComponent(legoContext, rawNode);
        }

        public TextComponent2 createTextComponent(LegoContext legoContext, Node rawNode) {
            return new TextComponent2(legoContext, rawNode);
        }
    }

    /**
     * Each call wipes the previous text and spans, appends the new text, then covers its full
     * length with the one shared span, inclusive at the start and exclusive at the end.
     */
    class FixedLineHeightText extends SpannableStringBuilder {
        private FixedHeightSpan heightSpan;

        void setFixedLineHeightText(CharSequence text, float lineHeightDp) {
            clear();
            clearSpans();

            // The span object is kept and only its height is updated on later calls.
            if (heightSpan == null)
                heightSpan = new FixedHeightSpan(lineHeightDp);
            else
                heightSpan.setLineHeight(lineHeightDp);

            append(text);
            setSpan(heightSpan, 0, NullSafeOps.safeCharSequenceLength(text), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Forces each line it covers to lineHeight pixels by editing the FontMetricsInt; the height is
     * rounded up, so 20.3 becomes 21.
     */
    public static class FixedHeightSpan implements LineHeightSpan {

        private int lineHeight;

        FixedHeightSpan(float height) {
            lineHeight = (int) Math.ceil(height);
        }

        public void setLineHeight(float height) {
            this.lineHeight = (int) Math.ceil(height);
        }


        /**
         * The int lineHeight parameter is ignored, and the checks below use the field
         * this.lineHeight instead.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            // If descent alone exceeds the height, descent is clamped to the height and nothing is
            // left above the baseline.
            if (fm.descent > this.lineHeight) {
                fm.bottom = fm.descent = Math.min(this.lineHeight, fm.descent);
                fm.ascent = fm.top = 0;
            } else if (-fm.ascent + fm.descent > this.lineHeight) {
                // If ascent to descent is too tall, descent is kept and ascent raised: height 12,
                // ascent -10 and descent 4 give ascent -8.
                fm.bottom = fm.descent;
                fm.ascent = fm.top = -this.lineHeight + fm.descent;
            } else if (-fm.ascent + fm.bottom > this.lineHeight) {
                // If ascent to bottom is too tall, the line starts at ascent and bottom is cut to
                // ascent plus the height.
                fm.top = fm.ascent;
                fm.bottom = fm.ascent + this.lineHeight;
            } else if (-fm.top + fm.bottom > this.lineHeight) {
                // If only top to bottom is too tall, bottom stays and top becomes bottom minus the
                // height.
                fm.top = fm.bottom - this.lineHeight;
            } else {
                // Otherwise the spare space is split with the odd pixel above: height 20, top -12
                // and bottom 5 give extra 3, top -14 and bottom 6, and ascent and descent are set
                // to match.
                int extra = this.lineHeight - (-fm.top + fm.bottom);
                fm.top -= Math.ceil(extra / 2.0F);
                fm.bottom += Math.floor(extra / 2.0F);
                fm.ascent = fm.top;
                fm.descent = fm.bottom;
            }

        }
    }
}
