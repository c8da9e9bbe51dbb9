/*
 * Creates and updates the Android text view for a "text" node by applying changed style props to a
 * TextWrapperView. applyAttribute and clearAttribute each walk the changed prop ids once. Related
 * ids are grouped behind per-call flags so that each group's work runs at most once per pass. Text
 * with a line height goes through a reused LineLimitedText builder carrying a FixedLineHeightSpan.
 * Both methods then recompute max lines when a line-limiting prop changed and mark a YogaLayoutV8
 * parent dirty so the text is measured again.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.view.Gravity;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.pool.ViewPool;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.WordBreak;
import com.valdanor.pinduoduo.lego.v8.view.CanScrollDelegate;
import com.valdanor.pinduoduo.lego.v8.view.TextWrapperView;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

import java.util.Arrays;

/**
 * Text 组件
 */
public class TextComponent extends BaseComponent {

    /**
     * Default text color, parsed once per process; the constructor sets it and clearAttribute
     * restores it when the color prop is removed.
     */
    private static int textColor = SafeCalls.parseColorSafely("#151516");
    /**
     * Icon typeface shared by all instances and loaded lazily by applyIconFont; it stays null
     * after a failed load, so the next icon-font request tries again.
     */
    private static Typeface iconTypeface = null;
    static NodeDescription DESCRIPTION = new NodeDescription("text", 28);
    /**
     * Builder reused across applyText calls and handed to the view as its text, so each call
     * overwrites the same object instead of allocating a new one.
     */
    private LineLimitedText spannableText;

    /**
     * The view created by createView must be a TextWrapperView, because every method here casts
     * mView to that type.
     */
    public TextComponent(LegoContext legoContext, com.valdanor.pinduoduo.lego.v8.node.Node node) {
        super(legoContext, node);
        ((TextWrapperView) mView).setTextColor(textColor);
    }

    public static class TextComponentFactory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return build(legoContext, node);
        }

        public TextComponent build(LegoContext legoContext, Node node) {
            return new TextComponent(legoContext, node);
        }

    }

    /**
     * Wraps the script node in a delegate so each scroll query the view makes is answered by
     * canScroll with the current deltas.
     */
    private CanScrollDelegate createCanScrollDelegate(Parser.Node onCanScroll) {
        return (deltaX, deltaY) -> canScroll(onCanScroll, deltaX, deltaY);
    }

    private void applyPadding(StyleState t) {
        ((TextWrapperView) mView).setTextPadding(t.paddingLeft, t.paddingTop, t.paddingRight, t.paddingBottom);
    }

    /**
     * Returns true so clearAttribute can set its line-spacing group flag and reset in one
     * expression.
     */
    private boolean resetLineSpacing() {
        ((TextWrapperView) mView).resetLineSpacing();
        return true;
    }

    private void applyLineSpacing(StyleState t) {
        // Integer.MIN_VALUE and Float.MIN_VALUE stand for not set; only the values whose prop is
        // present replace them before both go to the view together.
        int lineSpacingAdd = Integer.MIN_VALUE;
        float lineSpacingMultiplier = Float.MIN_VALUE;
        if (t.hasProp(232)) {
            lineSpacingAdd = t.lineSpacingExtra;
        }
        if (t.hasProp(39)) {
            lineSpacingMultiplier = t.lineSpacingMultiplier;
        }
        ((TextWrapperView) mView).applyLineSpacing(lineSpacingMultiplier, lineSpacingAdd);
    }

    /**
     * True when any prop that applyMaxLines reads (87, 8, 10, 204 or 54) is in the changed set, so
     * max lines is recomputed only when its inputs moved.
     */
    private boolean needsMaxLines(IntSet changed) {
        return changed.contains(87) || changed.contains(8) || changed.contains(10) || changed.contains(204)
                || changed.contains(54);
    }

    /**
     * Precedence: line-limit mode 1 wins, then an explicit max-lines prop, then a count derived
     * from height over line height. For example, height 100 and lineHeight 30 give (int) 3.33 = 3
     * lines, and height 20 gives 0, raised to 1 by Math.max. With none of these, lines are
     * unlimited.
     */
    private void applyMaxLines(StyleState t) {
        if (t.hasProp(204) && t.lineLimitMode == 1) {
            ((TextWrapperView) mView).setMaxLines(1);
        } else if (t.hasProp(54)) {
            ((TextWrapperView) mView).setMaxLines(t.maxLines);
        } else if (t.hasProp(87) && t.hasProp(8)) {
            ((TextWrapperView) mView)
                    .setMaxLines(Math.max(1, (int) (t.height / t.lineHeight)));
        } else if (t.hasProp(87) && t.hasProp(10)) {
            ((TextWrapperView) mView)
                    .setMaxLines(Math.max(1, (int) (t.boxHeight / t.lineHeight)));
        } else {
            ((TextWrapperView) mView).setMaxLines(Integer.MAX_VALUE);
        }
    }

    /**
     * Turns both flags off so that applyDecoration, which only ever sets flags, can drop a
     * decoration the new value no longer has.
     */
    private void resetDecoration() {
        Paint paint = ((TextWrapperView) mView).getPaint();
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
    }

    /**
     * Bit 1 enables underline and bit 2 strike-through; a value of 3 turns on both.
     */
    private void applyDecoration(int decoration) {
        Paint paint = ((TextWrapperView) mView).getPaint();
        if ((decoration & 1) != 0) {
            paint.setUnderlineText(true);
        }
        if ((decoration & 2) != 0) {
            paint.setStrikeThruText(true);
        }
    }

    /**
     * Break strategy and hyphenation setters exist only from API 23 (M), so older devices keep
     * their platform defaults.
     */
    private void resetBreakStrategy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((TextWrapperView) mView)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            ((TextWrapperView) mView).setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        }
    }

    /**
     * Only BREAK_ALL picks high-quality breaking with full hyphenation; BREAK_WORD and any other
     * value use simple breaking.
     */
    private void applyBreakStrategy(WordBreak wordBreak) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (wordBreak == WordBreak.BREAK_WORD) {
                ((TextWrapperView) mView)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            } else if (wordBreak == WordBreak.BREAK_ALL) {
                ((TextWrapperView) mView)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
                ((TextWrapperView) mView).setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_FULL);
            } else {
                ((TextWrapperView) mView)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            }

        }
    }

    /**
     * Missing props fall back to NORMAL style, weight 0 and font mode 0. A mode of 0 matches
     * neither special value in applyTypeface, so it takes the default-typeface path.
     */
    private void applyFontStyle(StyleState t) {
        applyTypeface(t.setProps.contains(49) ? t.fontStyle : FontStyle.NORMAL,
                t.setProps.contains(41) ? t.fontWeight : 0,
                t.setProps.contains(196) ? t.fontModeValue : 0);
    }

    /**
     * Returns true so the font group flag in clearAttribute can be set by the call itself.
     */
    private boolean resetFont() {
        ((TextWrapperView) mView).setTypefaceStyle(Typeface.DEFAULT, 0);
        return true;
    }

    private void applyIconFont() {

        // The host lookup is attempted only while the shared typeface is still null; failures are
        // logged and reported with code 1002.
        if (iconTypeface == null) {
            try {
                iconTypeface = LegoDependency.getHost().getIconTypeface(legoContext.getContext());
            } catch (Exception e) {
                PLog.e("TAG", "读取iconfont失败了，", e);
                legoContext.getErrorHandler().report(legoContext, legoContext.getContext(),
                        1002, "Text component, load iconfontTf failed: "
                                + NullSafeOps.safeExceptionMessage(e));
            }
        }
        // When loading failed the paint keeps its previous typeface, and only a log line records
        // it.
        if (iconTypeface != null) {
            ((TextWrapperView) mView).getPaint().setTypeface(iconTypeface);
        } else {
            PLog.e("TAG", "iconfont结果是null，未设置字体");
        }
    }

    private void applyFakeBold() {
        ((TextWrapperView) mView).applyFakeBold();
    }

    /**
     * fontFamily is either an Integer mode or a String[] of family names. Modes 1 and 2 return
     * early, so style and weight are ignored for the icon font and fake bold. Fake bold is cleared
     * first so that no earlier weight-500 setting remains.
     */
    private void applyTypeface(FontStyle style, int weight, Object fontFamily) {
        TextPaint paint = ((TextWrapperView) mView).getPaint();
        paint.setFakeBoldText(false);

        if (fontFamily instanceof Integer && UnboxGuard.unboxInteger((Integer) fontFamily) == 1) {
            applyIconFont();
            return;
        } else if (fontFamily instanceof Integer && UnboxGuard.unboxInteger((Integer) fontFamily) == 2) {
            applyFakeBold();
            return;
        }

        // Builds the Typeface style bits: italic from the style and bold when BoolParser.toBool2
        // accepts the weight. Weight 500 instead sets fake bold on the paint, since it adds no
        // style bit.
        int fontWeight = 0;
        if (style == FontStyle.ITALIC) {
            fontWeight |= Typeface.ITALIC;
        }

        if (BoolParser.toBool2(weight)) {
            fontWeight |= Typeface.BOLD;
        } else if (weight == 500) {
            ((TextWrapperView) mView).getPaint().setFakeBoldText(true);
        }

        // Each family is tried in order, first as a host-provided custom typeface, which stops the
        // loop when found. Otherwise Typeface.create is used, and the result is compared by
        // reference with the default typeface in the same style.
        if (fontFamily instanceof String[]) {
            Typeface base = Typeface.create(Typeface.DEFAULT, fontWeight);

            String[] fontFamilies = (String[]) fontFamily;
            for (int i = 0; i < fontFamilies.length; i++) {
                Typeface tf = LegoDependency.getHost().getCustomTypeface(legoContext, fontFamilies[i]);
                if (tf != null) {
                    ((TextWrapperView) mView).getPaint().setTypeface(tf);
                    break;
                }

                // The created typeface is set on the paint even when it equals the default, so if
                // no family matches, the last attempt stays on the paint.
                tf = Typeface.create(fontFamilies[i], fontWeight);
                ((TextWrapperView) mView).getPaint().setTypeface(tf);

                if (tf != base) {
                    // 相同则说明没找到对应字体值，采用的是默认字体
                    break;
                }
            }
        } else {
            ((TextWrapperView) mView).setTypefaceStyle(Typeface.DEFAULT, fontWeight);
            // Fake bold is set again after setTypefaceStyle, so a weight of 500 ends with it
            // enabled on the paint.
            if (weight == 500)
                ((TextWrapperView) mView).getPaint().setFakeBoldText(true);
        }

    }

    /**
     * Returns true so a clearAttribute text case can mark the text group handled and clear in one
     * step.
     */
    private boolean clearText() {
        ((TextWrapperView) mView).setText(null);
        return true;
    }

    /**
     * Picks the text source, converts it with Html.fromHtml when the HTML prop is on, then chooses
     * between three outputs. A positive line height gives the span-based builder. An indent prop
     * (314) alone gives the builder with plain text. Otherwise the sequence goes straight to the
     * view.
     */
    private void applyText(StyleState p) {
        CharSequence text = null;
        String rawtext = null;
        if (p.setProps.contains(38)) {
            text = rawtext = p.text;
        }
        // Html.fromHtml runs on rawtext only when a text prop is set; otherwise rawtext is null.
        if (p.setProps.contains(102) && p.isHtml && rawtext != null) {
            text = Html.fromHtml(rawtext);
        }
        // -1 marks no line height, and a prop value of 0 or below counts the same, so only
        // positive heights take the fixed-height path.
        float lineHeight = -1;
        if (p.setProps.contains(87)) {
            lineHeight = p.lineHeight;
        }
        if (lineHeight > 0) {
            if (spannableText == null) {
                spannableText = new LineLimitedText();
            }
            // A null text empties the builder, as the plain path clears the view.
            spannableText.setTextWithLineLimit(text != null ? text : "", lineHeight);
            // The indent is a LeadingMarginSpan with width for the first line and 0 for the rest.
            // It covers only the first character, or nothing when the text is empty, because
            // Math.min(1, length) gives 0.
            if (p.setProps.contains(314)) {
                int width = (int) p.textIndent;
                LeadingMarginSpan.Standard sp = new LeadingMarginSpan.Standard(width, 0);
                spannableText.setSpan(sp, 0, Math.min(1, spannableText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ((TextWrapperView) mView).setText(spannableText);
        } else {
            if (p.setProps.contains(314)) {
                if (spannableText == null) {
                    spannableText = new LineLimitedText();
                }
                // With null text the builder keeps its earlier content and only gains the indent
                // span.
                if (text != null) {
                    spannableText.setPlainText(text);
                }
                int width = (int) p.textIndent;
                LeadingMarginSpan.Standard sp = new LeadingMarginSpan.Standard(width, 0);
                spannableText.setSpan(sp, 0, Math.min(1, spannableText.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextWrapperView) mView).setText(spannableText);
            } else {
                ((TextWrapperView) mView).setText(text);
            }
        }
    }

    /**
     * Calls the script node with deltaX and deltaY as its two arguments and reads the result as a
     * boolean. Any exception is printed, reported with code 1002 and answered with false, so the
     * view treats the text as not scrollable.
     */
    private boolean canScroll(Parser.Node node, int deltaX, int deltaY) {
        try {
            Parser.Node result = this.legoContext.getScriptEngine().evaluateNodeWithList(
                    node, Arrays.asList(new Parser.Node(deltaX), new Parser.Node(deltaY)));
            return result.toBool();
        } catch (Exception e) {
            e.printStackTrace();
            legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002,
                    "TextWraperComponent CanScrollDelegate callback exception: " + NullSafeOps.safeExceptionMessage(e));
            return false;
        }
    }

    /**
     * Each changed prop id is handled once in the switch. Grouped ids share a flag so their shared
     * apply method runs once even when several ids changed. The flags are local, so every call
     * starts fresh.
     */
    @Override
    public void applyAttribute(StyleState t, IntSet changed) {
        super.applyAttribute(t, changed);
        if (t == null) {
            return;
        }
        // Per-call flags, one per group of ids that share a single apply method.
        boolean text = false;
        boolean font = false;
        boolean letterSpacing = false;
        boolean paddingApplied = false;
        boolean lineSpacingApplied = false;
        for (int key : changed.toArray()) {
            switch (key) {
                case 38: // CompStyle.PROP_TEXT
                case 87: // CompStyle.PROP_LINE_HEIGHT
                case 102: // CompStyle.PROP_USE_HTML
                    if (!text) {
                        text = true;
                        applyText(t);
                    }
                    break;
                // This setting is only provisional, because needsMaxLines includes 204 and
                // applyMaxLines runs after the loop and sets the final value.
                case 204:// CompStyle.PROP_LINE_LIMIT_MODE
                    ((TextWrapperView) mView).setMaxLines(
                            t.lineLimitMode == 1 ? 1 : Integer.MAX_VALUE);
                    break;
                case 40: // CompStyle.PROP_COLOR
                    ((TextWrapperView) mView).setTextColor(t.textColor);
                    break;

                case 41: // CompStyle.PROP_FONT_WEIGHT
                case 49: // CompStyle.PROP_FONT_STYLE
                case 196: // CompStyle.PROP_FONT_MODEL
                    if (!font) {
                        font = true;
                        applyFontStyle(t);
                    }
                    break;

                case 52: // CompStyle.PROP_ELLIPSIZE
                    ((TextWrapperView) mView).setEllipsize(t.ellipsize);
                    break;
                case 205: // CompStyle.PROP_ELLIPSIZE_MODE
                    ((TextWrapperView) mView).setEllipsize(t.ellipsizeMode == 1 ? TextUtils.TruncateAt.END : null);
                    break;
                case 53: // CompStyle.PROP_LINES
                    ((TextWrapperView) mView).setLines(t.lines);
                    break;
                // Also provisional: applyMaxLines after the loop sets the final value.
                case 54: // CompStyle.PROP_MAX_LINES
                    ((TextWrapperView) mView).setMaxLines(t.maxLines);
                    break;
                case 86: // CompStyle.PROP_OFFSET
                case 101: // CompStyle.PROP_SCALE
                    if (!letterSpacing) {
                        letterSpacing = true;
                        // Offset and scale default to 0 and 1 when their props are absent, the
                        // neutral values for setLineSpacing.
                        float offset = t.setProps.contains(86) ? t.lineSpacingExtra : 0;
                        float scale = t.setProps.contains(101) ? t.lineSpacingMultiplier : 1;
                        ((TextWrapperView) mView).setLineSpacing(offset, scale);
                    }
                    break;

                case 90: // CompStyle.PROP_GRAVITY
                    ((TextWrapperView) mView).setGravity(t.gravity);
                    break;

                // Reset first so that decoration flags from the previous value do not stay on.
                case 88: // CompStyle.PROP_TEXT_DECORATION
                    resetDecoration();
                    applyDecoration(t.textDecoration);
                    break;

                case 89: // CompStyle.PROP_WORD_BREAK
                    applyBreakStrategy(t.wordBreak);
                    break;

                case 232: // CompStyle.PROP_LINE_SPACING_ADD
                case 39: // CompStyle.PROP_LINE_SPACING_MULT
                    if (!lineSpacingApplied) {
                        lineSpacingApplied = true;
                        applyLineSpacing(t);
                    }
                    break;
                case 250: // CompStyle.PROP_PADDING_LEFT
                case 251: // CompStyle.PROP_PADDING_TOP
                case 252: // CompStyle.PROP_PADDING_RIGHT
                case 253: // CompStyle.PROP_PADDING_BOTTOM
                    if (!paddingApplied) {
                        paddingApplied = true;
                        applyPadding(t);
                    }
                    break;


                case 333: // CompStyle.PROP_CAN_SCROLL
                    ((TextWrapperView) mView).setCanScroll(createCanScrollDelegate(t.canScrollCallback));
                default:
                    break;
            }
        }

        // Runs after the switch so the final max lines reflects all props changed in this pass and
        // overrides the per-case values set above.
        if (needsMaxLines(changed)) {
            applyMaxLines(t);
        }
        // Only a YogaLayoutV8 parent is marked dirty; text and style changes can alter the
        // measured size, so the node is re-measured and the text laid out again.
        if (((TextWrapperView) mView).getParent() instanceof YogaLayoutV8) {
            ((YogaLayoutV8) ((TextWrapperView) mView).getParent()).markChildDirty(mView);
            ((TextWrapperView) mView).requestTextLayout();
        }
    }

    /**
     * Takes a pooled view when the component view pool is enabled, and otherwise builds a fresh
     * TextWrapperView from the context.
     */
    protected TextWrapperView obtainTextWrapper(LegoContext context, com.valdanor.pinduoduo.lego.v8.node.Node node) {
        if (isEnableUseComponentViewPool()) {
            return ViewPool.getInstance().obtainTextWrapperView(context);
        }
        return new TextWrapperView(context.getContext());
    }

    /**
     * Undoes props that have been removed, restoring view defaults. For a group, the reset runs
     * only when none of the group's other ids are in oldValue. Otherwise the flag is set without
     * touching the view, and the rest of the group is left as it is.
     */
    @Override
    public void clearAttribute(IntSet changed, IntSet oldValue) {
        super.clearAttribute(changed, oldValue);
        boolean text = false;
        boolean font = false;
        boolean letterSpacing = false;
        boolean paddingApplied = false;
        boolean lineSpacingApplied = false;

        for (int key : changed.toArray()) {
            switch (key) {
                // The text, line-height and HTML cases share the text flag. The first one reached
                // either clears the text or marks the group handled, so later text ids in the same
                // pass do nothing.
                case 87: // CompStyle.PROP_LINE_HEIGHT
                    if (!text) {
                        if (!oldValue.contains(38) && !oldValue.contains(102)) {
                            text = clearText();
                        } else {
                            text = true;
                        }
                    }
                    break;
                case 38: // CompStyle.PROP_TEXT
                    if (!text) {
                        if (!oldValue.contains(87) && !oldValue.contains(102)) {
                            text = clearText();
                        } else {
                            text = true;
                        }
                    }
                    break;
                case 102: // CompStyle.PROP_USE_HTML
                    if (!text) {
                        if (!oldValue.contains(87) && !oldValue.contains(38)) {
                            text = clearText();
                        } else {
                            text = true;
                        }
                    }
                    break;
                case 204:// CompStyle.PROP_LINE_LIMIT_MODE
                    ((TextWrapperView) mView).setMaxLines(Integer.MAX_VALUE);
                    break;
                case 40: // CompStyle.PROP_COLOR
                    ((TextWrapperView) mView).setTextColor(textColor);
                    break;
                case 196:// CompStyle.PROP_FONT_MODEL
                    if (!font) {
                        if (oldValue.contains(49) || oldValue.contains(41)) {
                            font = true;
                        } else {
                            font = resetFont();
                        }
                    }
                    break;
                case 41: // CompStyle.PROP_FONT_WEIGHT
                    if (!font) {
                        if (oldValue.contains(49) || oldValue.contains(196)) {
                            font = true;
                        } else {
                            font = resetFont();
                        }
                    }
                    break;
                case 49: // CompStyle.PROP_FONT_STYLE
                    if (!font) {
                        if (oldValue.contains(41) || oldValue.contains(196)) {
                            font = true;
                        } else {
                            font = resetFont();
                        }
                    }
                    break;
                case 52: // CompStyle.PROP_ELLIPSIZE
                    ((TextWrapperView) mView).setEllipsize(null);
                    break;
                case 205: // CompStyle.PROP_ELLIPSIZE_MODE
                    ((TextWrapperView) mView).setEllipsize(null);
                    break;
                // setLines fixes both minimum and maximum, so both are restored: minimum 0 and
                // unlimited maximum.
                case 53: // CompStyle.PROP_LINES
                    ((TextWrapperView) mView).setMinLines(0);
                    ((TextWrapperView) mView).setMaxLines(Integer.MAX_VALUE);
                    break;
                case 54: // CompStyle.PROP_MAX_LINES
                    ((TextWrapperView) mView).setMaxLines(Integer.MAX_VALUE);
                    break;
                case 86: // CompStyle.PROP_OFFSET
                case 101: // CompStyle.PROP_SCALE
                    if (!letterSpacing) {
                        letterSpacing = true;
                        ((TextWrapperView) mView).setLineSpacing(0, 1);
                    }
                    break;
                // Restores left-top alignment as the gravity when no gravity prop remains.
                case 90: // CompStyle.PROP_GRAVITY
                    ((TextWrapperView) mView).setGravity(Gravity.LEFT | Gravity.TOP);
                    break;
                case 88: // CompStyle.PROP_TEXT_DECORATION
                    resetDecoration();
                    break;
                case 89: // CompStyle.PROP_WORD_BREAK
                    resetBreakStrategy();
                    break;
                // Line-spacing reset is skipped while the multiplier prop (39) is still in
                // oldValue, and case 39 mirrors this for 232.
                case 232: // CompStyle.PROP_LINE_SPACING_ADD
                    if (!lineSpacingApplied) {
                        if (oldValue.contains(39)) {
                            lineSpacingApplied = true;
                        } else {
                            lineSpacingApplied = resetLineSpacing();
                        }
                    }
                    break;
                case 39: // CompStyle.PROP_LINE_SPACING_MULT
                    if (!lineSpacingApplied) {
                        if (oldValue.contains(232)) {
                            lineSpacingApplied = true;
                        } else {
                            lineSpacingApplied = resetLineSpacing();
                        }
                    }
                    break;
                case 250: // CompStyle.PROP_PADDING_LEFT
                case 251: // CompStyle.PROP_PADDING_TOP
                case 252: // CompStyle.PROP_PADDING_RIGHT
                case 253: // CompStyle.PROP_PADDING_BOTTOM
                    if (!paddingApplied) {
                        paddingApplied = true;
                        ((TextWrapperView) mView).resetTextPadding();
                    }
                    break;
                case 333:  // CompStyle.PROP_CAN_SCROLL
                    ((TextWrapperView) mView).setCanScroll(null);
                default:
                    break;
            }
        }

        // When any line-limiting prop was removed, lines become unlimited outright rather than
        // being recomputed from the remaining props.
        if (needsMaxLines(changed)) {
            ((TextWrapperView) mView).setMaxLines(Integer.MAX_VALUE);
        }

        if (((TextWrapperView) mView).getParent() instanceof YogaLayoutV8) {
            ((YogaLayoutV8) ((TextWrapperView) mView).getParent()).markChildDirty(mView);
            ((TextWrapperView) mView).requestTextLayout();
        }
    }

    @Override
    protected View createView(LegoContext context, Node node) {
        return obtainTextWrapper(context, node);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    /**
     * Builder reused for span-based text. Each setter clears content and spans before appending,
     * so no spans from an earlier call remain.
     */
    static class LineLimitedText extends SpannableStringBuilder {

        /**
         * A single span instance kept across calls, whose height is updated in place.
         */
        private FixedLineHeightSpan lineHeightSpan;

        /**
         * Replaces the content and covers the whole text with the fixed line-height span. Clearing
         * spans first also removes any indent span added by applyText.
         */
        void setTextWithLineLimit(CharSequence text, float lineHeight) {
            clear();
            clearSpans();

            if (lineHeightSpan == null) {
                lineHeightSpan = new FixedLineHeightSpan(lineHeight);
            } else {
                lineHeightSpan.setLineHeight(lineHeight);
            }

            append(text);
            setSpan(lineHeightSpan, 0, NullSafeOps.safeCharSequenceLength(text), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the content with no line-height span, for the indent-only path.
         */
        void setPlainText(CharSequence text) {
            clear();
            clearSpans();
            append(text);
        }

    }

    /**
     * Forces every line the span covers to a fixed pixel height, rounded up from the float. For
     * example, 20.3 becomes 21.
     */
    public static class FixedLineHeightSpan implements LineHeightSpan {
        private int lineHeight;

        public FixedLineHeightSpan(float lineHeight) {
            this.lineHeight = (int) Math.ceil(lineHeight);
        }

        public void setLineHeight(float lineHeight) {
            this.lineHeight = (int) Math.ceil(lineHeight);
        }

        /**
         * Keeps the glyph box centered by splitting the extra height evenly between top and
         * bottom. With ascent -24, descent 6 and height 40, descent becomes round(6 + 10/2) = 11
         * and ascent becomes 11 - 40 = -29, giving 40 in total.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                                 int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
            int textLineHeight = fm.descent - fm.ascent;
            // Metrics with no positive height are left unchanged instead of being resized around
            // an empty line.
            if (textLineHeight <= 0) {
                return;
            }

            fm.descent = Math.round(fm.descent + (float) (this.lineHeight - textLineHeight) / 2);
            fm.ascent = fm.descent - this.lineHeight;
        }
    }

}
