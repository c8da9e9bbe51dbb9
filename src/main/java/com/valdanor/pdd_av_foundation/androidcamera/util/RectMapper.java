/*
 * Maps rectangles from a source frame into preview and view coordinates. mapPreviewRect sends both
 * corners of a rectangle through mapPoint, which fits the source inside the target, centers it and
 * then rotates by 90 or 270 degrees. It then stretches the result from the target size onto a
 * viewport with a Matrix.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Size;

/**
 * Transform a rect according to rotation
 */
public class RectMapper {

    /**
     * 第一步是将坐标缩放到目标尺寸，第二步是将结果映射到ViewPort上
     */
    public static Rect mapPreviewRect(Rect toRect, Size from, Size to, Rect ViewPort, int ratation) {
        // Rotation values other than 90 and 270, 180 included, leave the axes unrotated in
        // mapPoint.
        Rect toResizedRect = mapRectToPreview(toRect,from, to, ratation);
        // FILL scales x and y separately; a 720x1280 target mapped onto a 1080x1920 viewport
        // scales both by 1.5.
        return mapRectWithFit(toResizedRect, new Rect(0, 0, to.getWidth(), to.getHeight()), ViewPort, Matrix.ScaleToFit.FILL);
    }

    /**
     * 映射矩形的两个角点，并重新排列为left<=right, top<=bottom
     */
    public static Rect mapRectToPreview(Rect toRect, Size from, Size to, int ration) {

        int[] x1y1 = mapPoint(toRect.left, toRect.top, from, to, ration);
        int[] x2y2 = mapPoint(toRect.right, toRect.bottom, from, to, ration);

        // Rotation can swap which mapped corner is smaller, so each side takes the minimum or
        // maximum of the two.
        int left = x1y1[0] < x2y2[0] ? x1y1[0] : x2y2[0];
        int right = x1y1[0] > x2y2[0] ? x1y1[0] : x2y2[0];
        int top = x1y1[1] < x2y2[1] ? x1y1[1] : x2y2[1];
        int bottom = x1y1[1] > x2y2[1] ? x1y1[1] : x2y2[1];


        return new Rect(left, top, right, bottom);
    }

    /**
     * 源尺寸按等比例缩放到目标尺寸内, 并居中
     *
     * @param from 源尺寸
     * @param to   目标尺寸
     */
    public static int[] mapPoint(double x, double y, Size from, Size to, int ration) {
        int[] result = new int[2];
        int toWidth = to.getWidth(), toHeight = to.getHeight();
        // For 90 and 270, the fit uses the target with width and height swapped, because the
        // rotation below turns it back.
        if (ration == 90 || ration == 270) {
            toWidth = to.getHeight();
            toHeight = to.getWidth();
        }
        double scale, offsetX = 0, offsetY = 0;
        // Cross-multiplying compares the aspect ratios without division. For a 1000x500 source in
        // a 200x200 target, 200000 exceeds 100000, so scale is 5 and offsetY is 50, and point
        // (500, 250) maps to (100, 100).
        if (from.getWidth() * toHeight > from.getHeight() * toWidth) {
            scale = from.getWidth() * 1.0 / toWidth;
            offsetY = (toHeight - from.getHeight() / scale) / 2;
        } else {
            scale = from.getHeight() * 1.0 / toHeight;
            offsetX = (toWidth - from.getWidth() / scale) / 2;
        }

        double outX = x / scale + offsetX;
        double outY = y / scale + offsetY;
        if (ration == 90) {
            //x'=y, y'=height-x
            double tmp = outX;
            outX = outY;
            outY = to.getHeight() - tmp;
        } else if (ration == 270) {
            //x'=width-y, y'=x
            double tmp = outY;
            outY = outX;
            outX = to.getWidth() - tmp;
        }
        // The cast truncates toward zero rather than rounding.
        result[0] = (int) outX;
        result[1] = (int) outY;
        return result;
    }

    /**
     * 将srcRect从fromRect坐标系按scaleToFit映射到toRect坐标系
     */
    public static Rect mapRectWithFit(Rect srcRect, Rect fromRect, Rect toRect, Matrix.ScaleToFit scaleToFit) {
        Matrix drawMatrix = new Matrix();
        // setRectToRect builds the scale and translation from fromRect onto toRect; mapRect then
        // yields the bounding box of the mapped rectangle.
        drawMatrix.setRectToRect(toRectF(fromRect), toRectF(toRect), scaleToFit);

        RectF dstRect = new RectF();
        drawMatrix.mapRect(dstRect, toRectF(srcRect));
        return toRect(dstRect);
    }

    private static RectF toRectF(Rect r) {
        return new RectF(r.left, r.top, r.right, r.bottom);
    }

    private static Rect toRect(RectF r) {
        Rect rect = new Rect();
        // Each edge is rounded to the nearest integer, unlike the truncation in mapPoint.
        rect.left = Math.round(r.left);
        rect.top = Math.round(r.top);
        rect.right = Math.round(r.right);
        rect.bottom = Math.round(r.bottom);
        return rect;

    }
}
