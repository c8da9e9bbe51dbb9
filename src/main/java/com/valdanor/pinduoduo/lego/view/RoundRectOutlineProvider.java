package com.valdanor.pinduoduo.lego.view;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The outline a lego view casts its shadow from: the view's bounds inside its border, moved down
 * by the shadow's y offset, with rounded corners.
 */
@TargetApi(21)
public class RoundRectOutlineProvider extends ViewOutlineProvider {
    private final int borderRadius;
    private final float borderWidth;
    private final int shadowOffsetY;

    public RoundRectOutlineProvider(int borderRadius, float borderWidth, int shadowRadius, int shadowOffsetY) {
        this.borderRadius = borderRadius;
        this.borderWidth = borderWidth;
        this.shadowOffsetY = shadowOffsetY;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        int inset = (int) borderWidth;
        outline.setRoundRect(inset, inset + shadowOffsetY, view.getWidth() - inset,
                view.getHeight() - inset + shadowOffsetY, borderRadius);
    }
}
