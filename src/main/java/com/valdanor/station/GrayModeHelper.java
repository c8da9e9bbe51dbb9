/*
 * Turns a view and its whole subtree gray by giving it a hardware layer whose paint carries a
 * zero-saturation color filter. setGrayMode is the only entry point: it returns early unless a
 * feature flag is on, builds the shared paint lazily on the first enable, and then attaches or
 * clears that paint.
 */
package com.valdanor.station;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import com.valdanor.core.ab.AbTest;

/**
 * 灰色模式辅助工具类
 * <p>
 * 使用Android标准的Paint和ColorMatrix实现View层级的灰色滤镜效果。
 * 通过设置View的LAYER_TYPE_HARDWARE，使得View内所有子View的绘制
 * 都会被应用颜色滤镜，从而实现整个View树的灰度效果。
 */
public class GrayModeHelper {

    /**
     * 灰色绘制画笔（复用，避免重复创建）
     */
    private static Paint grayPaint;

    /**
     * 设置灰色模式
     * <p>
     * 实现原理：
     * 1. 创建ColorMatrix设置饱和度为0（完全去色）
     * 2. 通过ColorMatrixColorFilter应用到Paint
     * 3. 设置View的LAYER_TYPE_HARDWARE
     * 4. 这样View及其所有子View的绘制都会被应用颜色滤镜
     *
     * @param view 要设置灰色模式的View
     * @param enable true-启用灰色模式，false-关闭灰色模式
     */
    public static void setGrayMode(View view, boolean enable) {
        // A null view or an off flag leaves the view untouched, so turning gray mode off also does
        // nothing while the flag is off.
        if (view == null || !AbTest.isTrue("ab_station_gray_mode_2370", false)) {
            return;
        }
        
        // The paint is created once and shared by every view that enables gray mode; the disable
        // branch never needs it.
        if (enable && grayPaint == null) {
            createGrayPaint();
        }

        if (enable) {
            // 启用灰色模式：设置灰色画笔
            view.setLayerType(View.LAYER_TYPE_HARDWARE, grayPaint);
        } else {
            // 关闭灰色模式：恢复正常绘制
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * 创建灰色画笔
     * <p>
     * 使用饱和度为0的ColorMatrix，将彩色图像转换为灰度图像
     */
    private static void createGrayPaint() {
        ColorMatrix colorMatrix = new ColorMatrix();
        
        // 设置饱和度为0，实现完全去色（灰度效果）
        // 饱和度0 = 灰色，饱和度1 = 原图，饱和度>1 = 更鲜艳
        colorMatrix.setSaturation(0f);

        // 创建画笔并应用颜色滤镜
        grayPaint = new Paint();
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }
}
