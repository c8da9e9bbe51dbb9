/*
 * Binds style properties to a LegoTextView2. applyAttribute walks the changed property ids and
 * applies each one. Grouped properties (text, size, typeface, line spacing and shadow) are applied
 * as a whole group, once, from the StyleState. clearAttribute walks the removed ids and restores
 * view defaults. After either pass, max lines are recomputed or lifted if any line-limit id was
 * involved, and a Yoga parent is marked dirty so the text is measured again. The state carried
 * between calls is a reused line-limited spannable and an icon typeface cached for the whole
 * process.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.pool.ViewPool;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.WordBreak;
import com.valdanor.pinduoduo.lego.v8.view.CanScrollDelegate;
import com.valdanor.pinduoduo.lego.v8.view.LegoTextView2;
import com.valdanor.pinduoduo.lego.v8.view.TextWrapperView;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

import java.util.Arrays;

public class LegoTextComponent extends BaseComponent<LegoTextView2> {

  /**
   * Parsed once per process and used both by the constructor and when the color property is
   * cleared.
   */
  private static int defaultColor = SafeCalls.parseColorSafely("#151516");

  /**
   * Shared by all instances and stays null until the host returns an icon typeface, so a failed
   * load is tried again on the next request.
   */
  private static Typeface iconTypeface = null;

  /**
   * Created lazily by applyText and reused across calls to hold line-limited or indented text.
   */
  private TextComponent.LineLimitedText spannable;

  public LegoTextComponent(LegoContext legoContext, Node node) {
    super(legoContext, node);
    // Every new instance starts with the shared default color; clearing the color property later
    // restores it.
    mView.setTextColor(defaultColor);
  }

  /**
   * Wraps the script listener so the view can query it with a width and height; canScroll produces
   * the answer.
   */
  private CanScrollDelegate createCanScrollDelegate(final Parser.Node listener) {
    return (int w, int h) -> canScroll(listener, w, h);
  }

    private void applyShadow(StyleState styleState) {
        mView.setShadowLayer(styleState.shadowRadius, styleState.shadowDx, styleState.shadowDy, styleState.shadowColor);
    }

    /**
     * Always returns true so clearAttribute can run it inside its && conditions. Restores the
     * default size in pixels (unit 0) and turns auto-sizing off.
     */
    private boolean resetTextSize() {
        mView.setTextSize(0, TextWrapperView.defaultTextSize);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(mView, 0);
    return true;
  }

  /**
   * The pixel size is set first so that the view's current size becomes the auto-size ceiling.
   * Example: a min size of 10 with a text size of 30 gives uniform auto-size from 10 to 30 px in 1
   * px steps. A min of 0, or a min of 30 or more against 30, turns auto-size off. Without the
   * min-size property only the fixed size is applied and auto-size is left as it was.
   */
  private void applyTextSize(StyleState styleState) {
    int minSize = styleState.hasProp(232) ? styleState.minTextSize : Integer.MIN_VALUE;
    float size = styleState.hasProp(39) ? styleState.textSize : Float.MIN_VALUE;
    if (size != Float.MIN_VALUE) {
      mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    if (minSize == Integer.MIN_VALUE) {
      return;
    }

    int maxSize = (int) mView.getTextSize();
    if (minSize > 0 && minSize < maxSize) {
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mView, minSize, maxSize, 1, 0);
    } else {
      TextViewCompat.setAutoSizeTextTypeWithDefaults(mView, 0);
    }
  }

  /**
   * True when any property that affects the line limit is among the ids: line height, height, max
   * height, line-limit mode or max lines.
   */
  private boolean needsMaxLines(IntSet keySet) {
      return keySet.contains(87) || keySet.contains(8) || keySet.contains(10) || keySet.contains(204) || keySet.contains(54);
  }
  /**
   * Precedence runs as follows. Single-line mode comes first, then explicit max lines, then height
   * or max height divided by line height, truncated and never below 1, and otherwise no limit.
   * Example: a height of 100 with a line height of 24 gives 4 lines. A line-limit mode other than
   * 1 falls through to the later rules.
   */
  private void applyMaxLines(StyleState styleState) {
    if (styleState.hasProp(204) && styleState.lineLimitMode == 1) {
      mView.setMaxLines(1);
    } else if (styleState.hasProp(54)) {
      mView.setMaxLines(styleState.maxLines);
    } else if ((styleState.hasProp(87) && styleState.hasProp(8))) {
      mView.setMaxLines(Math.max(1, (int) (styleState.height / styleState.lineHeight)));
    } else if ((styleState.hasProp(87) && styleState.hasProp(10))) {
      mView.setMaxLines(Math.max(1, (int) (styleState.maxHeight / styleState.lineHeight)));
    } else {
      mView.setMaxLines(Integer.MAX_VALUE);
    }
  }

  private void clearTextDecoration() {
    TextPaint paint = mView.getPaint();
    paint.setUnderlineText(false);
    paint.setStrikeThruText(false);
  }

  /**
   * Both flags are cleared first, so a flag of 0 removes any decoration.
   */
  private void applyTextDecoration(int flag) {
    clearTextDecoration();
    TextPaint paint = mView.getPaint();
    // bit 1: underline, bit 2: strike-through
    if ((flag & 1) != 0) {
      paint.setUnderlineText(true);
    }
    if ((flag & 2) != 0) {
      paint.setStrikeThruText(true);
    }
  }

  /**
   * Break strategy and hyphenation exist only from API 23 (M); on older versions nothing changes.
   */
  private void resetBreakStrategy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      mView.setBreakStrategy(0);
      mView.setHyphenationFrequency(0);
    }
  }

  /**
   * Break-all uses break strategy 1 with hyphenation frequency 2. Break-word and any other value
   * use strategy 0 and keep the current hyphenation setting.
   */
  private void applyBreakStrategy(WordBreak breakStrategy) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (breakStrategy == WordBreak.BREAK_WORD) {
        mView.setBreakStrategy(0);
      } else if (breakStrategy == WordBreak.BREAK_ALL) {
        mView.setBreakStrategy(1);
        mView.setHyphenationFrequency(2);
      } else {
        mView.setBreakStrategy(0);
      }
    }
  }

  /**
   * Unset members fall back to normal style, weight 0 and font mode 0, so clearing one member of
   * the group restores its default.
   */
  private void applyFontStyle(StyleState styleState) {
    applyTypeface(
        styleState.setProps.contains(49)
            ? styleState.fontStyle
            : FontStyle.NORMAL,
        styleState.setProps.contains(41) ? styleState.fontWeight : 0,
        styleState.setProps.contains(196) ? styleState.fontModeValue : 0);
  }

  private boolean resetTypeface() {
    mView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    return true;
  }

  /**
   * Failures are printed and reported through the error handler instead of thrown. If no typeface
   * is available, the paint keeps its current one.
   */
  private void loadIconTypeface() {
    if (iconTypeface == null) {
      try {
        iconTypeface = LegoDependency.getHost().getIconTypeface(legoContext.getContext());
      } catch (Exception e) {
        e.printStackTrace();
        legoContext.getErrorHandler()
            .reportError(legoContext, legoContext.getContext(), 1002,
                "Text component, load iconfontTf failed: " + NullSafeOps.safeExceptionMessage(e));
      }
    }
    if (iconTypeface != null) {
      mView.getPaint().setTypeface(iconTypeface);
    }
  }

  private void applyIconTypeface() {
    LegoDependency.getHost().applySafetyFont(mView);
  }

  /**
   * Fake bold is reset first because weight 500 is drawn as fake bold and must not carry over to a
   * later weight. Icon font modes return before style or weight is applied.
   */
  private void applyTypeface(FontStyle fontStyle, int fontWeight, Object fontFamily) {
    TextPaint textPaint = mView.getPaint();
    textPaint.setFakeBoldText(false);

    // font family 1 selects the icon font, 2 the font applied by the host
    if (fontFamily instanceof Integer && UnboxGuard.unboxInteger((Integer) fontFamily) == 1) {
      loadIconTypeface();
      return;
    }
    if (fontFamily instanceof Integer && UnboxGuard.unboxInteger((Integer) fontFamily) == 2) {
      applyIconTypeface();
      return;
    }

    int style = Typeface.NORMAL;
    if (fontStyle == FontStyle.ITALIC) {
      style |= Typeface.ITALIC;
    }
    // When BoolParser.toBool2 accepts the weight, a real bold style is used; otherwise weight 500
    // alone gets fake bold.
    if (BoolParser.toBool2(fontWeight)) {
      style |= Typeface.BOLD;
    } else if (fontWeight == 500) {
      mView.getPaint().setFakeBoldText(true);
    }

    // Names are tried in order. A host-provided custom typeface wins at once. Otherwise a system
    // family is created and kept if it differs from the plain default, which marks the family as
    // found. If none match, the last created typeface stays on the paint; an empty array changes
    // nothing.
    if (fontFamily instanceof String[]) {
      Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, style);
      String[] fontArr = (String[]) fontFamily;
      for (int i = 0; i < fontArr.length; i++) {
        Typeface typeface = LegoDependency.getHost().getCustomTypeface(legoContext, fontArr[i]);
        if (typeface != null) {
          mView.getPaint().setTypeface(typeface);
          return;
        }
        typeface = Typeface.create(fontArr[i], style);
        mView.getPaint().setTypeface(typeface);
        if (typeface != defaultTypeface) {
          return;
        }
      }
      return;
    }

    // setTypeface with a style recomputes the paint's fake-bold flag, so weight 500 has to set it
    // again afterwards.
    mView.setTypeface(Typeface.DEFAULT, style);
    if (fontWeight == 500) {
      mView.getPaint().setFakeBoldText(true);
    }
  }

  /**
   * Returns true so it can be called inside clearAttribute's && conditions.
   */
  private boolean clearText() {
    mView.setText(null);
    return true;
  }

  /**
   * Builds the text from the text property, parsed as HTML when the rich-text flag is set and
   * true.
   */
  private void applyText(StyleState styleState) {

    String text = null;
    CharSequence charSequence = null;
    if (styleState.setProps.contains(38)) {
      text = styleState.text;
      charSequence = text;
    }
    boolean richText = styleState.setProps.contains(102) && styleState.isHtml;
    if (richText && text != null) {
      // Rich text parses the raw string only when a text property is set.
      charSequence = Html.fromHtml(text);
    }

    // The line-height limit applies only when line height is set and minimum text size is not; -1
    // disables it.
    float lineLimit = !styleState.hasProp(232) && styleState.setProps.contains(87) ? styleState.lineHeight : -1;
    if (lineLimit > 0) {
      if (spannable == null) {
        spannable = new TextComponent.LineLimitedText();
      }

      // Null text becomes an empty string so the limit is still installed.
      spannable.setTextWithLineLimit(charSequence != null ? charSequence : "", lineLimit);

      if (styleState.setProps.contains(314)) {
        int indent = (int) styleState.textIndent;
        LeadingMarginSpan.Standard leadingSpan = new LeadingMarginSpan.Standard(indent, 0);
        // The indent is a first-line leading margin attached to the first character; on empty text
        // the span has length 0.
        spannable.setSpan(
            leadingSpan,
            0,
            Math.min(1, spannable.length()),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }

      mView.setText(spannable);
    } else {

      if (styleState.setProps.contains(314)) {
        if (spannable == null) {
          spannable = new TextComponent.LineLimitedText();
        }

        if (charSequence != null) {
          spannable.setPlainText(charSequence);
        }

        int indent = (int) styleState.textIndent;
        LeadingMarginSpan.Standard leadingSpan = new LeadingMarginSpan.Standard(indent, 0);
        spannable.setSpan(
            leadingSpan,
            0,
            Math.min(1, spannable.length()),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        mView.setText(spannable);
      } else {
        // With no line limit and no indent, the view gets the sequence as it is, and null clears
        // it.
        mView.setText(charSequence);
      }
    }
  }

  /**
   * Evaluates the script listener with the width and height as two nodes and reads its result as a
   * boolean. Any exception, including a missing result, is reported and answered with false.
   */
  private boolean canScroll(Parser.Node listener,int w, int h) {
    try {
      Parser.Node ret = legoContext.getScriptEngine().evaluateNodeWithList(listener,
          Arrays.asList(new Parser.Node(w), new Parser.Node(h)));
      return ret.toBool();
    } catch (Exception e){
      e.printStackTrace();
      legoContext.getErrorHandler().reportError(legoContext, legoContext.getContext(), 1002,
          "TextWraperComponent2 CanScrollDelegate callback exception: " + NullSafeOps.safeExceptionMessage(e));
      return false;
    }
  }

  @Override
  public void applyAttribute(StyleState styleState, IntSet keySet) {
    super.applyAttribute(styleState, keySet);
    if (styleState == null) {
      return;
    }

    boolean textApplied = false;
    boolean textSizeApplied = false;
    boolean typefaceApplied = false;
    boolean lineHeightApplied = false;
    boolean shadowApplied = false;
    for (int id : keySet.toArray()) {
      switch (id) {
        case 38:
        case 87:
        case 102:
          if (!textApplied) {
            applyText(styleState);
            textApplied = true;
          }
          break;

        case 40:
          mView.setTextColor(styleState.textColor);
          break;

        case 39:
        case 232:
          if (!textSizeApplied) {
            applyTextSize(styleState);
            textSizeApplied = true;
          }
          break;

        case 41:
        case 49:
        case 196:
          if (!typefaceApplied) {
            applyFontStyle(styleState);
            typefaceApplied = true;
          }
          break;

        case 86:
        case 101:
          if (!lineHeightApplied) {
            // Defaults of 0 extra spacing and multiplier 1 stay in place for whichever spacing
            // property is unset.
            float add = 0;
            float multiple = 1;
            if (styleState.setProps.contains(86)) {
              add = styleState.lineSpacingExtra;
            }
            if (styleState.setProps.contains(101)) {
              multiple = styleState.lineSpacingMultiplier;
            }
            mView.setLineSpacing(add, multiple);
            lineHeightApplied = true;
          }
          break;

        case 90:
          mView.setGravity(styleState.gravity);
          break;

        case 88:
          applyTextDecoration(styleState.textDecoration);
          break;

        case 89:
          applyBreakStrategy(styleState.wordBreak);
          break;

        case 205:
          // Ellipsize mode 1 truncates at the end; any other value removes ellipsizing.
          mView.setEllipsize(
              styleState.ellipsizeMode == 1 ? TextUtils.TruncateAt.END : null);
          break;

        case 204:
          mView.setMaxLines(styleState.lineLimitMode == 1 ? 1 : Integer.MAX_VALUE);
          break;

        case 53:
          mView.setLines(styleState.lines);
          break;

        case 52:
          mView.setEllipsize(styleState.ellipsize);
          break;

        case 54:
          mView.setMaxLines(styleState.maxLines);
          break;

        case 250:
        case 251:
        case 252:
        case 253:
          if (!shadowApplied) {
            applyShadow(styleState);
            shadowApplied = true;
          }
          break;

        case 333:
          mView.setCanScrollDelegate(createCanScrollDelegate(styleState.canScrollCallback));
          break;
      }
    }

    // Runs after the loop, so its result overrides the max lines set by the line-limit-mode and
    // max-lines cases.
    if (needsMaxLines(keySet)) {
      applyMaxLines(styleState);
    }

    // Text changes alter the view's intrinsic size, so a Yoga parent must measure this view again.
    if (mView.getParent() instanceof YogaLayoutV8) {
      ((YogaLayoutV8)mView.getParent()).markDirty(mView);
      mView.requestLayout();
    }
  }

  /**
   * isEnableUseComponentViewPool decides between pool reuse and a new view. Both paths get the
   * same baseline: no fallback line spacing from API 28, no font padding, and the default size in
   * pixels.
   */
  protected LegoTextView2 createTextView(LegoContext legoContext, Node node) {
    LegoTextView2 textView2;
    if (isEnableUseComponentViewPool()) {
      textView2 = ViewPool.getInstance().obtainLegoTextView(legoContext);
    } else {
      textView2 = new LegoTextView2(legoContext.getContext());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      textView2.setFallbackLineSpacing(false);
    }
    textView2.setIncludeFontPadding(false);
    textView2.setTextSize(0, TextWrapperView.defaultTextSize);
    return textView2;
  }

  @Override
  public void clearAttribute(IntSet keySet, IntSet nextKeySet) {
    super.clearAttribute(keySet, nextKeySet);
    boolean textCleared = false;
    boolean textSizeCleared = false;
    boolean typefaceCleared = false;
    boolean lineHeightCleared = false;
    boolean shadowCleared = false;
    for (int id : keySet.toArray()) {
      switch (id) {
        // a property of a group is only reset when none of the other properties of that group follows
        case 38:
          // If another text-group id follows, the short-circuit skips clearText; either way the
          // group is marked handled.
          if (!textCleared) {
            if (!nextKeySet.contains(87)
                && !nextKeySet.contains(102)
                && !clearText()) {
              break;
            }
            textCleared = true;
          }
          break;

        case 87:
          if (!textCleared) {
            if (!nextKeySet.contains(38)
                && !nextKeySet.contains(102)
                && !clearText()) {
              break;
            }
            textCleared = true;
          }
          break;

        case 102:
          if (!textCleared) {
            if (!nextKeySet.contains(87)
                && !nextKeySet.contains(38)
                && !clearText()) {
              break;
            }
            textCleared = true;
          }
          break;

        case 40:
          // Restores the same default color the constructor sets.
          mView.setTextColor(defaultColor);
          break;

        case 39:
          if (!textSizeCleared) {
            if (!nextKeySet.contains(232)
                && !resetTextSize()) {
              break;
            }
            textSizeCleared = true;
          }
          break;

        case 232:
          if (!textSizeCleared) {
            if (!nextKeySet.contains(39)
                && !resetTextSize()) {
              break;
            }
            textSizeCleared = true;
          }
          break;

        case 41:
          if (!typefaceCleared) {
            if (!nextKeySet.contains(49)
                && !nextKeySet.contains(196)
                && !resetTypeface()) {
              break;
            }
            typefaceCleared = true;
          }
          break;

        case 49:
          if (!typefaceCleared) {
            if (!nextKeySet.contains(41)
                && !nextKeySet.contains(196)
                && !resetTypeface()) {
              break;
            }
            typefaceCleared = true;
          }
          break;

        case 196:
          if (!typefaceCleared) {
            if (!nextKeySet.contains(49)
                && !nextKeySet.contains(41)
                && !resetTypeface()) {
              break;
            }
            typefaceCleared = true;
          }
          break;

        case 86:
        case 101:
          if (!lineHeightCleared) {
            // Zero extra spacing with multiplier 1 undoes both spacing properties at once.
            mView.setLineSpacing(0, 1);
            lineHeightCleared = true;
          }
          break;

        case 90:
          mView.setGravity(Gravity.LEFT | Gravity.TOP);
          break;

        case 88:
          clearTextDecoration();
          break;

        case 89:
          resetBreakStrategy();
          break;

        case 205:
          mView.setEllipsize(null);
          break;

        case 204:
          mView.setMaxLines(Integer.MAX_VALUE);
          break;

        case 53:
          // setLines fixes both min and max lines, so both are undone here.
          mView.setMinLines(0);
          mView.setMaxLines(Integer.MAX_VALUE);
          break;

        case 52:
          mView.setEllipsize(null);
          break;

        case 54:
          mView.setMaxLines(Integer.MAX_VALUE);
          break;

        case 250:
        case 251:
        case 252:
        case 253:
          if (!shadowCleared) {
            // The shadow is removed on the view and on its paint.
            mView.setShadowLayer(0, 0, 0, 0);
            mView.getPaint().clearShadowLayer();
            shadowCleared = true;
          }
          break;

        case 333:
          mView.setCanScrollDelegate(null);
          break;
      }
    }

    // Unlike applyAttribute, removing any line-limit id lifts the limit instead of recomputing it
    // from the remaining properties.
    if (needsMaxLines(keySet)) {
      mView.setMaxLines(Integer.MAX_VALUE);
    }

    if (mView.getParent() instanceof YogaLayoutV8) {
      ((YogaLayoutV8)mView.getParent()).markDirty(mView);
      mView.requestLayout();
    }
  }

  @Override
  protected LegoTextView2 createView(LegoContext legoContext, Node node) {
    return createTextView(legoContext, node);
  }

  @Override
  protected NodeDescription getNodeDescription() {
    return description;
  }

  /**
   * Shared by all instances and returned by getNodeDescription.
   */
  static NodeDescription description = new NodeDescription("text", 28);

  /**
   * Creates one LegoTextComponent per node; createComponent returns the concrete type for callers
   * that need it.
   */
  public static class Factory implements ComponentFactory {
    @Override
    public BaseComponent create(LegoContext legoContext,
        Node node) {
      return createComponent(legoContext, node);
    }

    public LegoTextComponent createComponent(LegoContext legoContext, Node node) {
      return new LegoTextComponent(legoContext, node);
    }
  }
}
