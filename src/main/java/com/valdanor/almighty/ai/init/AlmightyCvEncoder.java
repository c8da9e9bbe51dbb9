/*
 * Converts raw pixel buffers in one of five layouts to RGBA and encodes them as JPEG or PNG
 * through an Android Bitmap. image2Jpeg and imageCompress check the quality range and choose a
 * converter from the integer format code. They then hand the RGBA bytes to an encoder that checks
 * the length against width times height times 4. The checked failures are logged and return null,
 * and the instance holds no state.
 */
package com.valdanor.almighty.ai.init;

import android.graphics.Bitmap;

import com.valdanor.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AlmightyCvEncoder {
    private static final String TAG = "Almighty.AlmightyCvEncoder";

    /**
     * Integer codes 1 to 5 that callers pass as the image format; they are compared through value,
     * not ordinal.
     */
    public enum ImageFormat2 {
        N8URGB(0x01),
        N8UBGR(0x02),
        NGRAY(0x03),
        N8URGBA(0x04),
        N8UBGRA(0x05);

        public final int value;

        private ImageFormat2(int value) {
            this.value = value;
        }
    }

    /**
     * Codes 1 and 2 that select JPEG or PNG output in imageCompress.
     */
    public enum CompressType {
        JPEG(0x01),
        PNG(0x02);

        public final int value;

        private CompressType(int type) {
            this.value = type;
        }
    }

    /**
     * Rejects null, empty or mismatched buffers; a 2x2 image needs 16 bytes. Bytes are copied into
     * the ARGB_8888 bitmap in stored order. Quality is scaled to 0-100 and truncated, so 0.5
     * becomes 50; PNG ignores this hint as a lossless format.
     */
    private byte[] encodeBitmap(byte[] data, Bitmap.CompressFormat compressFormat, int width, int height, float quality) {
        if (data == null || data.length == 0 || data.length != width * height * 4) {
            Logger.e(TAG, "imageCompress, rgba format is illegal.");
            return null;
        }
        Logger.d(TAG, "width: %d, height: %d, rgba length: %d",
                width, height, data.length);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, (int) (quality * 100), byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Same length check as encodeBitmap but without the null test, and the output is always JPEG;
     * image2Jpeg routes every format here.
     */
    private byte[] rgbaToJpeg(byte[] rgba, int width, int height, float quality) {
        if (rgba.length == 0 || rgba.length != width * height * 4) {
            Logger.e(TAG, "rgba2Jpeg, rgba format is illegal.");
            return null;
        }
        Logger.d(TAG, "width: %d, height: %d, rgba length: %d",
                width, height, rgba.length);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Converters return null on a bad length, so these wrappers log and return null before any
     * size check against width and height.
     */
    private byte[] rgbToJpeg(byte[] rgb, int width, int height, float quality) {
        byte[] rgba = rgbToRgba(rgb);
        if (rgba == null) {
            Logger.e(TAG, "rgb2Jpeg, cannot transform rgb to rgba");
            return null;
        } else {
            return rgbaToJpeg(rgba, width, height, quality);
        }
    }

    private byte[] bgraToJpeg(byte[] brga, int width, int height, float quality) {
        byte[] rgba = bgraToRgba(brga);
        if (rgba == null) {
            Logger.e(TAG, "bgra2Jpeg, cannot transform bgra to rgba");
            return null;
        } else {
            return rgbaToJpeg(rgba, width, height, quality);
        }
    }

    private byte[] bgrToJpeg(byte[] bgr, int width, int height, float quality) {
        byte[] rgba = bgrToRgba(bgr);
        if (rgba == null) {
            Logger.e(TAG, "bgr2Jpeg, cannot transform bgr to rgba");
            return null;
        } else {
            return rgbaToJpeg(rgba, width, height, quality);
        }
    }

    private byte[] grayToJpeg(byte[] gray, int width, int height, float quality) {
        byte[] rgba = grayToRgba(gray);
        if (rgba == null) {
            Logger.e(TAG, "gray2Jpeg, cannot transform gray to rgba");
            return null;
        } else {
            return rgbaToJpeg(rgba, width, height, quality);
        }
    }

    /**
     * Expands each 3-byte pixel to 4 bytes with alpha 0xFF, so 6 bytes in give 8 out; lengths not
     * divisible by 3 are rejected.
     */
    private byte[] rgbToRgba(byte[] rgb) {
        int length = rgb.length;
        if (length == 0 || length % 3 != 0) {
            Logger.e(TAG, "rgb2rgba, rgb format is illegal.");
            return null;
        }

        byte r, g, b;
        byte[] rgba = new byte[length / 3 * 4];
        for (int i = 0, j = 0; i < length; i += 3, j += 4) {
            r = rgb[i + 0];
            g = rgb[i + 1];
            b = rgb[i + 2];
            rgba[j + 0] = r;
            rgba[j + 1] = g;
            rgba[j + 2] = b;
            rgba[j + 3] = (byte) 0xFF;
        }
        return rgba;
    }

    /**
     * Swaps bytes 0 and 2 of each 4-byte pixel and keeps alpha, so the output has the same length.
     */
    private byte[] bgraToRgba(byte[] bgra) {
        int length = bgra.length;
        if (length == 0 || length % 4 != 0) {
            Logger.e(TAG, "bgra2rgba, bgra format is illegal.");
            return null;
        }

        byte r, g, b, a;
        byte[] rgba = new byte[length];
        for (int i = 0; i < length; i += 4) {
            b = bgra[i + 0];
            g = bgra[i + 1];
            r = bgra[i + 2];
            a = bgra[i + 3];
            rgba[i + 0] = r;
            rgba[i + 1] = g;
            rgba[i + 2] = b;
            rgba[i + 3] = a;
        }
        return rgba;
    }

    /**
     * Like rgbToRgba but reverses the first and third bytes, so B,G,R becomes R,G,B,0xFF.
     */
    private byte[] bgrToRgba(byte[] bgr) {
        int length = bgr.length;
        if (length == 0 || length % 3 != 0) {
            Logger.e(TAG, "bgr2rgba, bgr format is illegal.");
            return null;
        }

        byte r, g, b;
        byte[] rgba = new byte[length / 3 * 4];
        for (int i = 0, j = 0; i < length; i += 3, j += 4) {
            b = bgr[i + 0];
            g = bgr[i + 1];
            r = bgr[i + 2];
            rgba[j + 0] = r;
            rgba[j + 1] = g;
            rgba[j + 2] = b;
            rgba[j + 3] = (byte) 0xFF;
        }
        return rgba;
    }

    /**
     * Repeats each gray byte into R, G and B with opaque alpha, so 3 bytes become 12; only empty
     * input is rejected.
     */
    private byte[] grayToRgba(byte[] gray) {
        int length = gray.length;
        if (length == 0) {
            Logger.e(TAG, "gray2rgba, gray format is illegal.");
            return null;
        }

        byte v;
        byte[] rgba = new byte[length * 4];
        for (int i = 0, j = 0; i < length; i += 1, j += 4) {
            v = gray[i];
            rgba[j + 0] = v;
            rgba[j + 1] = v;
            rgba[j + 2] = v;
            rgba[j + 3] = (byte) 0xFF;
        }
        return rgba;
    }

    /**
     * Quality must lie within 0 to 1 inclusive. Width and height are checked only later, against
     * the converted RGBA length, so a 4-byte gray buffer fits a 2x2 image.
     */
    public byte[] image2Jpeg(byte[] data, int imageFormat, int width, int height, float quality) {
        if (quality < 0 || quality > 1) {
            Logger.i(TAG, "image2Jpeg, unsupported quality %f, which should between 0 and 1.", quality);
            return null;
        }
        if (imageFormat == ImageFormat2.N8URGB.value) {
            return rgbToJpeg(data, width, height, quality);
        } else if (imageFormat == ImageFormat2.N8UBGR.value) {
            return bgrToJpeg(data, width, height, quality);
        } else if (imageFormat == ImageFormat2.NGRAY.value) {
            return grayToJpeg(data, width, height, quality);
        } else if (imageFormat == ImageFormat2.N8URGBA.value) {
            return rgbaToJpeg(data, width, height, quality);
        } else if (imageFormat == ImageFormat2.N8UBGRA.value) {
            return bgraToJpeg(data, width, height, quality);
        } else {
            Logger.i(TAG, "image2Jpeg, unsupported image format: %d.", imageFormat);
            return null;
        }
    }

    /**
     * Same flow as image2Jpeg, but the output format comes from compressFormat. An unknown
     * compressFormat is detected only after the conversion has run.
     */
    public byte[] imageCompress(byte[] data, int inputImageFormat, int compressFormat, int width, int height, float quality) {
        if (quality < 0 || quality > 1) {
            Logger.i(TAG, "imageCompress, unsupported quality %f, which should between 0 and 1.", quality);
            return null;
        }

        byte[] rgba;
        if (inputImageFormat == ImageFormat2.N8URGB.value) {
            rgba = rgbToRgba(data);
        } else if (inputImageFormat == ImageFormat2.N8UBGR.value) {
            rgba = bgrToRgba(data);
        } else if (inputImageFormat == ImageFormat2.NGRAY.value) {
            rgba = grayToRgba(data);
        } else if (inputImageFormat == ImageFormat2.N8URGBA.value) {
            // RGBA input is passed through as the same array; encodeBitmap's null and length
            // checks then apply to it directly.
            rgba = data;
        } else if (inputImageFormat == ImageFormat2.N8UBGRA.value) {
            rgba = bgraToRgba(data);
        } else {
            Logger.i(TAG, "imageCompress, unsupported image format: %d.", inputImageFormat);
            return null;
        }

        if (compressFormat == CompressType.JPEG.value) {
            return encodeBitmap(rgba, Bitmap.CompressFormat.JPEG, width, height, quality);
        } else if (compressFormat == CompressType.PNG.value) {
            return encodeBitmap(rgba, Bitmap.CompressFormat.PNG, width, height, quality);
        } else {
            Logger.i(TAG, "imageCompress, unsupported compress format: %d.", compressFormat);
            return null;
        }
    }
}
