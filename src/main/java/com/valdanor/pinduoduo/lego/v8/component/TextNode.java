/*
 * Base for TextView-backed nodes: applies and clears text styling such as color, size, font, line
 * spacing, line counts, shadow, decoration, word breaking and gravity, keyed by numeric property
 * ids. Subclasses such as EditTextNode call these methods first and then handle their own ids.
 * Properties that feed one combined view call, like font style with weight or the shadow parts,
 * are handled once per pass behind a local flag, reading every part from the style's setProps.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.WordBreak;
import com.valdanor.pinduoduo.lego.v8.view.TextWrapperView;

public abstract class TextNode<T extends TextView> extends BaseComponent<T> {

    /**
     * Shared default for all instances; the constructor applies it and clearing property 40
     * returns to it.
     */
    private static int defaultTextColor = SafeCalls.parseColor("#151516");

    public TextNode(LegoContext legoContext, Node node) {
        super(legoContext, node);
        mView.setTextColor(defaultTextColor); // default text color
    }


    /**
     * Sets the text shadow from radius, offsets and color in one call, so any of the four shadow
     * ids triggers the same update.
     */
    private void handleLinearGradient(StyleState attribute) {
        mView.setShadowLayer(attribute.shadowRadius, attribute.shadowDx, attribute.shadowDy, attribute.shadowColor);
    }

    /**
     * Bit 1 turns on underline and bit 2 turns on strike-through; a decoration whose bit is
     * unset is switched off.
     */
    private void addPivotListeners(int flags) {
        TextPaint textPaint = mView.getPaint();
        // Example: flags 3 turns both decorations on, and flags 2 turns on only strike-through.
        textPaint.setUnderlineText((flags & 1) != 0);
        textPaint.setStrikeThruText((flags & 2) != 0);
    }

    /**
     * Turns both decorations off; used when property 88 is cleared.
     */
    private void warnAnimationUnsupported() {
        TextPaint textPaint = mView.getPaint();
        textPaint.setUnderlineText(false);
        textPaint.setStrikeThruText(false);
    }

    /**
     * BREAK_ALL uses the high-quality strategy with full hyphenation; BREAK_WORD and every other
     * value use the simple strategy. Below API 23 nothing is changed.
     */
    private void applyWordBreak(WordBreak wordBreak) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (wordBreak == WordBreak.BREAK_WORD) {
                mView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            } else if (wordBreak == WordBreak.BREAK_ALL) {
                mView.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
                mView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
            } else {
                mView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            }
        }
    }

    /**
     * Returns to the simple strategy with hyphenation off.
     */
    private void clearWordBreak() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            mView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        }
    }


    /**
     * Builds a typeface from the default family: italic when fontStyle is ITALIC, plus bold when
     * BoolParser.toBool2 accepts fontWeight. Example: ITALIC (2) with bold (1) gives 3, which is
     * BOLD_ITALIC.
     */
    private void applyFont(FontStyle fontStyle, int fontWeight) {
        TextPaint textPaint = mView.getPaint();
        int style = fontStyle == FontStyle.ITALIC ? Typeface.ITALIC : Typeface.NORMAL;
        if (BoolParser.toBool2(fontWeight)) {
            style = style | Typeface.BOLD;
        }
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
    }

    /**
     * Restores the plain default typeface.
     */
    private boolean resetTypeface() {
        TextPaint textPaint = mView.getPaint();
        textPaint.setTypeface(Typeface.DEFAULT);
        return true;
    }

    /**
     * Runs the parent first, then handles each changed id in props; ids not listed here are left
     * to the parent or a subclass.
     */
    @Override
    public void applyAttribute(StyleState attribute, IntSet props) {
        super.applyAttribute(attribute, props);

        boolean hasLineSpacing = false, hasFont = false;
        boolean hasShadow = false;
        for (int i : props.toArray()) {
            switch (i) {
                case 49: // font style
                case 41: // font weight
                    if (!hasFont) {
                        // Whichever of 49 and 41 comes first applies both, using NORMAL or weight
                        // 0 for the one that is not set.
                        applyFont(attribute.setProps.contains(49)
                                ? attribute.fontStyle
                                : FontStyle.NORMAL,
                                attribute.setProps.contains(41)
                                        ? attribute.fontWeight : 0);
                        hasFont = true;
                    }
                    break;
                case 101: // line spacing multiplier
                case 86: // line spacing extra
                    if (!hasLineSpacing) {
                        // Missing halves default to 0 extra and a 1x multiplier; for example, only
                        // 86 set to 4 gives setLineSpacing(4, 1).
                        float extra = attribute.setProps.contains(86)
                                ? attribute.lineSpacingExtra : 0;
                        float multi = attribute.setProps.contains(101)
                                ? attribute.lineSpacingMultiplier : 1;
                        mView.setLineSpacing(extra, multi);
                        hasLineSpacing = true;
                    }
                    break;
                case 40:
                    mView.setTextColor(attribute.textColor);
                    break;
                case 53:
                    mView.setLines(attribute.lines);
                    break;
                case 54:
                    mView.setMaxLines(attribute.maxLines);
                    break;
                case 39:
                    // textSize is already in pixels.
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attribute.textSize);
                    break;
                case 250: // text shadow
                case 251:
                case 252:
                case 253:
                    if (!hasShadow) {
                        handleLinearGradient(attribute);
                        hasShadow = true;
                    }
                    break;
                case 89:
                    applyWordBreak(attribute.wordBreak);
                    break;
                case 88:
                    addPivotListeners(attribute.textDecoration);
                    break;
                case 90:
                    // Vertical centering is always OR'd into the style's gravity.
                    mView.setGravity(attribute.gravity | Gravity.CENTER_VERTICAL);
                    break;
            }
        }
    }

    /**
     * Restores each cleared id to its default; styles holds the ids still set, which decides
     * whether the typeface is reset.
     */
    @Override
    protected void clearAttribute(IntSet cleared, IntSet styles) {
        super.clearAttribute(cleared, styles);

        boolean hasLineSpacing = false, hasFont = false;
        boolean hasShadow = false;

        for (int i : cleared.toArray()) {
            switch (i) {
                case 101:
                case 86:
                    if (!hasLineSpacing) {
                        // 0 extra and a 1x multiplier mean no added line spacing.
                        mView.setLineSpacing(0, 1);
                        hasLineSpacing = true;
                    }
                    break;
                case 49:
                    if (!hasFont) {
                        // keep the typeface while font weight is still set
                        if (!styles.contains(41)) {
                            resetTypeface();
                        }
                        hasFont = true;
                    }
                    break;
                case 41:
                    if (!hasFont) {
                        // keep the typeface while font style is still set
                        if (!styles.contains(49)) {
                            resetTypeface();
                        }
                        hasFont = true;
                    }
                    break;
                case 89:
                    clearWordBreak();
                    break;
                case 88:
                    warnAnimationUnsupported();
                    break;
                case 40:
                    // Resets to the default color set in the constructor, matching a never-set one.
                    mView.setTextColor(defaultTextColor); // default color
                    break;
                case 90:
                    mView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    break;
                case 39:
                    // Uses TextWrapperView's default size, in pixels as in applyAttribute.
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextWrapperView.defaultTextSize);
                    break;
                case 54:
                    // Integer.MAX_VALUE removes the line cap.
                    mView.setMaxLines(Integer.MAX_VALUE);
                    break;
                case 53:
                    // Clearing a fixed line count lifts both the max and the min line count from
                    // setLines.
                    mView.setMinLines(0);
                    mView.setMaxLines(Integer.MAX_VALUE);
                    break;
                case 253:
                case 251:
                case 252:
                case 250:
                    if (!hasShadow) {
                        // Clears both the view's shadow and the paint's shadow layer, once for all
                        // four shadow ids.
                        mView.setShadowLayer(0, 0, 0, 0);
                        mView.getPaint().clearShadowLayer();
                        hasShadow = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
