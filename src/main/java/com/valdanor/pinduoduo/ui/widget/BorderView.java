/*
 * Gives a plain view a rounded, stroked GradientDrawable background built from layout attributes,
 * with optional pressed and non-clickable variants. readAttributes fills the fields once. Each
 * setter stores its value and calls updateBackground, which reapplies the fields to three
 * drawables kept for the view's lifetime and installs a fresh StateListDrawable. onLayout rebuilds
 * after every layout, first setting the radius to half the height when that flag is on.
 * setClickable rebuilds because the non-clickable variant is picked from isClickable() at build
 * time.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;

public class BorderView extends View {
    private final int smallSize = 4;
    private final int mediumSize = 8;
    /**
     * Sentinel that the pressed and non-clickable colors default to, so updateBackground can tell
     * absent from set; a color whose int equals Integer.MIN_VALUE is therefore read as unset.
     */
    private final int unsetColor = Integer.MIN_VALUE;

    private int backgroundColor; // 背景色
    private int strokeColor; // 边框颜色
    private int strokeWidth; // 边框宽度
    private float cornerRadius; // 圆角
    private float[] fourCornerRadius; // 独立四角
    private boolean isRadiusHalfHeight; // 是否圆角为高度一半
    private boolean isWidthHeightEqual; // 宽高是否相等，设为true会以宽高最大值做宽高
    private int pressedBackgroundColor; // 按下状态背景色
    private int pressedStrokeColor; // 按下状态边框颜色
    private int unclickBackgroundColor; // 不可点击时背景色
    private int unclickStrokeColor; // 不可点击时边框颜色

    /**
     * Allocated once with the view and mutated in place by every rebuild.
     */
    private final GradientDrawable bgDrawable = new GradientDrawable();
    private final GradientDrawable pressedDrawable = new GradientDrawable();
    private final GradientDrawable unclickDrawable = new GradientDrawable();
    private ColorStateList clickableTextColorState;

    private Context context;

    public BorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
    }

    /**
     * Splits four comma-separated radii and writes each twice, as the x and y radius of one corner
     * in setCornerRadii order, so "4,4,0,0" becomes {4,4,4,4,0,0,0,0} in pixels. Empty input or a
     * count other than four keeps the previous value, and a non-numeric part makes Float.valueOf
     * throw NumberFormatException.
     */
    private void parseFourCornerRadius(String radiusStr) {
        if (TextUtils.isEmpty(radiusStr) || radiusStr == null) return;
        String[] array = NullSafeOps.safeStringSplit(radiusStr, ",");
        if (array.length != 4) {
            return;
        }
        fourCornerRadius = new float[]{
                UnboxGuard.unboxFloat(Float.valueOf(array[0])),
                UnboxGuard.unboxFloat(Float.valueOf(array[0])),
                UnboxGuard.unboxFloat(Float.valueOf(array[1])),
                UnboxGuard.unboxFloat(Float.valueOf(array[1])),
                UnboxGuard.unboxFloat(Float.valueOf(array[2])),
                UnboxGuard.unboxFloat(Float.valueOf(array[2])),
                UnboxGuard.unboxFloat(Float.valueOf(array[3])),
                UnboxGuard.unboxFloat(Float.valueOf(array[3]))
        };
    }

    /**
     * All variants pass through here, so they always share the same corner radii and stroke width
     * and differ only in colors.
     */
    private void applyDrawable(GradientDrawable drawable, int bgColor, int strokeColor) {
        drawable.setColor(bgColor);

        if (fourCornerRadius != null && fourCornerRadius.length == 8) {
            drawable.setCornerRadii(fourCornerRadius);
        } else {
            drawable.setCornerRadius(cornerRadius);
        }
        drawable.setStroke(strokeWidth, strokeColor);
    }

    /**
     * An unset pressed or non-clickable color falls back to the normal one; setting only a pressed
     * stroke color keeps the normal background.
     */
    private void applyDrawableOrDefault(GradientDrawable drawable, int bgColor, int strokeColor) {
        applyDrawable(drawable,
                bgColor == unsetColor ? backgroundColor : bgColor,
                strokeColor == unsetColor ? this.strokeColor : strokeColor);
    }

    /**
     * The numeric indices address entries of the BorderView styleable array. Normal colors default
     * to transparent and sizes to 0 px, while the optional state colors default to unsetColor; the
     * array is recycled only after the radius string is read.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.BorderView);
        backgroundColor = typedArray.getColor(0, Color.TRANSPARENT);
        cornerRadius = typedArray.getDimensionPixelSize(2, 0);
        strokeWidth = typedArray.getDimensionPixelSize(8, 0);
        strokeColor = typedArray.getColor(7, Color.TRANSPARENT);
        isRadiusHalfHeight = typedArray.getBoolean(3, false);
        isWidthHeightEqual = typedArray.getBoolean(4, false);
        pressedBackgroundColor = typedArray.getColor(5, unsetColor);
        pressedStrokeColor = typedArray.getColor(6, unsetColor);
        unclickBackgroundColor = typedArray.getColor(9, unsetColor);
        unclickStrokeColor = typedArray.getColor(10, unsetColor);
        String radiusStr = typedArray.getString(1);
        parseFourCornerRadius(radiusStr);
        typedArray.recycle();
    }

    public boolean isRadiusHalfHeight() {
        return isRadiusHalfHeight;
    }

    public boolean isWidthHeightEqual() {
        return isWidthHeightEqual;
    }

    /**
     * Rounds positive values to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5 = 6.
     */
    protected int dpToPx(float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    public void updateBackground() {
        // Entries are matched in insertion order, so the pressed entry has to precede the empty
        // catch-all entry or it would never be reached.
        StateListDrawable bg = new StateListDrawable();

        applyDrawable(bgDrawable, backgroundColor, strokeColor);

        if (pressedBackgroundColor != unsetColor || pressedStrokeColor != unsetColor) {
            applyDrawableOrDefault(pressedDrawable, pressedBackgroundColor, pressedStrokeColor);
            bg.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        }

        // The non-clickable drawable replaces the normal default only when one of its colors is
        // set and isClickable() is false at build time.
        if (unclickStrokeColor != unsetColor || unclickBackgroundColor != unsetColor) {
            if (!isClickable()) {
                applyDrawableOrDefault(unclickDrawable, unclickBackgroundColor, unclickStrokeColor);
                bg.addState(new int[]{}, unclickDrawable);
            } else {
                bg.addState(new int[]{}, bgDrawable);
            }
        } else {
            bg.addState(new int[]{}, bgDrawable);
        }

        // setBackground exists from API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bg);
        } else {
            setBackgroundDrawable(bg);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public ColorStateList getClickableTextColorState() {
        return clickableTextColorState;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public float[] getFourCornerRadius() {
        return fourCornerRadius;
    }

    public int getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    public int getPressedStrokeColor() {
        return pressedStrokeColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getUnclickBackgroundColor() {
        return unclickBackgroundColor;
    }

    public int getUnclickStrokeColor() {
        return unclickStrokeColor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isRadiusHalfHeight()) {
            // With the half-height flag, the radius is recomputed from the height after each
            // layout and stored in pixels.
            setCornerRadiusPx(getHeight() / 2);
        } else {
            updateBackground();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the previous layout; before the first layout both are 0 and the
        // normal specs apply, after it a 40x90 view is measured as 90x90 with EXACTLY specs.
        if (isWidthHeightEqual() && getWidth() > 0 && getHeight() > 0) {
            int size = Math.max(getWidth(), getHeight());
            int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            super.onMeasure(measureSpec, measureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        updateBackground();
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Only refresh once a background has been set.
        if (getBackground() != null) {
            updateBackground();
        }
    }

    public void setClickableTextColor(int textColor) {
        clickableTextColorState = getContext().getResources().getColorStateList(textColor);
        updateBackground();
    }

    public void setClickableTextColorState(ColorStateList textColor) {
        clickableTextColorState = textColor;
        updateBackground();
    }

    public void setCornerRadius(float cornerRadius) {
        // Converts dp to whole pixels; setCornerRadiusPx stores pixels unchanged.
        this.cornerRadius = dpToPx(cornerRadius);
        updateBackground();
    }

    public void setCornerRadiusPx(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateBackground();
    }

    /**
     * Only an array of exactly eight values is used; null or any other length makes applyDrawable
     * use cornerRadius.
     */
    public void setFourCornerRadius(float[] fourCornerRadius) {
        this.fourCornerRadius = fourCornerRadius;
        updateBackground();
    }

    public void setIsRadiusHalfHeight(boolean isRadiusHalfHeight) {
        this.isRadiusHalfHeight = isRadiusHalfHeight;
        updateBackground();
    }

    public void setIsWidthHeightEqual(boolean isWidthHeightEqual) {
        this.isWidthHeightEqual = isWidthHeightEqual;
        updateBackground();
    }

    public void setPressedBackgroundColor(int pressedBackgroundColor) {
        this.pressedBackgroundColor = pressedBackgroundColor;
        updateBackground();
    }

    public void setPressedStrokeColor(int pressedStrokeColor) {
        this.pressedStrokeColor = pressedStrokeColor;
        updateBackground();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        updateBackground();
    }

    /**
     * The int argument is read as dp and rounded to whole pixels for setStroke.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = dpToPx(strokeWidth);
        updateBackground();
    }

    public void setUnclickBackgroundColor(int unclickBackgroundColor) {
        this.unclickBackgroundColor = unclickBackgroundColor;
        updateBackground();
    }

    public void setUnclickStrokeColor(int unclickStrokeColor) {
        this.unclickStrokeColor = unclickStrokeColor;
        updateBackground();
    }
}
