/*
 * Builds a ColorStateList from four color resources, mapping pressed, enabled, focused and
 * fallback view states onto them.
 */
package com.valdanor.pinduoduo.util;

import android.content.Context;
import android.content.res.ColorStateList;

public class ColorStateUtils {


    /**
     * 快捷返回 ColorStateList , 最基本的 ColorActivity 状态， 类似banana那样
     */
    public static ColorStateList createColorStateList(Context context, int normalColoRes,
                                                      int pressColorRes, int toggleOnColorRes,
                                                      int disableColorRes) {

        int colorNormal = context.getResources().getColor(normalColoRes);
        int colorPress = context.getResources().getColor(pressColorRes);
        int colorOn = context.getResources().getColor(toggleOnColorRes);
        int colorDis = context.getResources().getColor(disableColorRes);

        // Colors line up index by index with the state sets below, and the list uses the first set
        // whose states all match, so the order of rows decides the result.
        int[] csl = new int[]{
                colorPress, colorOn, colorNormal, colorOn, colorDis, colorDis};

        // Example: an enabled view that is neither pressed nor focused skips the first two rows
        // and gets the normal color; a disabled view gets the toggle-on color if focused, else the
        // disabled color.
        int[][] state = new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                new int[]{android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_window_focused},
                new int[]{}
        };

        return new ColorStateList(state, csl);
    }
}
