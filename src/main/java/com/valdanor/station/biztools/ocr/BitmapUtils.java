/*
 * Copies a bitmap's pixels into a new byte array sized by getByteCount, keeping the bitmap's own
 * pixel layout. Any throwable, such as the one a null bitmap raises, is logged and null is
 * returned, which the OCR callers treat as no input.
 */
package com.valdanor.station.biztools.ocr;

import android.graphics.Bitmap;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.nio.ByteBuffer;

public class BitmapUtils {
    /**
     * 用作OCR检测
     */
    public static byte[] getBitmapBytes(Bitmap bitmap) {
        byte[] yuvImage = null;
        try {
            // 初始化一块空间
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            // 把bitmap数据放到这个buffer中
            bitmap.copyPixelsToBuffer(byteBuffer);
            // 现在这个buffer就有数据了，把缓冲区转换成一个字节数组
            yuvImage = byteBuffer.array();
            // 清空缓冲区
            byteBuffer.clear();
        } catch (Throwable th) {
            PLog.i("PDD.OcrTools", "getImagePixels," + NullSafeOps.safeThrowableMessage(th));
        }
        return yuvImage;
    }
}
