/*
 * Turns an image file or an in-memory Bitmap into encoded bytes within the limits in
 * ImageCompressConfig. compressFile decodes through decodeScaled: it reads the bounds, optionally
 * sets an inSampleSize, optionally applies a Matrix downscale, then applies EXIF rotation.
 * compressBitmap goes through scaleBitmap, which does a Matrix downscale plus a rotation the
 * caller gives. Both encode at the main quality. If the bytes exceed limitFileLength and overflow
 * is not allowed, they rescale from the source to subLimitResolution and encode at the sub
 * quality. The result is then rejected unless forceCompress is set. Output bytes, sizes and error
 * state live in fields, so an instance reflects its latest call, except hasError, which stays set.
 */
package com.valdanor.station.util.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.BitmapScaleUtil;
import com.valdanor.station.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 图片压缩处理器
 */
public class ImageCompressProcessor {

    private Context context;
    private ImageCompressConfig config;

    /**
     * 图像压缩结果
     */
    private byte[] compressedData;
    /**
     * 压缩图片后的宽
     */
    private int compressedWidth;

    /**
     * 压缩图片后的高
     */
    private int compressedHeight;

    /**
     * Set only by setError and never cleared, so one failure leaves hasError true for all later
     * calls on this instance.
     */
    private boolean hasError = false;
    private String errorMessage;
    /**
     * Gets enter_compress_twice=true whenever a second-stage pass runs.
     */
    private HashMap<String, String> extraReport = new HashMap<>();
    /**
     * File length in bytes for compressFile; getByteCount()/8 for compressBitmap.
     */
    private long originalSize;
    private SampleSizeCalculator sampleSizeCalculator;
    /**
     * Overwritten from the source each time decodeScaled or scaleBitmap runs, including the second
     * pass.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * Always uses DefaultSampleSizeCalculator. Config getters are called at each use, so setter
     * changes made later on the same config take effect on the next call.
     */
    public ImageCompressProcessor(Context context, ImageCompressConfig config){
        this.context = context;
        this.config = config;
        sampleSizeCalculator = new DefaultSampleSizeCalculator();
    }

    /**
     * 获取图片文件的旋转角度
     *
     * @param path 图片文件路径
     */
    public static int getImageFileRotation(String path) {
        // Only the three plain rotation orientations give non-zero angles. Mirrored or transposed
        // EXIF values fall to default and give 0. Any failure to open or read the file also gives
        // 0 after logging.
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int attributeInt = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (attributeInt) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotation = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLog.w("ImageCompressProcessor", "getImageFileRotation error " + e);
        }

        return rotation;
    }

    /**
     * Adds target only when it is a different object from source, so bitmapList collects the
     * bitmaps made while scaling, not the caller's input.
     */
    private void trackBitmap(Bitmap source, Bitmap target, List<Bitmap> bitmapList) {
        if (source == target) {
            return;
        }
        bitmapList.add(target);
    }

    /**
     * Gives 0 for a missing path or a directory, so originalSize is 0 in those cases.
     */
    private long getFileLength(String filePath) {
        File file = new File(filePath);
        return NullSafeOps.safeFileExists(file) && file.isFile() ? file.length() : 0;
    }

    /**
     * Only scales source through BitmapScaleUtil.scale to limitResolution; it does not rotate.
     * With shortEdge true it recycles source afterwards, so the caller must then use only the
     * returned bitmap.
     */
    @Deprecated
    private Bitmap rotateBitmap(Bitmap source, int limitResolution, boolean shortEdge) {
        Bitmap bitmap = BitmapScaleUtil.scale(source, limitResolution);
        if (shortEdge && null != source && !source.isRecycled()) {
            source.recycle();
        }
        return bitmap;
    }

    /**
     * Also logs at error level. An empty path or unusable bitmap returns an empty array without
     * calling this, so hasError tells real failures from skipped input.
     */
    private void setError(final String errorMsg) {
        hasError = true;
        errorMessage = errorMsg;
        PLog.e("ImageCompressProcessor", errorMsg);
    }

    /**
     * Returns encoded bytes, or an empty array on failure. Example with defaults: a 4000x3000 file
     * is decoded with its long edge at most 1920 and encoded at quality 75. If the result exceeds
     * 307200 bytes, the file is decoded again at 1280 and encoded at 60, and an empty array is
     * returned if it is still over unless forceCompress is set.
     */
    public byte[] compressFile(String filePath) {
        byte[] currentBuffer;
        if (TextUtils.isEmpty(filePath)) {
            return new byte[0];
        } else {
           originalSize = getFileLength(filePath);
        }

        int limitResolution = config.getLimitResolution();
        Bitmap bitmap = decodeScaled(filePath, limitResolution);
        if (bitmap == null) {
            setError("Scale Image Error");
            return new byte[0];
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long imageMaxSize = config.getLimitFileLength();
        bitmap.compress(config.getCompressFormat(), config.getCompressQuality(), outputStream);
        // The second pass runs only when the bytes are over the limit and overflow is not allowed.
        // With allowSizeOver true, both this pass and the later rejection are skipped.
        if (outputStream.toByteArray().length > imageMaxSize && !config.isAllowSizeOver()) {

            PLog.i("ImageCompressProcessor", "Enter Sub Compress current length is " + outputStream.toByteArray().length + " limit length " + imageMaxSize);
            // Empties the stream so the second encoding replaces the first instead of being
            // appended to it.
            outputStream.reset();
            // The first bitmap is recycled before the file is decoded again, so two decodes are
            // not held at once. The second pass starts from the file, not from this bitmap.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = decodeScaled(filePath, config.getSubLimitResolution());
            if (bitmap == null) {
                setError("Second stage Scale Image Error");
                PLog.e("ImageCompressProcessor", "Second stage Scale Image Error");
                return new byte[0];
            }
            bitmap.compress(config.getCompressFormat(), config.getSubCompressQuality(), outputStream);
            NullSafeOps.safeHashMapPut(extraReport, "enter_compress_twice", "true");
        }

        PLog.i("ImageCompressProcessor", " current length is " + outputStream.toByteArray().length + " limit length " + imageMaxSize);
        // With forceCompress, over-limit second-pass bytes are returned instead of failing.
        // Without allowSizeOver, the size is checked again here.
        if (!config.isForceCompress() && (outputStream.toByteArray().length > imageMaxSize && !config.isAllowSizeOver())) {
            setError("Image Too large");
            return new byte[0];
        }

        compressedData = outputStream.toByteArray();
        // Dimensions are read here, before the bitmap is recycled below.
        compressedWidth = bitmap.getWidth();
        compressedHeight = bitmap.getHeight();
        PLog.d("ImageCompressProcessor", "The After Width " + compressedWidth + " After Height " + compressedHeight);

        if ((null != bitmap) && (!bitmap.isRecycled())) {
            bitmap.recycle();
        }

        currentBuffer = compressedData;
        if (null == currentBuffer) {
            setError("Compress Image Error");
            currentBuffer = new byte[0];
        }
        return currentBuffer;
    }

    /**
     * The caller's bitmap is not recycled here. Each new bitmap from scaling or rotation goes into
     * bitmapList, including the one encoded last, so the caller handles their lifetime.
     */
    public byte[] compressBitmap(Bitmap bitmap, int degrees, List<Bitmap> bitmapList) {
        byte[] currentBuffer;
        if (!ImageUtils.isBitmapUsable(bitmap)) {
            return new byte[0];
        } else {
            // For example, a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes, so this stores 500000.
            originalSize = bitmap.getByteCount() / 8;
        }

        Bitmap scaledBitmap = scaleBitmap(bitmap, config.getLimitResolution(), degrees, bitmapList);
        if (scaledBitmap == null) {
            setError("Scale Image Error");
            trackBitmap(bitmap, scaledBitmap, bitmapList);
            return new byte[0];
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long imageMaxSize = config.getLimitFileLength();
        scaledBitmap.compress(config.getCompressFormat(), config.getCompressQuality(), outputStream);
        if (outputStream.toByteArray().length > imageMaxSize && !config.isAllowSizeOver()) {

            PLog.i("ImageCompressProcessor", "Enter Sub Compress current length is " + outputStream.toByteArray().length + " limit length " + imageMaxSize);
            outputStream.reset();
            // 从原图重新缩放，避免对已旋转的图再次旋转
            scaledBitmap = scaleBitmap(bitmap, config.getSubLimitResolution(), degrees, bitmapList);
            if (scaledBitmap == null) {
                setError("Second stage Scale Image Error");
                PLog.e("ImageCompressProcessor", "Second stage Scale Image Error");
                trackBitmap(bitmap, scaledBitmap, bitmapList);
                return new byte[0];
            }
            scaledBitmap.compress(config.getCompressFormat(), config.getSubCompressQuality(), outputStream);
            NullSafeOps.safeHashMapPut(extraReport, "enter_compress_twice", "true");
        }

        PLog.i("ImageCompressProcessor", " current length is " + outputStream.toByteArray().length + " limit length " + imageMaxSize);
        // Same acceptance rule as compressFile: forceCompress or allowSizeOver lets an over-limit
        // result through.
        if (!config.isForceCompress() && (outputStream.toByteArray().length > imageMaxSize && !config.isAllowSizeOver())) {
            setError("Image Too large");
            trackBitmap(bitmap, scaledBitmap, bitmapList);
            return new byte[0];
        }

        compressedData = outputStream.toByteArray();
        compressedWidth = scaledBitmap.getWidth();
        compressedHeight = scaledBitmap.getHeight();
        PLog.d("ImageCompressProcessor", "The After Width " + compressedWidth + " After Height " + compressedHeight);
        currentBuffer = compressedData;
        if (null == currentBuffer) {
            setError("Compress Image Error");
            trackBitmap(bitmap, scaledBitmap, bitmapList);
            return new byte[0];
        }
        // Lists the final bitmap so the caller gets it along with the intermediates.
        trackBitmap(bitmap, scaledBitmap, bitmapList);
        return currentBuffer;
    }

    /**
     * The first decode only fills outWidth and outHeight. If the file can't be decoded they are
     * -1, the full-decode branch runs, decodeFile returns null and null is returned.
     */
    public Bitmap decodeScaled(String imageFile, int limitResolution) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, bitmapOptions);
        bitmapOptions.inJustDecodeBounds = false;
        int originalBitmapWidth = bitmapOptions.outWidth;
        int originalBitmapHeight = bitmapOptions.outHeight;
        this.originalHeight = originalBitmapHeight;
        this.originalWidth = originalBitmapWidth;

        PLog.i("ImageCompressProcessor", "The original width = " + originalBitmapWidth + "; the original height = " + originalBitmapHeight);

        Bitmap bitmap = null;
        // Both sides must be strictly below the limit. For example, 1919x1080 with limit 1920
        // decodes whole, while 1920x1080 takes the sampling path.
        if (originalBitmapWidth < limitResolution && originalBitmapHeight < limitResolution) {
            bitmap = BitmapFactory.decodeFile(imageFile);
            if (config.isMatchLimitResolution()) {
                bitmap = rotateBitmap(bitmap, limitResolution, true);
            }
        } else {
            int samplePolicy = config.getSamplePolicy();
            // inSampleSize is set only for NEAR and BOTH. With BILINEAR it stays at its default
            // and the decode is full size.
            if (samplePolicy == ImageCompressConfig.SAMPLE_POLICY_NEAR || samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BOTH) {
                bitmapOptions.inSampleSize = sampleSizeCalculator.calculateSampleSize(originalBitmapWidth, originalBitmapHeight, limitResolution);
            }
            PLog.i("ImageCompressProcessor", "The ratio of scaling the image is: " + bitmapOptions.inSampleSize);
            bitmap = BitmapFactory.decodeFile(imageFile, bitmapOptions);
            // 缩图得到的bitmap长边依然大于最大分辨率，再进行缩小
            if ((samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BILINEAR ||
                    samplePolicy == ImageCompressConfig.SAMPLE_POLICY_BOTH) && bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // 两边都是小于最大分辨率，无需缩小
                if (width > limitResolution || height > limitResolution) {
                    // 找到长边，并计算缩放比例
                    int edge = Math.max(width, height);
                    // Puts the long edge exactly on the limit. For example, 2000x1500 with limit
                    // 1920 gives scale 0.96 and about 1920x1440, and filter true makes
                    // createBitmap smooth the result.
                    float scale = (float) limitResolution / edge;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = scaledBitmap;
                }

            }
        }
        // Rotation comes after sizing. A 90 or 270 turn swaps width and height but leaves the long
        // edge, so the limit still holds.
        return applyExifRotation(bitmap, imageFile);
    }

    /**
     * Unlike decodeScaled, the caller gives the rotation and nothing is recycled; each new bitmap
     * goes through trackBitmap. A null originBitmap gives 0x0 sizes and returns null when
     * isMatchLimitResolution is false.
     */
    public Bitmap scaleBitmap(Bitmap originBitmap, int limitResolution, int degrees, List<Bitmap> bitmapList) {
        Bitmap bitmap = null;
        originalHeight = originBitmap != null ? originBitmap.getHeight() : 0;
        originalWidth = originBitmap != null ? originBitmap.getWidth() : 0;

        PLog.i("ImageCompressProcessor", "The original width = " + originalWidth + "; the original height = " + originalHeight);

        if (originalWidth < limitResolution && originalHeight < limitResolution) {
            bitmap = originBitmap;
            if (config.isMatchLimitResolution()) {
                bitmap = rotateBitmap(originBitmap, limitResolution, false);
                trackBitmap(originBitmap, bitmap, bitmapList);
            }
        } else {
            if (originBitmap != null) {
                int width = originBitmap.getWidth();
                int height = originBitmap.getHeight();
                // Reached when a side is at least the limit. A side exactly equal to it, with the
                // other no larger, keeps the bitmap at its size.
                if (width > limitResolution || height > limitResolution) {
                    // 找到长边，并计算缩放比例
                    int edge = Math.max(width, height);
                    float scale = (float) limitResolution / edge;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    bitmap = Bitmap.createBitmap(originBitmap, 0, 0, width, height, matrix, true);
                    trackBitmap(originBitmap, bitmap, bitmapList);
                } else {
                    bitmap = originBitmap;
                }
            }
        }
        Bitmap rotateBitmap = rotateByDegrees(bitmap, degrees);
        // rotateByDegrees hands back the same object when degrees is 0, so nothing extra is
        // tracked then.
        trackBitmap(bitmap, rotateBitmap, bitmapList);
        return rotateBitmap;
    }

    /**
     * Reads the orientation from the file on each call. When a rotated copy is made, the input is
     * recycled, so callers must use only the returned bitmap.
     */
    protected Bitmap applyExifRotation(Bitmap bitmap, String imageFilePath) {
        if (bitmap != null) {
            PLog.i("ImageCompressProcessor", "Rotate the image if necessary");
            int rotation = getImageFileRotation(imageFilePath);
            PLog.i("ImageCompressProcessor", "The rotation of the image is " + rotation);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotatedBitmap != null) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = rotatedBitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * Unlike applyExifRotation this never recycles its input, which lets compressBitmap pass in
     * bitmaps it does not own.
     */
    protected Bitmap rotateByDegrees(Bitmap bitmap, int rotation) {
        if (bitmap != null) {
            PLog.i("ImageCompressProcessor", "The rotation of the image is " + rotation);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.preRotate(rotation);
                // With a 90-degree turn the output's width and height swap, e.g. 1920x1080 becomes
                // 1080x1920.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
