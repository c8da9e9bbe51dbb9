/*
 * Converts between bitmaps, YUV buffers and JPEG bytes, writes and deletes image files, and
 * applies a watermark to raw image data. addWaterMark reads compression settings from
 * configuration, hands the image to WaterMarkUtils, and turns the YUV buffer that WaterMarkUtils
 * reports into JPEG bytes through yuvToJpegBytes and yuvToBitmap. saveImageToScene builds a path
 * under a scene directory, can swap in a random name through makeUniqueFileName, and then writes
 * with writeBytesToFile. The other helpers keep no state; most of them guard against null or
 * recycled bitmaps.
 */
package com.valdanor.station;

import android.app.PddActivityThread;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dorridex.station.AddWaterMarkListener;
import com.dorridex.station.WaterMarkUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.util.storage.InternalStorage;
import com.valdanor.station.util.storage.SceneType;
import com.melvetor.android.common.util.IoUtils;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Bitmap,yuv之间的互相转换工具库
 */
public class ImageUtils {

    //*******************************    bitmap to bytes    *******************************//


    public static byte[] toJpegBytes(Bitmap bitmap) {
        // A null or recycled bitmap yields an empty array rather than null. A usable bitmap is
        // encoded at the highest JPEG quality, 100.
        final byte[] bytes = new byte[0];
        if (isBitmapUsable(bitmap)) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();
        }
        return bytes;
    }

    /**
     * 将bitmap转换为压缩后的Jepg图片数据
     */
    public static byte[] toJpegBytesLowQuality(Bitmap bitmap) {
        final byte[] bytes = new byte[0];
        if (isBitmapUsable(bitmap)) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Same as toJpegBytes but at quality 80, which gives smaller output with less detail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            return baos.toByteArray();
        }
        return bytes;
    }

    /**
     * android原生方法，操作复杂度较高
     */
    //*******************************    yuv to bitmap    *******************************//
    public static Bitmap yuvToBitmap(byte[] yuvData, int width, int height) {
        // Each call creates a new RenderScript context, a script and two allocations, and destroys
        // all of them before returning. Nothing is kept between calls, at the cost of the full
        // setup on every call.
        RenderScript rs = RenderScript.create(PddActivityThread.getApplication().getApplicationContext());
        ScriptIntrinsicYuvToRGB script = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // The input is a flat byte buffer sized to the whole YUV array. The output is bound to an
        // ARGB_8888 bitmap of width by height, so these dimensions must describe the data.
        Allocation input = Allocation.createSized(rs, Element.U8(rs), yuvData.length);
        Allocation output = Allocation.createFromBitmap(rs, bitmap);

        input.copyFrom(yuvData);
        script.setInput(input);
        script.forEach(output);

        output.copyTo(bitmap);

        input.destroy();
        output.destroy();
        script.destroy();
        rs.destroy();

        return bitmap;
    }

    /**
     * 将YUV格式的图片数据转换为Jepg图片，
     *
     * @param quality 压缩质量
     */
    public static byte[] yuvToJpegBytes(byte[] yuvData, int width, int height, int quality) {
        Bitmap bitmap = yuvToBitmap(yuvData, width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The intermediate bitmap is recycled right after encoding, because only the JPEG bytes
        // leave this method.
        bitmap.recycle();

        return baos.toByteArray();
    }

    // *******************  bitmap FS  *******************//

    // 判断bitmap是否可用
    public static boolean isBitmapUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    // 将二进制数据写入文件，路径为空时不写入并返回true
    public static boolean writeBytesToFile(String filePath, byte[] bs) {
        boolean writeSuccess = false;
        FileOutputStream stream = null;
        try {
            // An empty path counts as success without writing anything, so callers also get true
            // here, not only after a real write.
            if (TextUtils.isEmpty(filePath)) {
                PLog.i("ImageUtils", "The file path where to save the file is empty.");
                return true;
            }
            stream = new FileOutputStream(filePath);
            stream.write(bs);
            stream.flush();
            writeSuccess = true;
        } catch (IOException e) {
            // Only IOException is caught, and it is logged together with the path. The stream is
            // closed in finally whether or not the write succeeded.
            PLog.e("ImageUtils", Log.getStackTraceString(e) + "\n\t with the filePath: " + filePath);
        } finally {
            IoUtils.closeQuietly(stream);
        }
        return writeSuccess;
    }

    private static String makeUniqueFileName(String oriName) {
        try {
            File file = new File(oriName);
            // When the file exists, the name is replaced by a random UUID plus .jpg in the same
            // directory; for example, a taken dir/a.jpg becomes dir/<uuid>.jpg. If that name also
            // exists, or anything throws, the original path is returned.
            if (file.exists()) {
                PLog.w("ImageUtils", "oriName has repeat: " + oriName);
                File dir = file.getParentFile();
                String fixName = UUID.randomUUID().toString();
                File fixFile = new File(dir, fixName + ".jpg");
                if (fixFile.exists()) {
                    PLog.e("ImageUtils", "fixFile has repeat: " + fixFile);
                    return oriName;
                } else {
                    PLog.i("ImageUtils", "fixFile: " + fixFile.getAbsolutePath());
                    oriName = fixFile.getAbsolutePath();
                }
            }

        } catch (Exception e) {
            PLog.e("ImageUtils", Log.getStackTraceString(e));
        }
        return oriName;
    }

    /**
     * 在IO线程尝试删除指定文件。如果文件不存在，直接返回。
     *
     * @param filePath 文件的绝对路径。
     */
    public static void deleteFileAsync(final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        // The deletion runs later on the IO pool, so this returns before the file is gone and
        // reports no outcome.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "ImageUtils#deleteFile", () -> deleteFileNow(filePath));
    }

    private static void deleteFileNow(String filePath) {
        File file = new File(filePath);
        // Missing paths and directories are skipped. A failed delete is silent, because only
        // success is logged.
        if (!NullSafeOps.safeFileExists(file) || !file.isFile()) {
            return;
        }
        if (SensitiveApiGuard.deleteFile(file)) {
            PLog.i("ImageUtils", "deleteFile:" + filePath + "success！");
        }
    }

    /**
     * 文件是否存在
     *
     * @param filePath 文件绝对路径
     */
    public static boolean isExistingFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        // Returns true only for an existing regular file; an empty path or a directory gives
        // false.
        return NullSafeOps.safeFileExists(file) && file.isFile();
    }

    // 将byte[]保存到文件
    public static String saveImageToScene(final String filename, final byte[] data, SceneType type, boolean testFix) {
        // 文件目录
        String workflowDirPath = InternalStorage.getSceneDir(type, PddActivityThread.getApplication().getApplicationContext()) + File.separator + filename;
        // 文件重名时换用随机文件名
        if (testFix) {
            // Without testFix, an existing file at this path is overwritten by the write below.
            workflowDirPath = makeUniqueFileName(workflowDirPath);
        }
        // Returns null when the write fails, so the path is only returned for a written file.
        if (!writeBytesToFile(workflowDirPath, data)) {
            return null;
        }
        return workflowDirPath;
    }

    // 释放Bitmap
    public static void recycleBitmap(Bitmap bitmap) {
        // Exceptions from recycle are logged and swallowed. Null and already recycled bitmaps are
        // ignored.
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            PLog.e("ImageUtils", e.toString());
        }
    }

    /**
     * 设置imageView的Bitmap
     */
    public static void setImageSafely(ImageView imageView, Bitmap bitmap) {
        try {
            if (imageView != null && bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            PLog.e("ImageUtils", e.toString());
        }
    }

    // 剪裁bitmap
    public static Bitmap cropBitmap(Bitmap bitmap, int height, int width, boolean recycle) {
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            int h = bitmap.getHeight(); //原图的高
            int w = bitmap.getWidth(); //原图的宽
            // Requested sizes are clamped to the source size, and the crop always starts at the
            // top-left corner. For example, an 800x1000 source with width 1200 and height 500
            // becomes an 800x500 crop of the top rows.
            width = width > w ? w : width; // 判断如果要裁减的长度大于真实长度，那么以真实长度为主。
            height = height > h ? h : height;
            // When nothing is trimmed, the original bitmap is returned as is and is not recycled,
            // even if recycle is true.
            if (width != w || height != h) {
                Bitmap image = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                if (recycle) {
                    recycleBitmap(bitmap);
                }
                bitmap = image;
            }
        } catch (Throwable e) {
            // Any Throwable, including out-of-memory, makes the result null.
            bitmap = null;
            PLog.e("ImageUtils", e.toString());
        }
        return bitmap;
    }

    // 截取View的Bitmap
    public static Bitmap captureViewBitmap(View view) {
        if (view == null) {
            return null;
        }
        view.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the view take its own preferred size, and the layout call moves it
        // to the origin. This re-lays out the view itself, not a copy.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        Bitmap bitmap = null;
        if (cacheBitmap != null) {
            // The drawing cache is destroyed below, so the bitmap is copied first; the caller owns
            // the copy.
            bitmap = Bitmap.createBitmap(cacheBitmap); //拷贝图片开销大
        }
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        return bitmap;
    }

    public static byte[] addWaterMark(byte[] imageData, int w, int h, int rotation, String waterMarkInfo) {
        PLog.i("ImageUtils", "addWaterMark image: " + (imageData == null));
        if (imageData == null) {
            return null;
        }
        try {
            // Settings come from this JSON value. An empty value, or one that parses to null,
            // falls back to d1Value 36, sample 10, targetWh 1280 and compressQuality 75. Any
            // exception during parsing reaches the outer catch and gives null.
            String waterMarkConfig = Configuration.getInstance().getConfiguration("station_ocr.water_mark_param", "");
            ImageCompressConfig imageCompressConfig = null;
            if (!TextUtils.isEmpty(waterMarkConfig)) {
                imageCompressConfig = JSONFormatUtils.fromJson(waterMarkConfig, ImageCompressConfig.class);
            }
            if (imageCompressConfig == null) {
                imageCompressConfig = new ImageCompressConfig();
                imageCompressConfig.d1Value = 36;
                imageCompressConfig.sample = 10;
                imageCompressConfig.targetWh = 1280;
                imageCompressConfig.compressQuality = 75;
            }
            final ImageCompressConfig finalConfig = imageCompressConfig;
            PLog.i("ImageUtils", "addWaterMark sample: " + imageCompressConfig.sample);
            // The one-element array lets the listener store its result. The array is read as soon
            // as addWaterMark returns, so only output delivered by then is returned; otherwise the
            // result is null.
            final byte[][] compressImage = {null};
            //同步添加水印
            synchronized (WaterMarkUtils.class) {
                // Locking on the WaterMarkUtils class serializes the calls made through this
                // method, and also any other code that takes the same lock.
                WaterMarkUtils.addWaterMark(
                        imageData,
                        imageData.length,
                        w,
                        h,
                        imageCompressConfig.targetWh,
                        3,
                        rotation,
                        imageCompressConfig.sample,
                        imageCompressConfig.d1Value,
                        waterMarkInfo,
                        new AddWaterMarkListener() {
                            @Override
                            public void onAdd(byte[] buf, int format, int wth, int hgt) {
                                PLog.i("ImageUtils", "addWater onAdd: " + (buf == null) + ", format:" + format + ", width:" + wth + ", height:" + hgt);
                                // Only a non-null buffer with positive width and height and a
                                // non-negative format is converted, at the configured quality. A
                                // conversion failure is logged and leaves the result null.
                                if (buf != null && wth > 0 && hgt > 0 && format >= 0) {
                                    try {
                                        compressImage[0] = yuvToJpegBytes(buf, wth, hgt, finalConfig.compressQuality);
                                    } catch (Exception e) {
                                        PLog.e("ImageUtils", "compress yuv error: " + NullSafeOps.safeExceptionMessage(e));
                                    }
                                }
                            }
                        }
                );
            }
            return compressImage[0];
        } catch (Exception e) {
            PLog.e("ImageUtils", "addWater error: " + NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }
}
