/*
 * Text measurement and truncation helpers for the script engine. Each public method that takes an
 * ExpressionContext and a LegoContext reads its arguments through OpDispatcher, measures text with
 * Android layouts, and pushes one result back onto the context: a string, a table, an array value
 * or undefined. The text is first wrapped in a SpannableString that carries size and typeface
 * spans, plus optional line-height and indent spans. It is then laid out as a BoringLayout when it
 * is simple and fits the max width, and otherwise as a StaticLayout of bounded width. Script
 * inputs become pixels through toPixelInt, and pixel results go back to script units through
 * toPixels. Style comes either from a StyleState filled from a script value or from a Node's
 * attribute model.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.component.TextComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.FontStyleConverter;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.WordBreak;
import com.valdanor.pinduoduo.lego.v8.style.WordBreakConverter;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.TextWrapperView;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.util.Arrays;
import java.util.HashMap;

public class ViewUtils {

    /**
     * Applies a fixed typeface at draw time and at measure time, so that measured extents match
     * what would be drawn with the same spans.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {

        private final Typeface typeface;

        CustomTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        private static void applyTypeface(TextPaint paint, Typeface typeface) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyTypeface(ds, this.typeface);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            applyTypeface(paint, this.typeface);
        }
    }

    /**
     * Script call (text, fontSize, width). Fewer than 3 arguments pushes undefined. The font size
     * and width are converted to pixels, and the pushed string is the prefix that fits on the
     * first wrapped line, with no ellipsis added.
     */
    public static void truncateText(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        if (OpDispatcher.getArgCount(context) < 3) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        JsValue firstValue = OpDispatcher.getArg(0, context);
        String displayText = firstValue.getStringValue();
        double fontSizeD = OpDispatcher.getArg(1, context).toDouble();
        int textSize = toPixelInt(fontSizeD, context);
        double targetWidthD = OpDispatcher.getArg(2, context).toDouble();
        int targetWidth = toPixelInt(targetWidthD, context);
        int index = getBreakIndex(displayText, textSize, targetWidth, false);
        String result = SafeOperations.safeSubstringRange(displayText, 0, index);
        OpDispatcher.pushString(result, context);
    }

    /**
     * Same as truncateText, with a fourth word-break argument. Fewer than 4 arguments pushes
     * undefined. Only a value that WordBreakConverter maps to BREAK_ALL switches to
     * character-by-character fitting; every other value uses the StaticLayout line break.
     */
    public static void truncateTextBreakAll(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        if (OpDispatcher.getArgCount(context) < 4) {
            OpDispatcher.pushUndefined(context);
            return;
        }
        JsValue firstValue = OpDispatcher.getArg(0, context);
        String displayText = firstValue.getStringValue();
        double fontSizeD = OpDispatcher.getArg(1, context).toDouble();
        int textSize = toPixelInt(fontSizeD, context);
        double targetWidthD = OpDispatcher.getArg(2, context).toDouble();
        int targetWidth = toPixelInt(targetWidthD, context);
        int wordBreak = OpDispatcher.getArg(3, context).toInt();
        // breakAll is true only for BREAK_ALL, which selects the per-character width loop in
        // getBreakIndex instead of StaticLayout's first-line end.
        int index = getBreakIndex(displayText, textSize, targetWidth, WordBreakConverter.toWordBreak(wordBreak) == WordBreak.BREAK_ALL);
        String result = SafeOperations.safeSubstringRange(displayText, 0, index);
        OpDispatcher.pushString(result, context);
    }

    /**
     * Returns how many leading characters of text fit in textWidth pixels at textSize. It uses the
     * plain paint with no typeface or spans, so the result can differ from the span-based layouts
     * below.
     */
    public static int getBreakIndex(String text, int textSize, int textWidth, boolean breakAll) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        if (!breakAll) {
            // Without breakAll, the StaticLayout decides where the first line wraps, and its end
            // offset is the fit length.
            Layout layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            return layout.getLineEnd(0);
        }
        float wordWidth = 0.0F;
        int length = SafeCalls.safeStringLength(text);
        float[] widths = new float[length];
        textPaint.getTextWidths(text, 0, length, widths);
        int i = 0;
        // Adds character widths in order and stops at the first character whose running total is
        // no longer strictly below textWidth. For example, widths 10, 10, 10 with textWidth 25
        // give totals 10, 20, 30, so the result is 2. With textWidth 20 the second total equals
        // the limit, so the result is 1.
        for (; i < length; i++) {
            wordWidth += SafeCalls.safeFloatArrayGet(widths, i);
            if (!(wordWidth < textWidth)) {
                return i;
            }
        }
        // Reached only when the whole string fits, so the result is the full length. An empty
        // string gives 0.
        return i;
    }

    /**
     * Length of the longest prefix of text that fits a box of maxWidth x maxHeight pixels at the
     * default lego text size: whole lines as a StaticLayout wraps them (breakAll off), or lines
     * filled character by character as getBreakIndex does (breakAll on).
     */
    public static int getFitLength(String text, int maxWidth, int maxHeight, boolean breakAll) {
        int length = SafeCalls.safeStringLength(text);
        // Empty text or a non-positive width fits nothing. This also avoids building a layout with
        // no usable width.
        if (length == 0 || maxWidth <= 0) {
            return 0;
        }
        int textSize = TextWrapperView.defaultTextSize;
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        if (!breakAll) {
            Layout layout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            int fit = 0;
            // Keeps whole lines while each line's bottom stays within maxHeight. For example, with
            // bottoms 20, 40, 60 and maxHeight 45, fit becomes the end offset of the second line
            // and the loop stops at the third.
            for (int line = 0; line < layout.getLineCount(); line++) {
                if (layout.getLineBottom(line) > maxHeight) {
                    break;
                }
                fit = layout.getLineEnd(line);
            }
            return fit;
        }
        // getFontMetricsInt returns the recommended line spacing in pixels. It is clamped to at
        // least 1 so the division below cannot be by zero.
        int lineHeight = Math.max(1, textPaint.getFontMetricsInt(null));
        // Integer division counts whole lines only. For example, a maxHeight of 45 with a line
        // height of 20 allows 2 lines.
        int lines = maxHeight / lineHeight;
        int fit = 0;
        for (int line = 0; line < lines && fit < length; line++) {
            // Each pass fits one line from the unconsumed remainder of text, using the same
            // strict-less-than width rule as getBreakIndex.
            int count = getBreakIndex(text.substring(fit), textSize, maxWidth, true);
            // A count of 0 means even the next single character is wider than maxWidth. Stopping
            // here avoids spending the remaining line budget without progress.
            if (count == 0) {
                break;
            }
            fit += count;
        }
        return fit;
    }

    /**
     * Script call (node). It pushes a table with width, height and lineCount for the node's text
     * as measured by getNodeMetrics. A missing argument, or a payload that is not a Node, is
     * logged with code 499 and pushes undefined.
     */
    public static void measureText(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        if (OpDispatcher.getArgCount(context) < 1) {
            context.logNodeError(499, null, new IllegalArgumentException("arrayList.get(0) is not Parser.Node"));
            OpDispatcher.pushUndefined(context);
            return;
        }
        JsValue nodeValue = OpDispatcher.getArg(0, context);
        Object object = nodeValue.payload;
        if (!(object instanceof Node)) {
            context.logNodeError(499, Arrays.asList(new JsValue[]{nodeValue}), new IllegalArgumentException("node.objectValue invalid: " + nodeValue.payload));
            OpDispatcher.pushUndefined(context);
            return;
        }
        Node node = (Node) object;
        Object[] resultArr = getNodeMetrics(node);
        HashMap<Object, JsValue> map = new HashMap<>();
        // Width and height are pixels from the layout and are converted back to script units.
        // lineCount is a plain integer and is left unconverted.
        SafeCalls.safeHashMapPut(map, "width", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[0]).floatValue())));
        SafeCalls.safeHashMapPut(map, "height", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[1]).floatValue())));
        SafeCalls.safeHashMapPut(map, "lineCount", new JsValue(((Number) resultArr[2]).intValue()));
        OpDispatcher.pushTable(map, context);
    }

    /**
     * Args: (valueParams, breakWord) → {width, height, text, lines?}
     */
    public static void measureTextLayout(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        // No argument-count check is made here; the first argument is taken as the style value and
        // applied onto a fresh StyleState.
        JsValue value = OpDispatcher.getArg(0, context);
        StyleState StyleState = new StyleState(legoContext);
        StyleState.applyScriptValue(value, legoContext);

        // breakWord is optional and defaults to false when the second argument is absent.
        boolean breakWord = OpDispatcher.getArgCount(context) > 1 && OpDispatcher.getArg(1, context).toBoolean();
        Object[] resultArr = getLayoutMetrics(StyleState, breakWord, legoContext);
        String originText = StyleState.text;
        HashMap<Object, JsValue> map = new HashMap<>();
        // Index 2 of the metrics is the end offset of the first laid-out line, so "text" holds the
        // first line's text, not the whole string.
        SafeCalls.safeHashMapPut(map, "text", new JsValue(SafeOperations.safeSubstringRange(originText, 0, ((Number) resultArr[2]).intValue())));
        SafeCalls.safeHashMapPut(map, "width", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[0]).floatValue())));
        SafeCalls.safeHashMapPut(map, "height", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[1]).floatValue())));

        // Per-line entries are only present when breakWord was passed to getLayoutMetrics, and the
        // instanceof check guards the cast.
        if (breakWord && resultArr.length > 3 && resultArr[3] instanceof Object[][]) {
            Object[][] models = (Object[][]) resultArr[3];
            JsValue lineArray = JsValue.newPresizedArray(models.length);
            for (int i = 0; i < models.length; i++) {
                JsValue item = JsValue.newTable();
                // A line's text runs from the previous line's end offset to its own end offset;
                // the first line starts at 0.
                item.putSlot("text", new JsValue(SafeOperations.safeSubstringRange(originText, i == 0 ? 0 : ((Number) models[i - 1][2]).intValue(), ((Number) models[i][2]).intValue())));
                item.putSlot("width", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) models[i][0]).floatValue())));
                // Stored values are line bottoms, so each line's height is its bottom minus the
                // previous bottom. For example, bottoms 20 and 42 give heights 20 and 22.
                item.putSlot("height", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) models[i][1]).floatValue() - (i == 0 ? 0 : ((Number) models[i - 1][1]).floatValue()))));
                lineArray.appendFast(item);
            }
            SafeCalls.safeHashMapPut(map, "lines", lineArray);
        }

        OpDispatcher.pushTable(map, context);
    }

    /**
     * Args: (valueParams) → {lineCount, firstLineWidth, height, lastLineWidth, lastLineHeight}
     */
    public static void measureLayoutLines(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        // The style is parsed the same way as in measureTextLayout, but the full span-based layout
        // from buildLayout is inspected here.
        JsValue value = OpDispatcher.getArg(0, context);
        StyleState styleState = new StyleState(legoContext);
        styleState.applyScriptValue(value, legoContext);
        Layout layout = buildLayout(styleState);

        // The result is pushed as a positional five-element array rather than a keyed table. Its
        // order is lineCount, first-line width, total height, last-line width and last-line
        // height.
        JsValue result = new JsValue();
        result.type = 5;
        result.subtype = 21;

        int lineCount = layout.getLineCount();
        JsValue countVal = new JsValue(lineCount);
        JsValue heightVal = new JsValue(toPixels(legoContext, context.isEnabled(), (float) layout.getHeight()));
        JsValue widthVal;
        JsValue lastWidthVal;
        JsValue lastHeightVal;
        if (lineCount > 0) {
            // the first line's width is reported without its indent
            int indent = styleState.hasProp(314) ? (int) styleState.indent : 0;
            widthVal = new JsValue(toPixels(legoContext, context.isEnabled(), layout.getLineMax(0) - indent));
            int lastLine = lineCount - 1;
            lastWidthVal = new JsValue(toPixels(legoContext, context.isEnabled(), layout.getLineMax(lastLine)));
            // The last line's height is measured as the gap between its top and the top of the
            // line after it, which is the layout's bottom edge.
            lastHeightVal = new JsValue(toPixels(legoContext, context.isEnabled(),
                    (float) (layout.getLineTop(lineCount) - layout.getLineTop(lastLine))));
        } else {
            // With no lines, the three line-based values are 0. The height slot still carries
            // layout.getHeight().
            widthVal = new JsValue(0L);
            lastWidthVal = new JsValue(0L);
            lastHeightVal = new JsValue(0L);
        }

        result.arrayPart = new JsValue[]{countVal, widthVal, heightVal, lastWidthVal, lastHeightVal};
        result.arraySize = 5;

        OpDispatcher.pushValue(result, context);
    }

    /**
     * Node-based variant of measureTextLayout. It reads the style from the node's attribute model
     * and logs failures with code 967 instead of 499. An optional second argument enables the
     * per-line "lines" array.
     */
    public static void measureNodeText(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        if (OpDispatcher.getArgCount(context) < 1) {
            context.logNodeError(967, null, new IllegalArgumentException("arrayList.get(0) is not Parser.Node"));
            OpDispatcher.pushUndefined(context);
            return;
        }
        JsValue nodeValue = OpDispatcher.getArg(0, context);
        Object object = nodeValue.payload;
        if (!(object instanceof Node)) {
            context.logNodeError(967, Arrays.asList(new JsValue[]{nodeValue}), new IllegalArgumentException("node.objectValue invalid: " + nodeValue.payload));
            OpDispatcher.pushUndefined(context);
            return;
        }
        Node node = (Node) object;

        boolean breakAll = false;
        if (OpDispatcher.getArgCount(context) > 1) {
            JsValue arg1 = OpDispatcher.getArg(1, context);
            breakAll = arg1.toBoolean();
        }

        StyleState StyleState = node.getAttributeModel();
        Object[] resultArr = getLayoutMetrics(StyleState, breakAll, legoContext);
        String originText = StyleState.text;
        HashMap<Object, JsValue> map = new HashMap<>();
        SafeCalls.safeHashMapPut(map, "text", new JsValue(SafeOperations.safeSubstringRange(originText, 0, ((Number) resultArr[2]).intValue())));
        SafeCalls.safeHashMapPut(map, "width", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[0]).floatValue())));
        SafeCalls.safeHashMapPut(map, "height", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[1]).floatValue())));

        if (breakAll && resultArr.length > 3 && resultArr[3] instanceof Object[][]) {
            Object[][] models = (Object[][]) resultArr[3];
            JsValue lineArray = JsValue.newPresizedArray(models.length);
            for (int i = 0; i < models.length; i++) {
                JsValue item = JsValue.newTable();
                item.putSlot("text", new JsValue(SafeOperations.safeSubstringRange(originText, i == 0 ? 0 : ((Number) models[i - 1][2]).intValue(), ((Number) models[i][2]).intValue())));
                item.putSlot("width", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) models[i][0]).floatValue())));
                item.putSlot("height", new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) models[i][1]).floatValue() - (i == 0 ? 0 : ((Number) models[i - 1][1]).floatValue()))));
                lineArray.appendFast(item);
            }
            SafeCalls.safeHashMapPut(map, "lines", lineArray);
        }

        OpDispatcher.pushTable(map, context);
    }

    /**
     * Builds the text layout that measureLayoutLines and getLayoutMetrics inspect. Each optional
     * style field is used only when hasProp reports it set. Otherwise the max width is
     * Integer.MAX_VALUE, with no line height, indent or weight, and normal style.
     */
    public static Layout buildLayout(StyleState styleState) {
        String text = styleState.text;
        int fontSize = (int) styleState.fontSize;
        float maxWidth = styleState.hasProp(4) ? styleState.maxWidth : 2147483647.0F;
        float lineHeight = styleState.hasProp(87) ? styleState.lineHeight : 0.0F;
        int indet = styleState.hasProp(314) ? (int) styleState.indent : 0;
        FontStyle fontStyle = styleState.hasProp(49) ? styleState.fontStyle : FontStyle.NORMAL;
        int fontWeight = styleState.hasProp(41) ? styleState.fontWeight : 0;
        WordBreak wordBreak = styleState.wordBreak;
        // A null text becomes an empty spannable, so the layout still builds and reports a single
        // empty line.
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (lineHeight > 0.0f) {
            spannable.setSpan(new TextComponent.FixedLineHeightSpan(lineHeight), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // The indent is a first-line-only leading margin. The span covers at most the first
        // character, and Math.min keeps it zero-length on empty text so that setSpan stays in
        // range.
        if (indet > 0) {
            spannable.setSpan(new LeadingMarginSpan.Standard(indet, 0), 0, Math.min(1, spannable.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // The text size is applied as a span and never set on textPaint, so span-aware measuring
        // is needed to see it.
        spannable.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        Typeface typeface = resolveTypeface(fontStyle, fontWeight);
        spannable.setSpan(new CustomTypefaceSpan(typeface), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // A weight of exactly 500 also turns on synthetic bold on the paint, on top of any bold
        // style chosen by resolveTypeface.
        if (fontWeight == 500) {
            textPaint.setFakeBoldText(true);
        }
        Layout layout = null;
        // isBoring returns metrics only for text it can lay out as a single simple line. A null
        // result means a StaticLayout is required.
        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(spannable, textPaint);
        int textWidth;
        if (boringMetrics == null) {
            float desired = Layout.getDesiredWidth(spannable, textPaint);
            // Non-boring text gets its natural width rounded up, capped at maxWidth. For example,
            // a desired width of 120.3 gives 121 under a cap of 200, but 100 under a cap of 100.
            textWidth = (desired <= maxWidth ? (int) Math.ceil(desired) : (int) maxWidth);
        } else if (boringMetrics.width <= maxWidth) {
            textWidth = boringMetrics.width;
            layout = BoringLayout.make(spannable, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, boringMetrics, false);
        } else {
            // Boring text that is too wide for the cap falls through to a StaticLayout at
            // maxWidth, so that it wraps.
            textWidth = (int) maxWidth;
        }
        if (layout == null) {
            // StaticLayout.Builder exists from API 23. There, BREAK_ALL selects high-quality
            // breaking with full hyphenation, and other word-break values use simple breaking.
            // Older releases use the constructor with default breaking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(spannable, 0, spannable.length(), textPaint, textWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setBreakStrategy(WordBreak.BREAK_ALL == wordBreak ? Layout.BREAK_STRATEGY_HIGH_QUALITY : Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(WordBreak.BREAK_ALL == wordBreak ? Layout.HYPHENATION_FREQUENCY_FULL : Layout.HYPHENATION_FREQUENCY_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0, 1)
                        .build();
            } else {
                layout = new StaticLayout(spannable, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            }
        }
        return layout;
    }

    /**
     * @param StyleState state
     * @param breakAll 是否返回每行的位置信息
     * @param legoContext legoContext
     * @return 宽、首行底部位置、首行结束位置，以及可选的每行信息数组
     */
    public static Object[] getLayoutMetrics(StyleState StyleState, boolean breakAll,
        LegoContext legoContext) {
        // The metrics come from the first line only, plus optional per-line data. Each line is
        // described by its max extent, its bottom and its end offset.
        Layout layout = buildLayout(StyleState);

        int lineCount = layout.getLineCount();
        float lineMax = 0.0F;
        float lineTop = 0.0F;
        if (lineCount >= 0) {
            lineMax = layout.getLineMax(0);
            lineTop = layout.getLineTop(1);
        }
        // With breakAll or the disable-measure-fix flag, the reported width is raised to at least
        // the layout's full width instead of the first line's extent alone.
        if (breakAll || legoContext.isDisableMeasureFix()) {
            lineMax = Math.max(lineMax, layout.getWidth());
        }
        if (breakAll && lineCount >= 0) {
            // Each row holds {line max width, line bottom, line end offset}, the shape that
            // measureTextLayout and measureNodeText read back by index.
            Object[][] lineInfos = new Object[lineCount][3];
            for (int i = 0; i < lineCount; i++) {
                lineInfos[i] = new Object[]{
                    layout.getLineMax(i),//Per line max
                    layout.getLineTop(i+1),//Per line bottom
                    layout.getLineEnd(i),//Per line end offset
                };
            }
            return new Object[]{lineMax, lineTop, layout.getLineEnd(0), lineInfos};
        } else {
            return new Object[]{lineMax, lineTop, layout.getLineEnd(0)};
        }

    }

    /**
     * Measures text from explicit parameters instead of a StyleState. It returns {widest extent,
     * layout height, line count}. There is no indent span, and maxWidth is used as given.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static Object[] measureTextDimensions(LegoContext legoContext, String text, int fontSize,
        float maxWidth, float lineHeight, FontStyle fontStyle, int fontWeight,
        Object fontFamily, WordBreak wordBreak) {

        SpannableString spannable = new SpannableString(text != null ? text : "");

        if (lineHeight > 0) {
            spannable.setSpan(new TextComponent.FixedLineHeightSpan(lineHeight), 0,
                    spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // A font size of 0 falls back to the shared default text size of TextWrapperView.
        int textFontSize = fontSize != 0 ? fontSize : TextWrapperView.defaultTextSize;
        spannable.setSpan(new AbsoluteSizeSpan(textFontSize), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // The font family can select the icon typeface or a list of named families; see
        // resolveTypefaceFor.
        Typeface typeface = resolveTypefaceFor(legoContext, fontStyle, fontWeight, fontFamily);
        spannable.setSpan(new CustomTypefaceSpan(typeface), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        if (fontWeight == 500) {
            textPaint.setFakeBoldText(true);
        }

        Layout layout = null;

        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(spannable, textPaint);
        int textWidth;
        if (boringMetrics == null) {
            float desired = Layout.getDesiredWidth(spannable, textPaint);
            // The width choice matches buildLayout: the natural width is rounded up and capped at
            // maxWidth, with boring text that fits laid out at its exact boring width.
            textWidth = (desired <= maxWidth ? (int) Math.ceil(desired) : (int) maxWidth);
        } else if (boringMetrics.width <= maxWidth) {
            textWidth = boringMetrics.width;
            layout = BoringLayout.make(spannable, textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, boringMetrics, false);
        } else {
            textWidth = (int) maxWidth;
        }

        if (layout == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(spannable, 0, spannable.length(), textPaint, textWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setBreakStrategy(WordBreak.BREAK_ALL == wordBreak
                                ? Layout.BREAK_STRATEGY_HIGH_QUALITY : Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(WordBreak.BREAK_ALL == wordBreak
                                ? Layout.HYPHENATION_FREQUENCY_FULL : Layout.HYPHENATION_FREQUENCY_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0, 1)
                        .build();
            } else {
                layout = new StaticLayout(spannable, textPaint, textWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
        }

        int lineCount = layout.getLineCount();
        // The measured width starts at the layout's width and is raised to the largest line
        // extent, so a line wider than the layout still counts.
        float measuredWidth = layout.getWidth();
        for (int i = 0; i < lineCount; i++) {
            float lineMax = layout.getLineMax(i);
            if (lineMax > measuredWidth) {
                measuredWidth = lineMax;
            }
        }
        int measuredHeight = layout.getHeight();
        return new Object[]{measuredWidth, measuredHeight, lineCount};
    }

    /**
     * Script call (text, fontSize, maxWidth, lineHeight, fontStyle, fontWeight, fontFamily,
     * wordBreak). Fewer than 8 arguments pushes undefined. The three size arguments are converted
     * to pixels before measuring.
     */
    public static void measureTextBox(@NonNull ExpressionContext context, @NonNull LegoContext legoContext) {
        if (OpDispatcher.getArgCount(context) < 8) {
            OpDispatcher.pushUndefined(context);
            return;
        }

        String text = OpDispatcher.getArg(0, context).getStringValue();
        double fontSizeD = OpDispatcher.getArg(1, context).toDouble();
        int fontSize = toPixelInt(fontSizeD, context);
        double maxWidthD = OpDispatcher.getArg(2, context).toDouble();
        int maxWidth = toPixelInt(maxWidthD, context);
        double lineHeightD = OpDispatcher.getArg(3, context).toDouble();
        int lineHeight = toPixelInt(lineHeightD, context);
        FontStyle fontStyle = FontStyleConverter.toFontStyle(OpDispatcher.getArg(4, context).toInt());
        int fontWeight = OpDispatcher.getArg(5, context).toInt();
        // The font family may be an array of family names or a number; extractValue turns it into
        // a String[] or a boxed Integer.
        Object fontFamily = extractValue(OpDispatcher.getArg(6, context));

        int wordBreakInt = OpDispatcher.getArg(7, context).toInt();
        WordBreak wordBreak = WordBreakConverter.toWordBreak(wordBreakInt);

        Object[] resultArr = measureTextDimensions(legoContext, text, fontSize,
                maxWidth, lineHeight, fontStyle, fontWeight, fontFamily, wordBreak);

        // Pushes a two-element array [width, height] converted to script units; the line count
        // from measureTextDimensions is dropped.
        JsValue result = new JsValue();
        result.type = 5;
        result.subtype = 21;
        result.arrayPart = new JsValue[]{
                new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[0]).floatValue())),
                new JsValue(toPixels(legoContext, context.isEnabled(), ((Number) resultArr[1]).floatValue())),
        };
        result.arraySize = 2;
        OpDispatcher.pushValue(result, context);
    }

    /**
     * Measures the node's text with the buildLayout pipeline, minus the indent span. It returns
     * {widest extent, height, line count} and uses resolveTypefaceSafe for the typeface.
     */
    public static Object[] getNodeMetrics(Node node) {
        StyleState StyleState = node.getAttributeModel();
        String text = StyleState.text;
        int fontSize = (int) StyleState.fontSize;
        float maxWidth = StyleState.hasProp(4) ? StyleState.maxWidth : 2147483647.0F;
        float lineHeight = StyleState.hasProp(87) ? StyleState.lineHeight : 0.0F;
        FontStyle fontStyle = StyleState.hasProp(49) ? StyleState.fontStyle : FontStyle.NORMAL;
        int fontWeight = StyleState.hasProp(41) ? StyleState.fontWeight : 0;
        WordBreak wordBreak = StyleState.wordBreak;

        SpannableString spannable = new SpannableString(text == null ? "" : text);

        if (lineHeight > 0) {
            spannable.setSpan(new TextComponent.FixedLineHeightSpan(lineHeight), 0,
                spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        spannable.setSpan(new AbsoluteSizeSpan(fontSize), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        Typeface typeface = resolveTypefaceSafe(fontStyle, fontWeight);
        spannable.setSpan(new CustomTypefaceSpan(typeface), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (fontWeight == 500) {
            textPaint.setFakeBoldText(true);
        }

        Layout layout = null;
        BoringLayout.Metrics boringMetrics = BoringLayout.isBoring(spannable, textPaint);
        int textWidth;
        if (boringMetrics == null) {
            float desired = Layout.getDesiredWidth(spannable, textPaint);
            // For example, a desired width of 80.2 under an unset max width becomes 81, since the
            // default cap is Integer.MAX_VALUE as a float.
            textWidth = (desired <= maxWidth ? (int) Math.ceil(desired) : (int) maxWidth);
        } else if (boringMetrics.width <= maxWidth) {
            textWidth = boringMetrics.width;
            layout = BoringLayout.make(spannable, textPaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, boringMetrics, false);
        } else {
            textWidth = (int) maxWidth;
        }

        if (layout == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layout = StaticLayout.Builder.obtain(spannable, 0, spannable.length(), textPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setBreakStrategy(WordBreak.BREAK_ALL == wordBreak
                        ? Layout.BREAK_STRATEGY_HIGH_QUALITY : Layout.BREAK_STRATEGY_SIMPLE)
                    .setHyphenationFrequency(WordBreak.BREAK_ALL == wordBreak
                        ? Layout.HYPHENATION_FREQUENCY_FULL : Layout.HYPHENATION_FREQUENCY_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(0, 1)
                    .build();
            } else {
                layout = new StaticLayout(spannable, textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            }
        }

        int lineCount = layout.getLineCount();
        float measuredWidth = layout.getWidth();
        for (int i = 0; i < lineCount; i++) {
            float lineMax = layout.getLineMax(i);
            if (lineMax > measuredWidth) measuredWidth = lineMax;
        }
        int measuredHeight = layout.getHeight();
        return new Object[]{measuredWidth, measuredHeight, lineCount};
    }

    /**
     * Rounds the pixel value up to a whole pixel, then converts it either to design units or to
     * dp, depending on the flag. For example, 12.2 becomes 13 before conversion.
     */
    public static double toPixels(LegoContext legoContext, boolean isEnableConversion, double value) {
        return isEnableConversion ? DisplayUtil.pxToDesign(legoContext, (int) Math.ceil(value))
                : DisplayUtil.pxToDpDouble(legoContext.getContext(), (int) Math.ceil(value));
    }

    /**
     * Converts a script size to pixels using RpDpParser with the expression context's host.
     */
    private static int toPixelInt(double value, ExpressionContext context) {
        return RpDpParser.toPixels(value, context.getHost());
    }

    /**
     * The style bits combine independently: ITALIC sets the italic bit, and a weight accepted by
     * BoolParser.toBool2 adds the bold bit. Both together give BOLD | ITALIC, applied to the
     * default family.
     */
    public static Typeface resolveTypeface(FontStyle fontStyle, int fontWeight) {
        int weightStyle = (FontStyle.ITALIC == fontStyle) ? Typeface.ITALIC : Typeface.NORMAL;
        weightStyle = (BoolParser.toBool2(fontWeight)) ? (Typeface.BOLD | weightStyle) : weightStyle;

        return Typeface.create(Typeface.DEFAULT, weightStyle);
    }

    /**
     * Process-wide cache for the icon typeface, shared by all LegoContexts. It stays null after a
     * failed load, so the next call tries again.
     */
    @Nullable
    private static Typeface iconTypeface;
    @Nullable
    private static Typeface loadIconTypeface(LegoContext legoContext) {
        // The load happens lazily on first use. Any exception is printed and reported with code
        // 1002, and null is returned.
        if (iconTypeface == null) {
            try {
                iconTypeface = LegoDependency.getHost().getIconTypeface(legoContext.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002,
                    "Text component, load iconfontTf failed: " + SafeCalls.safeExceptionMessage(e));
            }
        }
        return iconTypeface;
    }

    private static Typeface resolveTypefaceFor(LegoContext legoContext, FontStyle fontStyle,
        int fontWeight, @Nullable Object fontFamily) {

        // An integer family of 1 selects the icon typeface. This may be null if loading failed, in
        // which case the span carries a null typeface.
        if (fontFamily instanceof Integer && UnboxGuard.unboxInteger((Integer) fontFamily) == 1) {
            return loadIconTypeface(legoContext);
        }

        int weightStyle = (FontStyle.ITALIC == fontStyle) ? Typeface.ITALIC : Typeface.NORMAL;
        weightStyle = (BoolParser.toBool2(fontWeight)) ? (Typeface.BOLD | weightStyle) : weightStyle;

        // For a list of family names, the first one whose created typeface is not the very same
        // object as the default typeface for this style wins. Otherwise the default with the
        // computed style is returned.
        if (fontFamily instanceof String[]) {
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, weightStyle);
            for (String family : (String[]) fontFamily) {
                Typeface resolved = Typeface.create(family, weightStyle);
                if (resolved != defaultTypeface) {
                    return resolved;
                }
            }
        }
        return Typeface.create(Typeface.DEFAULT, weightStyle);
    }

    private static String[] toStringArray(JsValue arrayVal) {
        // Returns null when the value has no array part. Otherwise it reads arraySize elements,
        // each expected to be a JsValue.
        if (arrayVal == null || arrayVal.arrayPart == null) return null;
        String[] result = new String[arrayVal.arraySize];
        for (int i = 0; i < arrayVal.arraySize; i++) {
            result[i] = ((JsValue) arrayVal.arrayPart[i]).getStringValue();
        }
        return result;
    }

    @Nullable
    private static Object extractValue(JsValue value) {
        // type 5 is an array value
        if (value.type == 5) {
            return toStringArray(value);
        }
        // Any non-array value becomes a boxed Integer, which resolveTypefaceFor compares with 1.
        return value.toInt();
    }

    /**
     * Computes the same style bits as resolveTypeface, but falls back to Typeface.DEFAULT if
     * Typeface.create throws.
     */
    private static Typeface resolveTypefaceSafe(FontStyle fontStyle, int fontWeight) {
        int weightStyle = (FontStyle.ITALIC == fontStyle) ? Typeface.ITALIC : Typeface.NORMAL;
        weightStyle = (BoolParser.toBool2(fontWeight)) ? (Typeface.BOLD | weightStyle) : weightStyle;

        try {
            return Typeface.create(Typeface.DEFAULT, weightStyle);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

}
