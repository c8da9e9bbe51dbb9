package com.valdanor.pinduoduo.glide.pdic;

import android.graphics.Bitmap;

public interface PdicFrameSource {

    /**
     * 获取PDIC信息
     * @param pdicContent byte[]
     * @return int[3] => width, height, hasAlpha
     */
    int[] getPdicInfo(byte[] pdicContent);

    /**
     * 渲染帧图片到bitmap
     *
     * @param pdicContent pdic字节数组
     * @param precessNum  预览帧
     * @param bitmap      绘制到bitmap
     * @param inPreferred 渲染参数
     */
    int renderFrame(byte[] pdicContent, int precessNum, Bitmap bitmap, int inPreferred);
}
