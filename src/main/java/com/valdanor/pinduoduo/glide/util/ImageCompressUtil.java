/*
 * Shrinks an image file below a target byte size by decoding it with a larger BitmapFactory
 * inSampleSize and encoding it again, as PNG when the bitmap has alpha and as JPEG otherwise.
 * compressImage checks the input and decodes once at full size. compressToTarget then finds a
 * sample size whose encoding fits, and those bytes are written beside the source under a random
 * name. Each failure returns the original path.
 */
package com.valdanor.pinduoduo.glide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageCompressUtil {

    /**
     * inSampleSize取2次幂
     *
     * @param value 原值
     * @return 最小的2次幂>=value
     */
    private static int nextPowerOfTwo(int value) {
        if (value <= 1) {
            return 1;
        }

        // Doubles until it reaches the input, so 5 goes 1, 2, 4, 8 and returns 8, while an exact
        // power such as 4 is returned as is; zero and negatives give 1.
        int result = 1;
        while (result < value) {
            result *= 2;
        }
        return result;
    }

    /**
     * Android ignores the quality argument for PNG, so only JPEG output shrinks with lower
     * quality.
     */
    private static Bitmap.CompressFormat getCompressFormat(Bitmap bitmap) {
        if (bitmap.hasAlpha()) {
            return Bitmap.CompressFormat.PNG;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Sampling by n divides each side by n and the pixel count by n squared, so the start value is
     * the square root of the size ratio. A 4,000,000-byte file with a 500,000-byte target gives a
     * ratio of 8 and a root of 2.83, truncated to 2. The options belong to the caller and keep the
     * last inSampleSize.
     */
    private static ByteArrayOutputStream compressToTarget(String filePath, long fileLength, long targetFileLength, BitmapFactory.Options options, int quality) {
        // 1， 根据fileLength计算最小倍数 inSampleSize
        options.inSampleSize = nextPowerOfTwo(
                (int) Math.sqrt(fileLength*1.0/targetFileLength));
        Logger.i("Image.CompressUtil", "init inSampleSize: %d", options.inSampleSize);

        // 2，查看当前尺寸下，图片大小
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }

        Bitmap.CompressFormat format = getCompressFormat(bitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);

        int bytesLength = stream.toByteArray().length;
        // 3，增加inSampleSize，重复2
        while (bytesLength > targetFileLength) {
            // The value is already a power of two, so this doubles it: 2 becomes 4, 4 becomes 8.
            // Each pass decodes the file again, and the loop ends only when the encoding fits or a
            // decode fails.
            options.inSampleSize = nextPowerOfTwo(options.inSampleSize + 1);
            bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null) {
                return null;
            }

            stream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, stream);
            bytesLength = stream.toByteArray().length;
        }

        Logger.i("Image.CompressUtil", "final inSampleSize: %d, final file length: %d", options.inSampleSize, bytesLength);
        return stream;
    }

    /**
     * Write errors are only logged; the caller checks the written file length and otherwise returns
     * the original path.
     */
    private static void writeBytesToFile(byte[] bytes, String filePath) {
        try {
            File file = new File(filePath);
            try (FileOutputStream fileOS = new FileOutputStream(file)) {
                fileOS.write(bytes);
            }
        } catch (Exception e) {
            Logger.i("Image.CompressUtil", "write file error: %s ", e.toString());
        }
    }

    /**
     * <p>
     * 方案: 非必要不调用,耗时比较多
     * <p>
     * 实现逻辑:
     * 1. decode原图，获取宽高<br/>
     * 2. 根据文件大小、目标大小，计算要设置的inSampleSize，即比率，越高，bitmap占用越少<br/>
     * 3. 重新decode，设置option.inSampleSize，直到压缩结果不超过目标大小<br/>
     * 4. 根据compressFormat（为了保留透明度使用PNG格式，普通图片PNG无明显优势，使用JPG更小），质量，写入文件<br/>
     * 5. 返回新的图片path，有可能是原path，也有可能是新path
     *
     * @param imagePath         源图
     * @param targetFileByteLen 目标文件大小（byte）
     * @return 压缩之后图片, 去掉扩展名的imagePath + 随机串 + "_compress.png/jpg"
     */
    public static String compressImage(String imagePath, long targetFileByteLen) {
        return compressImage(imagePath, targetFileByteLen, 80);
    }

    /**
     * <p>
     * 方案: 非必要不调用,耗时比较多
     * <p>
     * 实现逻辑:
     * 1. decode原图，获取宽高<br/>
     * 2. 根据文件大小、目标大小，计算要设置的inSampleSize，即比率，越高，bitmap占用越少<br/>
     * 3. 重新decode，设置option.inSampleSize，直到压缩结果不超过目标大小<br/>
     * 4. 根据compressFormat（为了保留透明度使用PNG格式，普通图片PNG无明显优势，使用JPG更小），质量，写入文件<br/>
     * 5. 返回新的图片path，有可能是原path，也有可能是新path
     *
     * @param imagePath         源图
     * @param targetFileByteLen 目标文件大小（byte）
     * @param quality           质量
     * @return 压缩之后图片, 去掉扩展名的imagePath + 随机串 + "_compress.png/jpg"
     */
    public static String compressImage(String imagePath, long targetFileByteLen, int quality) {
        if (TextUtils.isEmpty(imagePath) || targetFileByteLen <= 0) {
            Logger.i("Image.CompressUtil", "input param error");
            return imagePath;
        }

        File file = new File(imagePath);
        // File.length gives 0 for a missing file, so a missing file leaves at the next check with
        // the original path.
        long fileLength = file.length();
        Logger.i("Image.CompressUtil", "fileLength: %d", fileLength);
        if (fileLength == 0 || fileLength <= targetFileByteLen) {
            return imagePath;
        }

        // 1,获取宽高,文件大小,压缩将要达到的目标大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        // No inSampleSize is set yet, so this is a full-size decode; its bitmap is used only for
        // logging and for choosing the output format.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return imagePath;
        }
        Logger.i("Image.CompressUtil", "byteCount: %d, width: %d, height: %d", bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight());

        // 2,压缩
        ByteArrayOutputStream stream = compressToTarget(imagePath, fileLength, targetFileByteLen, options, quality);
        if (stream == null) {
            return imagePath;
        }

        // 3,写文件
        Bitmap.CompressFormat format = getCompressFormat(bitmap);
        String randomStr = UUID.randomUUID().toString().replaceAll("-", "");
        String extension = format == Bitmap.CompressFormat.PNG ? "png" : "jpg";
        // The extension is cut only when the last "." lies in the file name; otherwise the whole path is kept.
        int dotIndex = NullSafeOps.safeStringLastIndexOf(imagePath, ".");
        // For "/sdcard/p.jpg" the base is "/sdcard/p". For "/a/b.c/img" the last dot comes before
        // the last slash, so the whole path is the base and gets the random string appended.
        int baseEnd = dotIndex > NullSafeOps.safeStringLastIndexOf(imagePath, "/") ? dotIndex : imagePath.length();
        String filePathCompress = SafeOperations.safeSubstringRange(imagePath, 0, baseEnd) + randomStr + "_compress." + extension;
        Logger.i("Image.CompressUtil", "new path: %s", filePathCompress);

        byte[] compressedBytes = stream.toByteArray();
        writeBytesToFile(compressedBytes, filePathCompress);
        // A missing or partly written file differs in length from the byte array, so the original
        // path is returned instead.
        if (new File(filePathCompress).length() != compressedBytes.length) {
            return imagePath;
        }

        return filePathCompress;
    }

}
