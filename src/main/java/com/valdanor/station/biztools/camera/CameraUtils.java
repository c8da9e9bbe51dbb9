/*
 * Converts a camera VideoFrame into an upright Bitmap by way of an in-memory JPEG, and writes a
 * Bitmap as a time-stamp-named JPEG file into a given directory. The two static methods don't call
 * each other.
 */
package com.valdanor.station.biztools.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;

public class CameraUtils {
    /**
     * Reads the frame's bytes as NV21, compresses them to a JPEG in memory, decodes that back into
     * a Bitmap and rotates it by the frame's rotation. Any exception is logged and the bitmap as
     * it stands at that point is returned. That is null if decoding never succeeded, and the
     * unrotated bitmap if only the rotation step threw.
     */
    public static Bitmap getBitmapFromFrame(VideoFrame videoFrame) {
        Bitmap bitmap = null;
        ByteArrayOutputStream out = null;
        try {
            ((Buffer) videoFrame.getBuffer()).rewind();
            // The frame's buffer is direct: Android backs it with an array, a JVM host doesn't, and
            // there its bytes are copied out.
            byte[] data = videoFrame.getBuffer().hasArray() ? videoFrame.getBuffer().array()
                    : new byte[videoFrame.getBuffer().remaining()];
            if (!videoFrame.getBuffer().hasArray()) {
                videoFrame.getBuffer().get(data);
            }
            // Width and height must match the buffer layout. NV21 holds width*height*3/2 bytes,
            // for example 460800 bytes for 640x480.
            final YuvImage image = new YuvImage(
                data, ImageFormat.NV21,
                videoFrame.getWidth(), videoFrame.getHeight(), null);
            out = new ByteArrayOutputStream();
            // YuvImage offers JPEG compression rather than a Bitmap, so the whole frame rectangle
            // is compressed at quality 80 and decoded again on the next line.
            image.compressToJpeg(new Rect(0, 0, videoFrame.getWidth(), videoFrame.getHeight()), 80, out);
            bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            Matrix matrix = new Matrix();
            matrix.setRotate(videoFrame.getRotation());
            // A rotation of 90 or 270 swaps the sides, so 640x480 becomes 480x640. Passing true
            // filters the resampled pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            out.close();
        } catch (Exception e) {
            PLog.i("CameraUtils", Log.getStackTraceString(e));
        }
        return bitmap;
    }

    /**
     * 保存bitmap到本地
     * @param bitmap 要保存的图片
     * @return 保存的图片路径
     */
    public static String saveBitmap(Bitmap bitmap, File file, int quality) {
        // The empty string is the failure result. It is returned when the target isn't an existing
        // directory, or when writing the file throws.
        String path = "";
        PLog.i("CameraUtils", "saveBitmap path: " + file);
        try {
            if (!file.isDirectory()) {
                PLog.e("CameraUtils", "saveBitmap path isn't exist");
                return path;
            }
            // The file name is the current local time stamp with a .jpg suffix, placed inside the
            // given directory.
            File fileName = new File(file, TimeStamp.getRealLocalTimeV2() + ".jpg");
            // The path is set before writing and cleared again if the write fails.
            path = fileName.getAbsolutePath();
            PLog.i("CameraUtils", "save pic path:" + path);
            try (FileOutputStream fos = new FileOutputStream(fileName)) {
                // The quality value goes straight to JPEG compression, whose accepted range is 0
                // to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
                fos.close();
                PLog.i("CameraUtils", "The picture is save to your phone!");
            } catch (Exception e) {
                PLog.e("CameraUtils", Log.getStackTraceString(e));
                path = "";
            }
        } catch (Exception ignore) {
        }
        return path;
    }
}
