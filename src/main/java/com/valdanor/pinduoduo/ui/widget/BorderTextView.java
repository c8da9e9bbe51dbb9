/*
 * Gives a text view a rounded, stroked GradientDrawable background built from layout attributes,
 * with optional pressed and non-clickable variants and an optional non-clickable text color.
 * readAttributes fills the color, radius and stroke fields once. Every setter then stores its
 * value and calls updateBackground, which reapplies the fields to reused drawables and installs a
 * fresh StateListDrawable. onLayout rebuilds again after each layout. The non-clickable look is
 * chosen from isClickable() when the background is built, not through a drawable state, so
 * setClickable also rebuilds.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.station.R;

public class BorderTextView extends AppCompatTextView {
    private final int smallSize = 4;
    private final int mediumSize = 8;
    /**
     * Sentinel for colors that were not given; the pressed and non-clickable fields default to it
     * so updateBackground can tell absent from set, which means a color whose int equals
     * Integer.MIN_VALUE is read as unset.
     */
    private final int unsetColor = Integer.MIN_VALUE;

    private int backgroundColor; // 背景色
    private int strokeColor; // 边框颜色
    private int strokeWidth; // 边框宽度
    private float cornerRadius; // 圆角
    /**
     * Holds eight values in the x/y pairs GradientDrawable.setCornerRadii takes; when it has
     * exactly eight entries it overrides cornerRadius.
     */
    private float[] fourCornerRadius; // 独立四角
    private boolean isRadiusHalfHeight; // 是否圆角为高度一半
    private boolean isWidthHeightEqual; // 宽高是否相等，设为true会以宽高最大值做宽高
    private int pressedBackgroundColor; // 按下状态背景色
    private int pressedStrokeColor; // 按下状态边框颜色
    private int unclickBackgroundColor; // 不可点击时背景色
    private int unclickStrokeColor; // 不可点击时边框颜色
    private int unclickTextColor; // 不可点击时字颜色

    /**
     * Created on first use by the getGd accessors and reused by every rebuild, so each rebuild
     * mutates these same objects.
     */
    private GradientDrawable bgDrawable;
    private GradientDrawable pressedDrawable;
    private GradientDrawable unclickDrawable;
    private ColorStateList clickableTextColorState; // 保存原始的 TextColor

    private Context context;

    public BorderTextView(Context context) {
        this(context, null);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        readAttributes(context, attrs);
    }

    /**
     * Splits four comma-separated radii and doubles each into an x and a y radius, in top-left,
     * top-right, bottom-right, bottom-left order, so "8,8,0,0" becomes {8,8,8,8,0,0,0,0} in
     * pixels. Empty input or any count other than four leaves the field unchanged, and a part that
     * is not a number makes Float.valueOf throw NumberFormatException.
     */
    private void parseFourCornerRadius(String radiusStr) {
        if (TextUtils.isEmpty(radiusStr)) return;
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
     * Every state variant goes through here, so all of them share the same corners and stroke
     * width and differ only in colors.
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
     * Fills an unset pressed or non-clickable color from the normal one, so giving only a pressed
     * background keeps the normal stroke color.
     */
    private void applyDrawableOrDefault(GradientDrawable drawable, int bgColor, int strokeColor) {
        applyDrawable(drawable,
                bgColor == unsetColor ? backgroundColor : bgColor,
                strokeColor == unsetColor ? this.strokeColor : strokeColor);
    }

    private GradientDrawable getGdBg() {
        if (bgDrawable == null) {
            bgDrawable = new GradientDrawable();
        }
        return bgDrawable;
    }

    private GradientDrawable getGdPressedBg() {
        if (pressedDrawable == null) {
            pressedDrawable = new GradientDrawable();
        }
        return pressedDrawable;
    }

    private GradientDrawable getGdUnClickBg() {
        if (unclickDrawable == null) {
            unclickDrawable = new GradientDrawable();
        }
        return unclickDrawable;
    }

    /**
     * The numeric indices address entries of the BorderTextView styleable array. Normal colors
     * default to transparent, radius and stroke width to 0 px, and the optional state colors to
     * unsetColor; the array is recycled only after the radius string is read.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.BorderTextView);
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
        unclickTextColor = typedArray.getColor(11, unsetColor);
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
     * Rounds positive values to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    protected int dpToPx(float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    public void updateBackground() {
        // StateListDrawable matches entries in insertion order, so the pressed entry must be added
        // before the empty catch-all entry, or the catch-all would match every state.
        StateListDrawable bg = new StateListDrawable();

        GradientDrawable normal = getGdBg();
        applyDrawable(normal, backgroundColor, strokeColor);

        if (pressedBackgroundColor != unsetColor || pressedStrokeColor != unsetColor) {
            GradientDrawable pressed = getGdPressedBg();
            applyDrawableOrDefault(pressed, pressedBackgroundColor, pressedStrokeColor);

            bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        }

        // Without a non-clickable color the normal drawable is the default; with one, the
        // non-clickable drawable takes its place only while isClickable() is false.
        if (unclickStrokeColor != unsetColor || unclickBackgroundColor != unsetColor) {
            if (!isClickable()) {
                GradientDrawable unclick = getGdUnClickBg();
                applyDrawableOrDefault(unclick, unclickBackgroundColor, unclickStrokeColor);
                bg.addState(new int[]{}, unclick);
            } else {
                bg.addState(new int[]{}, normal);
            }
        } else {
            bg.addState(new int[]{}, normal);
        }

        // The text color follows the same test: it switches to unclickTextColor only when that is
        // set and the view is not clickable, and otherwise restores the saved colors if any exist.
        if (unclickTextColor != unsetColor && !isClickable()) {
            // 切换到不可点击字色前保存原始字色，恢复可点击时使用
            if (clickableTextColorState == null) {
                clickableTextColorState = getTextColors();
            }
            setTextColor(unclickTextColor);
        } else if (clickableTextColorState != null) {
            setTextColor(clickableTextColorState);
        }

        // setBackground exists from API 16; older releases take setBackgroundDrawable.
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

    public int getUnclickTextColor() {
        return unclickTextColor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With the half-height flag, the radius follows the laid-out height on every layout pass.
        // setCornerRadiusPx stores that pixel value as given, and either branch
        // rebuilds the background.
        if (isRadiusHalfHeight()) {
            setCornerRadiusPx(getHeight() / 2);
        } else {
            updateBackground();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getWidth and getHeight come from the previous layout, so before the first layout both
        // are 0 and the normal specs apply; afterwards a 120x40 view is measured as 120x120 with
        // EXACTLY specs.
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
        // The rebuild is needed because the non-clickable drawable and text color are picked from
        // isClickable(); the null check skips calls that come before any background exists.
        super.setClickable(clickable);
        if (getBackground() != null) {
            updateBackground();
        }
    }

    public void setClickableTextColor(int textColor) {
        // Takes a color resource id; the loaded state list is applied by the rebuild when the view
        // is clickable or no non-clickable text color is set.
        clickableTextColorState = getContext().getResources().getColorStateList(textColor);
        updateBackground();
    }

    public void setClickableTextColorState(ColorStateList textColor) {
        clickableTextColorState = textColor;
        updateBackground();
    }

    public void setCornerRadius(float cornerRadius) {
        // Converts dp to whole pixels, unlike setCornerRadiusPx, which onLayout uses with the half
        // height that is already in pixels.
        this.cornerRadius = dpToPx(cornerRadius);
        updateBackground();
    }

    public void setCornerRadiusPx(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        updateBackground();
    }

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

    public void setStrokeWidth(float strokeWidth) {
        // The dp value is rounded to whole pixels because setStroke takes an int width.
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

    public void setUnclickTextColor(int unclickTextColor) {
        this.unclickTextColor = unclickTextColor;
        updateBackground();
    }
}
