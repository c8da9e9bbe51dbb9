/*
 * Image view that dims to pressAlpha (0.7 by default) while pressed and returns to full opacity
 * when released.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ImagePressStateView extends AppCompatImageView {
    private float pressAlpha = 0.7f;

    public ImagePressStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePressStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getPressedAlpha() {
        return pressAlpha;
    }

    /**
     * Alpha is set on every press change, overwriting any alpha set elsewhere; a new pressedAlpha
     * takes effect on the next press.
     */
    @Override
    public void setPressed(boolean pressed) {
        if (pressed) {
            setAlpha(pressAlpha);
        } else {
            setAlpha(1.0f);
        }
        super.setPressed(pressed);
    }

    public void setPressedAlpha(float pressedAlpha) {
        this.pressAlpha = pressedAlpha;
    }
}
