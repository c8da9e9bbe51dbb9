/*
 * Builds a tinted copy of a drawable resource whose tint follows a two-entry ColorStateList: the
 * pressed color while pressed, the normal color otherwise.
 */
package com.valdanor.pinduoduo.ui.widget.gnl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

public class TintDrawables {
    public static Drawable createTintedDrawable(Context context, int drawableRes, int normalColor, int pressedColor) {
        Resources res = context.getResources();
        int[] colors = new int[] { ContextCompat.getColor(context, pressedColor), ContextCompat.getColor(context, normalColor) };
        // colors[i] pairs with states[i], and a ColorStateList uses the first matching entry; the
        // empty set matches every state, so it must stay last.
        int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
        Drawable icon = res.getDrawable(drawableRes);

        return applyColorStateTint(icon, colors, states);
    }

    private static Drawable applyColorStateTint(Drawable drawable, int[] colors, int[][] states) {
        ColorStateList colorStateList = new ColorStateList(states, colors);
        // A new drawable from the constant state plus mutate keeps the tint off other drawables
        // loaded from the same resource.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState != null) {
            drawable = constantState.newDrawable();
        }
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(wrapped, colorStateList);
        return wrapped;
    }
}
