package com.valdanor.pinduoduo.lego.v8.view;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;

/**
 * Background of a CSS-style linear gradient: an angle in degrees (0 points up, 90 right, 180
 * down, as in CSS), the colours and their stop positions (used from Android 10; before, the
 * colours are spread evenly), with the corner radii and stroke that GradientDrawable draws. The
 * angle is rounded to the nearest of GradientDrawable's eight orientations.
 */
public class LinearGradientDrawable extends GradientDrawable {

    private static final Orientation[] ORIENTATIONS = {
            Orientation.BOTTOM_TOP, Orientation.BL_TR, Orientation.LEFT_RIGHT, Orientation.TL_BR,
            Orientation.TOP_BOTTOM, Orientation.TR_BL, Orientation.RIGHT_LEFT, Orientation.BR_TL};

    public LinearGradientDrawable() {
        super();
        setGradientType(LINEAR_GRADIENT);
        setGradient(180);
    }

    public void setGradient(float angle) {
        float normalized = ((angle % 360) + 360) % 360;
        setOrientation(ORIENTATIONS[Math.round(normalized / 45f) % 8]);
    }

    public void setGradientColors(int[] colors, float[] positions) {
        if (colors == null || colors.length == 0) {
            return;
        }
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
        }
        if (positions != null && positions.length == colors.length
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setColors(colors, positions);
        } else {
            setColors(colors);
        }
    }
}
