/*
 * FrameLayout that holds a single LegoTextView and forwards text, size, auto-size, shadow,
 * spacing, padding, line, gravity and scroll settings to it. The inner view exists only after the
 * one-argument constructor, which calls initView, and every forwarding method relies on it. Sizes
 * are in pixels, and the wrapper and the inner view both lift the parent's height limit when
 * measuring.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

public class TextWrapperView extends FrameLayout {

    /**
     * 16dp in pixels, computed once at class load from the host application and shared by all
     * instances; the starting size and resetTextSize both use it.
     */
    public static int defaultTextSize = DisplayUtil.dpToPx(LegoDependency.getHost().getApplication(), 16);
    private LegoTextView textView;

    public TextWrapperView(Context context) {
        this(context, null);
        // The two-argument constructor does not build the child, so it is added here after
        // chaining.
        initView(context);
    }

    public TextWrapperView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextWrapperView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    private void initView(Context context) {
        textView = createTextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(textView, layoutParams);
    }

    /**
     * 创建TextView
     */
    private LegoTextView createTextView(Context context) {
        LegoTextView textView = new LegoTextView(context);
        // setFallbackLineSpacing exists only from API 28; turning it off and dropping the font
        // padding keeps line height to the primary font's metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setFallbackLineSpacing(false);
        }
        textView.setIncludeFontPadding(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
        return textView;
    }

    /**
     * 设置文字阴影层次
     */
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        this.textView.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * 设置特定字体
     */
    public void setTypefaceStyle(Typeface typeface, int i) {
        // If setTypeface throws, the exception is dropped and the previous typeface stays.
        try {
            this.textView.setTypeface(typeface, i);
        } catch (Exception e) {
        }
    }

    public void clearShadowLayer2() {
        // Clears both the view's shadow and the paint's shadow layer.
        textView.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        textView.getPaint().clearShadowLayer();
    }

    public void setAutoSizeText(float size, int max) {
        // Float.MIN_VALUE leaves the size unchanged, and Integer.MIN_VALUE leaves auto-size
        // unchanged. Otherwise auto-size runs in pixel steps of 1 from max up to the current size,
        // when max is positive and smaller: at 48px with max 30 it spans 30–48px, while a max of
        // 60 or 0 turns auto-size off.
        if (size != Float.MIN_VALUE) {
            setTextSize(size);
        }
        if (max == Integer.MIN_VALUE) return;
        int min = (int) textView.getTextSize();
        if (max > 0 && max < min)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, max, min, 1, 0);
        else TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, 0);
    }

    /**
     * 重置字体大小
     */
    public void resetTextSize() {
        // Undoes setTextSize and setAutoSizeText together.
        setTextSize(defaultTextSize);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, 0);
    }

    public void setLineSpacing(float lineAdd, float lineMulti) {
        textView.setLineSpacing(lineAdd, lineMulti);
    }

    /**
     * Sets the spacing the style gave; Float.MIN_VALUE (multiplier) and Integer.MIN_VALUE (extra)
     * mark an unset value, which keeps the text view's current one.
     */
    public void applyLineSpacing(float lineMulti, int lineAdd) {
        float add = lineAdd == Integer.MIN_VALUE ? textView.getLineSpacingExtra() : lineAdd;
        float multi = lineMulti == Float.MIN_VALUE ? textView.getLineSpacingMultiplier() : lineMulti;
        textView.setLineSpacing(add, multi);
    }

    /** Back to no extra spacing and a multiplier of 1. */
    public void resetLineSpacing() {
        textView.setLineSpacing(0f, 1f);
    }

    public void setTextPadding(float left, float top, float right, float bottom) {
        // Values are truncated to whole pixels, so 2.7 becomes 2.
        textView.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    public void resetTextPadding() {
        textView.setPadding(0, 0, 0, 0);
    }

    /** Draws the text bold by stroking it, for fonts without a bold face. */
    public void applyFakeBold() {
        textView.getPaint().setFakeBoldText(true);
        // Changing the paint directly does not trigger a redraw, so one is requested.
        textView.invalidate();
    }

    @Override
    public int getBaseline() {
        // -1 means the text has no baseline and is passed on; otherwise half the height difference
        // is added, e.g. wrapper 100, text 60, text baseline 45 gives 65.
        int baseline = textView.getBaseline();
        return baseline == -1 ? baseline
                : ((getMeasuredHeight() - textView.getMeasuredHeight()) / 2) + baseline;
    }

    public TextPaint getPaint() {
        return textView.getPaint();
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void recycle() {
        LegoDependency.getHost().releaseView(textView);
    }

    public void requestTextLayout() {
        textView.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height becomes UNSPECIFIED, so a wrap_content wrapper takes the full text
        // height even past the parent's bound; EXACTLY heights are kept.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.AT_MOST)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBreakStrategy(int i) {
        textView.setBreakStrategy(i);
    }

    public void setCanScroll(CanScrollDelegate canScrollDelegate) {
        // Only the inner text view's scroll checks use the delegate; the wrapper's own checks are
        // unchanged.
        textView.setScrollDelegate(canScrollDelegate);
    }

    /**
     * 文字显示省略号
     */
    public void setEllipsize(TextUtils.TruncateAt truncateAt) {
        textView.setEllipsize(truncateAt);
    }

    /**
     * 设置重心
     */
    public void setGravity(int i) {
        // Sets both the child's placement inside this frame and the text's gravity within the
        // child; the cast relies on the FrameLayout params set in initView.
        LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
        layoutParams.gravity = i;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(i);
    }

    public void setHyphenationFrequency(int i) {
        textView.setHyphenationFrequency(i);
    }

    public void setLines(int lines) {
        textView.setLines(lines);
    }

    public void setMinLines(int lines) {
        textView.setMinLines(lines);
    }

    /**
     * 设置最大行数
     */
    public void setMaxLines(int lines) {
        textView.setMaxLines(lines);
    }

    public void setText(CharSequence charSequence) {
        textView.setText(charSequence);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * 设置文字大小
     */
    public void setTextSize(float size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

}
