/*
 * Builds rounded background drawables with an optional stroke and pressed state for views, and
 * gradient backgrounds for text views from color strings. On API 21 and above, one
 * GradientDrawable whose fill and stroke are ColorStateLists handles the pressed state. Below
 * that, a StateListDrawable holds one solid GradientDrawable per state. A pressedColor of 0 means
 * no pressed state, so only the default look is registered. applyTextStyle parses the color
 * strings, sets the text color, and adds a left-to-right gradient background only when both
 * gradient colors are given.
 */
package com.valdanor.station.uikit.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

public class ViewBgUtil {
    /**
     * A negative cornerRadii keeps square corners and no stroke is drawn; because 0 means no
     * pressed state, fully transparent black cannot be used as a pressed color.
     */
    public static void setRoundedBackground(View view, final int defaultColor, final int pressedColor, final float cornerRadii) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = null;
            background = createStateDrawable(defaultColor, pressedColor, cornerRadii, 0, 0, 0);
            view.setBackground(background);

        } else {
            StateListDrawable statelist = new StateListDrawable();
            if (pressedColor != 0) {
                statelist.addState(new int[]{android.R.attr.state_pressed}, createSolidDrawable(pressedColor, cornerRadii, 0, 0));
            }
            // The empty state set matches every state, and StateListDrawable uses the first
            // matching entry, so this default must be added after the pressed entry or it would
            // hide the pressed look.
            statelist.addState(new int[]{}, createSolidDrawable(defaultColor, cornerRadii, 0, 0));
            view.setBackgroundDrawable(statelist);
        }
    }

    /**
     * Like setRoundedBackground, but adds a stroke defalutStorkeWidth pixels wide whose color
     * follows the pressed state; a width of 0 or less draws no stroke.
     */
    public static void setRoundedBackgroundWithStroke(View view, final int defaultColor, final int pressedColor, final float cornerRadii, final int defalutStorkeWidth, final int defaultStrokeColor, final int pressedStrokeColor) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable background = createStateDrawable(defaultColor, pressedColor, cornerRadii, defalutStorkeWidth, defaultStrokeColor, pressedStrokeColor);
            view.setBackground(background);

        } else {
            StateListDrawable statelist = new StateListDrawable();
            if (pressedColor != 0) {
                statelist.addState(new int[]{android.R.attr.state_pressed}, createSolidDrawable(pressedColor, cornerRadii, defalutStorkeWidth, pressedStrokeColor));
            }
            statelist.addState(new int[]{}, createSolidDrawable(defaultColor, cornerRadii, defalutStorkeWidth, defaultStrokeColor));
            view.setBackgroundDrawable(statelist);
        }

    }

    /**
     * Builds one fixed-color drawable for the pre-21 state list; the stroke is set only for a
     * positive width and the radius only when it is 0 or more.
     */
    private static Drawable createSolidDrawable(final int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        if (radius >= 0) {
            drawable.setCornerRadius(radius);
        }
        return drawable;
    }

    private static Drawable createStateDrawable(final int defaultColor, final int pressedColor, final float cornerRadii, final int defalutStorkeWidth, final int defaultStrokeColor, final int pressedStrokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        final int[][] states;
        final int[] ccolors;
        // States and colors are parallel arrays matched in order, e.g. a red pressedColor gives
        // pressed→red then any→defaultColor; with pressedColor 0 the single empty state maps every
        // state to defaultColor.
        if (pressedColor != 0) {
            states = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{},
            };
            ccolors = new int[]{pressedColor, defaultColor};
        } else {
            states = new int[][]{
                    new int[]{}};
            ccolors = new int[]{defaultColor};
        }
        // GradientDrawable.setColor(ColorStateList) is an API 21 call, which is why this builder
        // is only used at LOLLIPOP and above.
        drawable.setColor(new ColorStateList(states, ccolors));
        if (defalutStorkeWidth > 0) {

            // stroke colors must line up with the states above
            final int[] cStrokeColors = pressedColor != 0
                    ? new int[]{pressedStrokeColor, defaultStrokeColor}
                    : new int[]{defaultStrokeColor};
            drawable.setStroke(defalutStorkeWidth, new ColorStateList(states, cStrokeColors));
        }
        if (cornerRadii >= 0) {
            drawable.setCornerRadius(cornerRadii);
        }
        return drawable;
    }

    /**
     * 应用文本样式到 TextView
     */
    public static void applyTextStyle(TextView view, String textColor, String bgColorLeft, String bgColorRight, String borderColor) {
        // Without a text color nothing is changed, even when background colors are given.
        if (TextUtils.isEmpty(textColor)) {
            return;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for an unparsable string; the catch
            // logs it and leaves both the text color and the background unchanged.
            int textColorInt = Color.parseColor(textColor);
            view.setTextColor(textColorInt);

            // The text color already set is kept when the background is skipped because either
            // gradient color is empty.
            if (TextUtils.isEmpty(bgColorLeft) || TextUtils.isEmpty(bgColorRight)) {
                return;
            }

            view.setBackground(createGradientBackground(bgColorLeft, bgColorRight, borderColor));
        } catch (Exception e) {
            PLog.e("ViewBgUtil", NullSafeOps.safeExceptionMessage(e));
        }
    }

    /**
     * 创建渐变背景 Drawable
     */
    private static GradientDrawable createGradientBackground(String bgColorLeft, String bgColorRight, String borderColor) {
        GradientDrawable gradientDrawable = createGradientFromColors(bgColorLeft, bgColorRight);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // Corners use a fixed 2 px radius, and a non-empty borderColor adds a 1 px border.
        gradientDrawable.setCornerRadius(2.0f);

        if (!TextUtils.isEmpty(borderColor)) {
            gradientDrawable.setStroke(1, SafeCalls.parseColorSafely(borderColor));
        }

        return gradientDrawable;
    }

    /**
     * 从颜色字符串创建渐变
     */
    private static GradientDrawable createGradientFromColors(String colorStart, String colorEnd) {
        // If either color is empty, a plain GradientDrawable with no gradient colors is returned.
        if (TextUtils.isEmpty(colorStart) || TextUtils.isEmpty(colorEnd)) {
            return new GradientDrawable();
        }

        int[] colors = new int[]{
                SafeCalls.parseColorSafely(colorStart),
                SafeCalls.parseColorSafely(colorEnd)
        };

        // LEFT_RIGHT places colorStart at the left edge and colorEnd at the right.
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    }
}
