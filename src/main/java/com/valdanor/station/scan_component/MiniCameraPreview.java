/*
 * A camera preview TextureView that, when both ratio fields are non-zero, enlarges one side so the
 * view keeps that width:height ratio while covering the offered space. With either ratio field at
 * 0, it simply takes the offered size.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 按宽高比测量的相机预览 TextureView
 */
public class MiniCameraPreview extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public MiniCameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: ratio 4:3 with a 1080x1920 spec gives 1080 < 1920*4/3 = 2560, so it
            // measures 2560x1920, wider than offered. Integer division truncates both branches.
            if (width < height * ratioWidth / ratioHeight)
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            else
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }

}
