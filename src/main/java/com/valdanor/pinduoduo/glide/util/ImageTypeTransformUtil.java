/*
 * Converts static WEBP, HEIC and PDIC files into PNG or JPEG files under
 * BusinessProxy.getCacheDir(). A transformType overload opens the file. transformStream wraps it
 * for mark and reset, detects the type through ImageHeaderParser and decodes with BitmapFactory or
 * RealPdicDecoder, and saveBitmap writes the result under a random name. The Pair holds true and
 * the new path only when a file was written; other types and failures give false with the source
 * path.
 */
package com.valdanor.pinduoduo.glide.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.h.k;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.pdic.RealPdicDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import xmg.mobilebase.util.bytes.StreamUtils;

public class ImageTypeTransformUtil {

    /**
     * Alpha bitmaps go to PNG and others to JPEG, under a name of 32 hex characters plus the
     * extension, so each call gets a fresh file name. On any exception the source path comes back
     * with false.
     */
    private static Pair<Boolean, String> saveBitmap(Bitmap bitmap, int quality, String sourceFilePath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        String format = ".jpg";
        if (bitmap.hasAlpha()) {
            compressFormat = Bitmap.CompressFormat.PNG;
            format = ".png";
        }
        try {
            String fileName = generateRandomName() + format;
            File targetFile = new File(BusinessProxy.getCacheDir(), fileName);

            // The try-with-resources closes the buffered stream before the path is returned, which
            // flushes its buffer into the file.
            try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                bitmap.compress(compressFormat, quality, outputStream);
            }

            return new Pair<>(true, targetFile.getAbsolutePath());
        } catch (Exception e) {
            Logger.e("Image.TypeTransformUtil", "saveBitmapToFile occur e:" + e);
            return new Pair<>(false, sourceFilePath);
        }
    }

    /**
     * 仅处理WEBP/HEIC/PDIC
     */
    private static Pair<Boolean, String> transformStream(InputStream sourceInputStream, String sourceFilePath) {
        if (sourceInputStream == null) {
            return new Pair<>(false, sourceFilePath);
        }
        // input stream不支持mark,reset，用BufferedInputStream包装一下
        BufferedInputStream bufferedInputStream = new BufferedInputStream(sourceInputStream);
        ImageType2 type = detectImageType(bufferedInputStream);

        // WEBP_STATIC and HEIC are decoded into ARGB_8888 and saved at quality 70, while PDIC
        // below is saved at 100; a null decode falls through to the false result.
        if (type == ImageType2.WEBP_STATIC || type == ImageType2.HEIC) {
            Logger.i("Image.TypeTransformUtil", "transform image to png/jpeg");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            byte[] bytes = k.q(bufferedInputStream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            if (bitmap != null) {
                return saveBitmap(bitmap, 70, sourceFilePath);
            } else {
                Logger.i("Image.TypeTransformUtil", "bitmap is null, imageType:%s, sourceFilePath:%s", type.name(), sourceFilePath);
            }
        } else if (type == ImageType2.PDIC) {
            // The catch covers failures from k.q and from PDIC decoding; a null decoder from
            // Glide.getPdicDecoder is handled by RealPdicDecoder, which logs and returns null.
            try {
                byte[] bytes = k.q(bufferedInputStream);
                Bitmap pdicDecoderBitmap = RealPdicDecoder.decodeBitmap(Glide.getPdicDecoder(), bytes);
                if (pdicDecoderBitmap != null) {
                    return saveBitmap(pdicDecoderBitmap, 100, sourceFilePath);
                } else {
                    Logger.i("Image.TypeTransformUtil", "pdicDecoderBitmap is null, sourceFilePath:%s", sourceFilePath);
                }
            } catch (Exception e) {
                Logger.i("Image.TypeTransformUtil", "pdicDecoderBitmap occur e, sourceFilePath:%s, e:%s", sourceFilePath, e.toString());
            }
        }
        // Other types, or any failure, return false with the source path. The caller closes the
        // source stream.
        return new Pair<>(false, sourceFilePath);
    }

    /**
     * 读取调用完成后、reset stream
     */
    private static ImageType2 detectImageType(InputStream inputStream) {
        ImageType2 imageType = ImageType2.UNKNOWN;
        // reset can fail if the parser reads past the 1024-byte mark limit, and such a failure is
        // only logged; a parse IOException leaves the result at UNKNOWN.
        inputStream.mark(1024);
        try {
            imageType = new ImageHeaderParser(inputStream).parseType();
        } catch (IOException e) {
            Logger.e("Image.TypeTransformUtil", "getImageType occur e:" + e);
        } finally {
            try {
                inputStream.reset();
            } catch (IOException e) {
                Logger.e("Image.TypeTransformUtil", "getImageType occur e:" + e);
            }
        }
        return imageType;
    }

    private static String generateRandomName() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * transform webp/heic/pdic type file to png/jpg
     *
     * @return Pair<Boolean, String> 文件是否进行了type transform，返回一个transform后的文件路径
     */
    public static Pair<Boolean, String> transformType(File sourceFile) {
        // A null file has no path to fall back on, so an empty string is returned with false.
        if (sourceFile == null) {
            return new Pair<>(false, "");
        }
        try {
            // closeQuietly in the finally closes the file whether transformStream returns or
            // throws; a missing or unreadable file lands in the catch below instead.
            FileInputStream fileInputStream = new FileInputStream(sourceFile);
            try {
                return transformStream(fileInputStream, sourceFile.getAbsolutePath());
            } finally {
                StreamUtils.closeQuietly(fileInputStream);
            }
        } catch (FileNotFoundException e) {
            Logger.e("Image.TypeTransformUtil", "transformType occur e:" + e + ", sourceFile:" + sourceFile.getAbsolutePath());
            return new Pair<>(false, sourceFile.getAbsolutePath());
        }
    }

    /**
     * transform webp/heic/pdic type file to png/jpg
     *
     * @return Pair<Boolean, String> 文件是否进行了type transform，返回一个transform后的文件路径
     */
    public static Pair<Boolean, String> transformType(String sourceFilePath) {
        if (TextUtils.isEmpty(sourceFilePath)) {
            return new Pair<>(false, sourceFilePath);
        }

        File sourceFile = new File(sourceFilePath);
        // A path to a missing file returns false without opening anything.
        if (NullSafeOps.safeFileExists(sourceFile)) {
            return transformType(sourceFile);
        }

        return new Pair<>(false, sourceFilePath);
    }

}
