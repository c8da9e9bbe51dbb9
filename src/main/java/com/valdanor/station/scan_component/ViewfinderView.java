/*
 * Darkens everything outside a fixed frame rectangle, draws white L-shaped corners just outside
 * it, and, when enabled, moves a fading scan-line bitmap down inside it. The frame is read once
 * from XML attributes in the constructor and never changes. onDraw paints the mask, the corners
 * and the line, then schedules its own redraw of the frame area plus a 6px margin 40ms later, so
 * the animation keeps itself going while the view is drawn.
 */
package com.valdanor.station.scan_component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation.
 */
public final class ViewfinderView extends View {

    private final Paint cornerPaint;
    private final int maskColor;

    /**
     * Frame edges in pixels: left, top and bottom are dp values from the view's origin, while
     * right is the display width minus a dp inset.
     */
    private int frameLeft;
    private int frameTop;
    private int frameBottom;
    private int frameRight;

    private Rect frameRect;
    private boolean scanLineEnabled;

    private Bitmap scanBitmap;
    /**
     * Current top of the scan line in pixels; 0 means not started, and the value persists across
     * draws.
     */
    private int scanLineY;
    /**
     * Pixels per frame, not dp; at one frame per 40ms that is 500px per second.
     */
    private final int scanStep = 20;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //初始化边框坐标
        readStyledAttributes(context, attrs);
        // Without attributes every edge stays 0 and the line stays disabled, giving an empty
        // rectangle at the origin.
        frameRect = new Rect(frameLeft, frameTop, frameRight, frameBottom);

        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.station_black_40);
        scanBitmap = BitmapFactory.decodeResource(resources, R.drawable.scanner_line);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewfinderView);
            // The defaults are 12, 12, 64 and 320dp; at 3px per dp on a 1080px display they give
            // left 36, right 1044, top 192 and bottom 960.
            frameLeft = ScreenUtil.dip2px(a.getInteger(R.styleable.ViewfinderView_frame_left, 12));
            frameRight = ScreenUtil.getDisplayWidth(getContext()) -
                    ScreenUtil.dip2px(a.getInteger(R.styleable.ViewfinderView_frame_right, 12));
            frameTop = ScreenUtil.dip2px(a.getInteger(R.styleable.ViewfinderView_frame_top, 64));
            frameBottom = ScreenUtil.dip2px(a.getInteger(R.styleable.ViewfinderView_frame_bottom, 320));
            scanLineEnabled = a.getBoolean(R.styleable.ViewfinderView_scan_line_enable, true);
            a.recycle();
        }
    }

    /**
     * 绘制取景边框四角
     * ____ ___
     * |    |
     * |
     * |
     * ----
     */

    private void drawCorners(Canvas canvas, Rect frame) {
        // Each corner is two 4dp-thick, 16dp-long bars laid just outside the frame edges and
        // overlapping in a square at the corner.
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.FILL);
        //四个边角
        int cornerWidth = ScreenUtil.dip2px(4);
        int cornerLength = ScreenUtil.dip2px(16);
        //左上角
        canvas.drawRect(frame.left - cornerWidth, frame.top,
                frame.left, frame.top + cornerLength, cornerPaint);
        canvas.drawRect(frame.left - cornerWidth, frame.top - cornerWidth,
                frame.left + cornerLength, frame.top, cornerPaint);

        //右上角
        canvas.drawRect(frame.right, frame.top,
                frame.right + cornerWidth, frame.top + cornerLength, cornerPaint);
        canvas.drawRect(frame.right - cornerLength, frame.top - cornerWidth,
                frame.right + cornerWidth, frame.top, cornerPaint);
        //左下角
        canvas.drawRect(frame.left - cornerWidth, frame.bottom - cornerLength,
                frame.left, frame.bottom, cornerPaint);
        canvas.drawRect(frame.left - cornerWidth, frame.bottom,
                frame.left + cornerLength, frame.bottom + cornerWidth, cornerPaint);
        //右下角
        canvas.drawRect(frame.right, frame.bottom - cornerLength,
                frame.right + cornerWidth, frame.bottom, cornerPaint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom,
                frame.right + cornerWidth, frame.bottom + cornerWidth, cornerPaint);
    }

    private void drawScanLine(Canvas canvas, Rect frame) {

        Paint paint = new Paint();
        int startLineY = frame.top + ScreenUtil.dip2px(10);
        if (scanLineY == 0) {
            scanLineY = startLineY;
        }

        // The check runs before the step, so the line restarts at the top once it reaches 30dp
        // above the frame bottom.
        if (scanLineY >= frame.bottom - ScreenUtil.dip2px(30)) {
            scanLineY = startLineY;
        } else {
            scanLineY += scanStep;
        }

        //绘制扫描线
        int MIDDLE = ScreenUtil.dip2px(23);

        //渐变
        int totalLineH = frame.bottom - frame.top - ScreenUtil.dip2px(40);
        int currentLineH = scanLineY - startLineY;

        // Alpha fades in over the first 30% of the run and out past 80%, staying opaque in
        // between; with a frame from 192 to 960 at 3px per dp the run is 648px, so 97px down gives
        // 0.15 and paint alpha 127.
        float alpha = currentLineH * 1.0f / totalLineH;
        if (alpha < 0.3) {
            int alphaInt = (int) (alpha * 255 / 0.3);
            alphaInt = alphaInt > 255 ? 255 : alphaInt;
            paint.setAlpha(alphaInt);
        }
        if (alpha > 0.8) {
            int alphaInt = (int) ((1.0f - alpha) * 255 / 0.2);
            alphaInt = alphaInt < 0 ? 0 : alphaInt;
            paint.setAlpha(alphaInt);
        }

        //目标区域
        Rect scanDestRect = new Rect(
                frame.left,
                scanLineY,
                frame.right,
                scanLineY + MIDDLE);

        // A null source rectangle stretches the whole bitmap to the frame width and a 23dp height.
        canvas.drawBitmap(scanBitmap, null, scanDestRect, paint);

    }

    /**
     * 获取取景框
     */
    public Rect getFrameCenterVertical() {
        // Returns the same mutable Rect that onDraw uses, so changes made by a caller alter what
        // is drawn.
        return frameRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frameRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        cornerPaint.setColor(maskColor);
        // The mask is four bands: above, left of, right of and below the frame; the right and
        // bottom bands start one pixel past the frame's right and bottom edges.
        canvas.drawRect(0, 0, width, frameRect.top, cornerPaint);
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, cornerPaint);
        canvas.drawRect(frameRect.right + 1, frameRect.top, width,
                frameRect.bottom + 1, cornerPaint);
        canvas.drawRect(0, frameRect.bottom + 1, width, height, cornerPaint);

        //绘制边框四角
        drawCorners(canvas, frameRect);

        if (scanLineEnabled) {
            drawScanLine(canvas, frameRect);
        }

        //相机预览界面大小可能是全屏，只需要更新局部界面
        postInvalidateDelayed(40,
                frameRect.left - 6,
                frameRect.top - 6,
                frameRect.right + 6,
                frameRect.bottom + 6);
    }
}
