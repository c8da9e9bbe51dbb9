package com.valdanor.pinduoduo.glide.pdic;

import android.graphics.Bitmap;

public class PdicDecoder implements PdicFrameSource {

    /**
     * 获取PDIC信息
     *
     * @param pdicContent byte[]
     * @return int[3] => width, height, hasAlpha
     */
    @Override
    public native int[] getPdicInfo(byte[] pdicContent);

    /**
     * 渲染帧图片到bitmap
     *
     * @param pdicContent    pdic字节数组
     * @param precessNum     预览帧
     * @param bitmap         绘制到bitmap
     * @param inPreferred    渲染参数
     */
    @Override
    public native int renderFrame(byte[] pdicContent, int precessNum, Bitmap bitmap, int inPreferred);



    /**
     * Native decode of the given frame number straight into a new Bitmap.
     */
    public native Bitmap decodeBytesArray(byte[] pdicContent,int num);

    /**
     * 设置AB开关
     * @param ab AB值
     */
    public native void setAb(int ab);
}
