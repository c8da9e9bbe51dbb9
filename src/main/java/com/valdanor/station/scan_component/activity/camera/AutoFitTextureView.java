/*
 * A TextureView that, once given a non-zero ratio, measures itself to the largest size of that
 * aspect ratio that fits inside the offered width and height. If either ratio term is zero, it
 * takes the offered size unchanged.
 */
package com.valdanor.station.scan_component.activity.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * 可以自适应预览画面尺寸的TextureView
 */
public class AutoFitTextureView extends TextureView {
    /**
     * Aspect ratio terms; zero in either one turns ratio fitting off.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);

        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Width-limited case, when full height would need more width than is offered. For 1080
            // by 1920 with ratio 3:4, full height needs 1440 wide, so the view measures 1080 by
            // 1440.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
