package com.valdanor.pinduoduo.lego.v8.view;

import android.graphics.drawable.GradientDrawable;

/**
 * Background of a CSS-style linear gradient: an angle in degrees (0 points up, 90 right, 180
 * down, as in CSS) and a start and end colour, with the corner radii and stroke that
 * GradientDrawable draws. The angle is rounded to the nearest of GradientDrawable's eight
 * orientations.
 */
public class LinearGradientDrawable extends GradientDrawable {

    private static final Orientation[] ORIENTATIONS = {
            Orientation.BOTTOM_TOP, Orientation.BL_TR, Orientation.LEFT_RIGHT, Orientation.TL_BR,
            Orientation.TOP_BOTTOM, Orientation.TR_BL, Orientation.RIGHT_LEFT, Orientation.BR_TL};

    private int startColor;
    private int endColor;

    public LinearGradientDrawable() {
        super();
        setGradientType(LINEAR_GRADIENT);
        setGradient(180);
    }

    public void setGradient(float angle) {
        float normalized = ((angle % 360) + 360) % 360;
        setOrientation(ORIENTATIONS[Math.round(normalized / 45f) % 8]);
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        setColors(new int[]{this.startColor, this.endColor});
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
        setColors(new int[]{this.startColor, this.endColor});
    }
}
