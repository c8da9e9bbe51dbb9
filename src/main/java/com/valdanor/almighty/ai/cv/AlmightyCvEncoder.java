/*
 * Encodes a raw pixel buffer in one of five layouts into JPEG bytes. image2Jpeg checks the
 * quality, then picks a per-format encoder from the integer format code. Each encoder other than
 * the RGBA one first builds a fresh RGBA array and passes it to encodeRgbaToJpeg, which checks the
 * size against width and height, fills an ARGB_8888 bitmap and compresses it. The checked failures
 * log and return null.
 */
package com.valdanor.almighty.ai.cv;

import android.graphics.Bitmap;

import com.valdanor.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AlmightyCvEncoder {

    /**
     * image2Jpeg compares the caller's int against these value fields, so callers pass the number,
     * not the enum constant.
     */
    public enum ImageFormat {
        N8URGB(1), N8UBGR(2), NGRAY(3), N8URGBA(4), N8UBGRA(5);

        public final int value;

        ImageFormat(int value) {
            this.value = value;
        }
    }

    /**
     * Quality is a fraction from 0 to 1 inclusive and is scaled to 0..100 only at compression
     * time; an out-of-range quality or an unknown format code gives null.
     */
    public byte[] image2Jpeg(byte[] image, int format, int width, int height, float jpegQuality) {
        if (jpegQuality < 0 || jpegQuality > 1) {
            Logger.info("Almighty.AlmightyCvEncoder", "image2Jpeg, unsupported quality %f, which should between 0 and 1.", jpegQuality);
            return null;
        }

        if (format == ImageFormat.N8URGB.value) {
            return encodeRgbToJpeg(image, width, height, jpegQuality);
        } else if (format == ImageFormat.N8UBGR.value) {
            return encodeBgrToJpeg(image, width, height, jpegQuality);
        } else if (format == ImageFormat.NGRAY.value) {
            return encodeGrayToJpeg(image, width, height, jpegQuality);
        } else if (format == ImageFormat.N8URGBA.value) {
            return encodeRgbaToJpeg(image, width, height, jpegQuality);
        } else if (format == ImageFormat.N8UBGRA.value) {
            return encodeBgraToJpeg(image, width, height, jpegQuality);
        } else {
            Logger.info("Almighty.AlmightyCvEncoder", "image2Jpeg, unsupported image format: %d.", format);
            return null;
        }
    }

    private byte[] encodeRgbaToJpeg(final byte[] rgba, int width, int height, float jpegQuality) {
        // The buffer must hold exactly 4 bytes per pixel, for example 24 bytes for a 2x3 image; a
        // zero width or height expects 0 bytes, which the empty check rejects.
        if (rgba.length == 0 || rgba.length != width * height * 4) {
            Logger.error("Almighty.AlmightyCvEncoder", "rgba2Jpeg, rgba format is illegal.");
            return null;
        }

        Logger.debug("Almighty.AlmightyCvEncoder", "width: %d, height: %d, rgba length: %d", width, height, rgba.length);

        // An ARGB_8888 bitmap stores each pixel in memory as R, G, B, A bytes, so the raw copy
        // below needs the input already in RGBA order.
        Bitmap bitmapFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.wrap(rgba);

        bitmapFrame.copyPixelsFromBuffer(buffer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The int cast truncates the scaled quality, for example 0.5 becomes 50.
        bitmapFrame.compress(Bitmap.CompressFormat.JPEG, (int) (jpegQuality * 100), baos);
        return baos.toByteArray();
    }

    /**
     * The RGB-to-RGBA step checks only that the length is a multiple of 3; the match against width
     * and height happens in encodeRgbaToJpeg.
     */
    private byte[] encodeRgbToJpeg(final byte[] rgb, int width, int height, float jpegQuality) {
        byte[] rgba = rgbToRgba(rgb);
        if (rgba == null) {
            Logger.error("Almighty.AlmightyCvEncoder", "rgb2Jpeg, cannot transform rgb to rgba");
            return null;
        }

        return encodeRgbaToJpeg(rgba, width, height, jpegQuality);
    }

    private byte[] encodeBgraToJpeg(final byte[] bgra, int width, int height, float jpegQuality) {
        byte[] rgba = bgraToRgba(bgra);
        if (rgba == null) {
            Logger.error("Almighty.AlmightyCvEncoder", "bgra2Jpeg, cannot transform bgra to rgba");
            return null;
        }

        return encodeRgbaToJpeg(rgba, width, height, jpegQuality);
    }

    private byte[] encodeBgrToJpeg(final byte[] bgr, int width, int height, float jpegQuality) {
        byte[] rgba = bgrToRgba(bgr);
        if (rgba == null) {
            Logger.error("Almighty.AlmightyCvEncoder", "bgr2Jpeg, cannot transform bgr to rgba");
            return null;
        }

        return encodeRgbaToJpeg(rgba, width, height, jpegQuality);
    }

    private byte[] encodeGrayToJpeg(final byte[] gray, int width, int height, float jpegQuality) {
        byte[] rgba = grayToRgba(gray);
        if (rgba == null) {
            Logger.error("Almighty.AlmightyCvEncoder", "gray2Jpeg, cannot transform gray to rgba");
            return null;
        }

        return encodeRgbaToJpeg(rgba, width, height, jpegQuality);
    }

    /**
     * Widens each 3-byte pixel to 4 bytes, so 6 input bytes become 8; the pixel count is unknown
     * here and is checked by the caller's encoder.
     */
    private byte[] rgbToRgba(byte[] rgb) {
        int len = rgb.length;
        if (len == 0 || len % 3 != 0) {
            Logger.error("Almighty.AlmightyCvEncoder", "rgb2rgba, rgb format is illegal.");
            return null;
        }

        byte[] rgba = new byte[len / 3 * 4];
        int rgbaIndex = 0;
        for (int i = 0; i < len; ) {
            rgba[rgbaIndex] = rgb[i];
            rgba[rgbaIndex + 1] = rgb[i + 1];
            rgba[rgbaIndex + 2] = rgb[i + 2];
            // The byte -1 is 0xFF, which makes every pixel fully opaque.
            rgba[rgbaIndex + 3] = -1;

            i += 3;
            rgbaIndex += 4;
        }

        return rgba;
    }

    /**
     * Keeps the array length and swaps bytes 0 and 2 of each 4-byte pixel; green and alpha stay in
     * place.
     */
    private byte[] bgraToRgba(byte[] bgra) {
        int len = bgra.length;
        if (len == 0 || len % 4 != 0) {
            Logger.error("Almighty.AlmightyCvEncoder", "bgra2rgba, bgra format is illegal.");
            return null;
        }

        byte[] rgba = new byte[len];
        for (int i = 0; i < len; i += 4) {
            rgba[i] = bgra[i + 2];
            rgba[i + 2] = bgra[i];
            rgba[i + 1] = bgra[i + 1];
            rgba[i + 3] = bgra[i + 3];
        }

        return rgba;
    }

    /**
     * Reverses each pixel from B,G,R to R,G,B while widening, so bytes 10,20,30 become
     * 30,20,10,-1.
     */
    private byte[] bgrToRgba(byte[] bgr) {
        int len = bgr.length;
        if (len == 0 || len % 3 != 0) {
            Logger.error("Almighty.AlmightyCvEncoder", "bgr2rgba, bgr format is illegal.");
            return null;
        }

        byte[] rgba = new byte[len / 3 * 4];
        int rgbaIndex = 0;
        for (int i = 0; i < len; ) {
            rgba[rgbaIndex] = bgr[i + 2];
            rgba[rgbaIndex + 1] = bgr[i + 1];
            rgba[rgbaIndex + 2] = bgr[i];
            rgba[rgbaIndex + 3] = -1;

            i += 3;
            rgbaIndex += 4;
        }

        return rgba;
    }

    /**
     * Each byte is one pixel, so only emptiness is checked; n gray bytes become 4n RGBA bytes with
     * the gray value repeated in red, green and blue.
     */
    private byte[] grayToRgba(byte[] gray) {
        int len = gray.length;
        if (len == 0) {
            Logger.error("Almighty.AlmightyCvEncoder", "gray2rgba, gray format is illegal.");
            return null;
        }

        byte[] rgba = new byte[len * 4];
        int rgbaIndex = 0;
        for (int i = 0; i < len; ) {
            rgba[rgbaIndex] = gray[i];
            rgba[rgbaIndex + 1] = gray[i];
            rgba[rgbaIndex + 2] = gray[i];
            rgba[rgbaIndex + 3] = -1;

            i++;
            rgbaIndex += 4;
        }

        return rgba;
    }
}
