/*
 * FrameLayout that decides, per gesture, whether to keep touches or leave them to children by how
 * opaque its own drawing is at the touch point. dispatchTouchEvent samples that point at
 * ACTION_DOWN (0) or ACTION_OUTSIDE (4) and stores the result, which onInterceptTouchEvent
 * returns; a transparent point makes this container intercept.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class LegoWebContainerView extends FrameLayout {

    protected boolean interceptTouch = false;

    public float alphaThreshold = 0;

    private Bitmap thresholdBitmap;

    public LegoWebContainerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public LegoWebContainerView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    private boolean isPixelTransparent(View view, int x, int y) {
        boolean transparent = true;
        // A threshold of 255 or more makes every point transparent, and a negative one makes none
        // transparent, without drawing.
        if (getAlphaThresholdHex() >= 255) {
            return true;
        }
        if (getAlphaThresholdHex() < 0) {
            return false;
        }
        try {
            // A single 1x1 bitmap is reused and erased between samples; shifting the canvas by
            // (-x, -y) puts the touched point at pixel (0, 0). If drawing fails, the point counts
            // as transparent.
            if (thresholdBitmap == null) {
                thresholdBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                thresholdBitmap.eraseColor(0);
            }
            Canvas canvas = new Canvas(thresholdBitmap);
            canvas.translate((float) (-x), (float) (-y));
            view.draw(canvas);
            if (Color.alpha(thresholdBitmap.getPixel(0, 0)) > getAlphaThresholdHex()) {
                transparent = false;
            }
        } catch (Exception ignore) {
        }
        return transparent;
    }

    private int getAlphaThresholdHex() {
        // The 0–1 fraction is scaled to 0–255 by truncation and capped: 0.5 gives 127, and 1.2
        // gives 255.
        int i = (int) (alphaThreshold * 255);
        return i > 255 ? 255 : i;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == 0 || action == 4) {
            interceptTouch = isPixelTransparent(this, (int) motionEvent.getX(), (int) motionEvent.getY());
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return interceptTouch;
    }

    public void setAlphaThreshold(float f) {
        alphaThreshold = f;
    }
}
