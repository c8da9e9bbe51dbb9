/*
 * SurfaceView that, once a positive aspectRatio is set, enlarges one measured side so height over
 * width matches it; a ratio of zero keeps the default size.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.valdanor.core.log.Logger;

public class CaptureSurfaceView extends SurfaceView {
    private float aspectRatio = 0.0f;

    public CaptureSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // For 1000x1000 and ratio 2, adjustW is 500, below w, so h becomes 2000; with ratio 0.5, w
        // becomes 2000 instead.
        if (aspectRatio > 0) {
            int adjustH = (int) (w * aspectRatio);
            int adjustW = (int) (h * 1.0f / aspectRatio);
            if (adjustW < w) {
                h = adjustH;
            } else {
                w = adjustW;
            }

        }
        setMeasuredDimension(w, h);
        Logger.i("CaptureSurfaceView", "OnMeasure after w " + w + " h " + h);
    }


    /**
     * Requests layout so onMeasure applies the new ratio.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }
}
