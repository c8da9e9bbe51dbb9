package com.valdanor.pinduoduo.amui.flexibleview.render;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Draws a flexible view's background: the view's own background colour with its top corners
 * rounded by their own radii (pixels). Changing a radius redraws the background at once.
 */
public class FlexibleRender {

    private final View view;
    private float topLeftRadius;
    private float topRightRadius;

    public FlexibleRender(View view) {
        this.view = view;
    }

    public void setTopLeftRadius(float radius) {
        topLeftRadius = radius;
        apply();
    }

    public void setTopRightRadius(float radius) {
        topRightRadius = radius;
        apply();
    }

    private float[] getCornerRadii() {
        return new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, 0, 0, 0, 0};
    }

    private void apply() {
        Drawable background = view.getBackground();
        GradientDrawable shape;
        if (background instanceof GradientDrawable) {
            shape = (GradientDrawable) background.mutate();
        } else {
            shape = new GradientDrawable();
            if (background instanceof ColorDrawable) {
                shape.setColor(((ColorDrawable) background).getColor());
            }
        }
        shape.setCornerRadii(getCornerRadii());
        view.setBackground(shape);
    }
}
