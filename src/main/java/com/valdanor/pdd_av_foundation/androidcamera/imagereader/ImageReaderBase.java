/*
 * Holds one camera frame as YUV 4:2:0 bytes in frameBuffer, which update sizes at 12 bits per
 * pixel and subclasses fill. getBuffer and getBytes hand the data out, converting it first when
 * format is not 1. The buffer comes from ByteBufferPool when usePool is set and head is true, from
 * a new direct buffer when usePool is set without head, and from the heap otherwise. Conversion
 * rewrites frameBuffer and sets format to 1, so a second call does not convert again.
 */
package com.valdanor.pdd_av_foundation.androidcamera.imagereader;

import android.graphics.ImageFormat;
import android.media.Image;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;

import java.nio.ByteBuffer;

public class ImageReaderBase {
    protected ByteBuffer frameBuffer;
    protected int width;
    protected int height;
    protected int yLayout = 0;
    protected int uvLayout = 0;
    protected boolean usePool = true;
    /**
     * Key of the pooled entry; it is set only on pooled head frames, so other frames keep the
     * previous value.
     */
    protected Integer poolIndex = 0;

    // 1: nv21, 2: i420, 3: nv12
    protected int format = 1;


    /**
     * Copies Y, then interleaves the quarter-size U and V planes as V then U in each pair. With
     * ySize 8, U sits at 8-9 and V at 10-11, and the output chroma is V0 U0 V1 U1.
     */
    private byte[] i420ToNv12(byte[] tempBytes, int width, int height) {
        byte[] result = new byte[tempBytes.length];
        int ySize = width * height;
        System.arraycopy(tempBytes, 0, result, 0, ySize);
        for (int i = 0; i < ySize / 2; i += 2) {
            result[ySize + i] = tempBytes[ySize + i / 2 + ySize / 4];
            result[ySize + i + 1] = tempBytes[ySize + i / 2];
        }
        return result;
    }

    /**
     * Exchanges the two bytes of every interleaved chroma pair after the Y plane.
     */
    private byte[] swapUvBytes(byte[] tempBytes, int width, int height) {
        byte[] result = new byte[tempBytes.length];
        int ySize = width * height;
        System.arraycopy(tempBytes, 0, result, 0, ySize);
        for (int i = 0; i < ySize / 2; i += 2) {
            result[ySize + i + 1] = tempBytes[ySize + i];
            result[ySize + i] = tempBytes[ySize + i + 1];
        }
        return result;
    }

    public void update(Image image, boolean head) {
        width = image.getWidth();
        height = image.getHeight();
        if (usePool) {
            if (head) {
                // YUV_420_888 is 12 bits per pixel, so a 1920x1080 frame needs 1920 * 1080 * 12 /
                // 8 = 3,110,400 bytes.
                ByteBufferPool.BufferEntry entry = ByteBufferPool.getInstance().acquireBuffer(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
                frameBuffer = entry.buffer;
                poolIndex = entry.key;
            } else {
                frameBuffer = ByteBuffer.allocateDirect(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
            }
        } else {
            frameBuffer = ByteBuffer.allocate(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8);
        }
    }

    public Integer getPoolIndex() {
        return poolIndex;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Always returns format-1 data. Other formats are converted into a new direct buffer, the
     * converted data is written back to frameBuffer, and format is then set to 1.
     */
    public ByteBuffer getBuffer() {
        // The puts in update leave the position at the end; rewinding lets the whole buffer be
        // read.
        frameBuffer.rewind();
        if (getFormat() != 1) {
            byte[] temp = new byte[frameBuffer.capacity()];
            frameBuffer.get(temp);
            frameBuffer.rewind();
            // The caller gets a separate direct copy, and frameBuffer is overwritten with the same
            // bytes so later calls return it without converting.
            ByteBuffer out = ByteBuffer.allocateDirect(frameBuffer.capacity());
            byte[] resultBytes;
            if (getFormat() == 2) {
                resultBytes = i420ToNv12(temp, getWidth(), getHeight());
            } else {
                resultBytes = swapUvBytes(temp, getWidth(), getHeight());
            }
            frameBuffer.put(resultBytes);
            frameBuffer.rewind();
            format = 1;
            out.put(resultBytes);
            out.rewind();
            return out;
        } else {
            return frameBuffer;
        }
    }

    public byte[] getBytes() {
        frameBuffer.rewind();
        if (getFormat() != 1) {
            byte[] temp = new byte[frameBuffer.capacity()];
            frameBuffer.get(temp);
            frameBuffer.rewind();

            byte[] resultBytes;
            if (getFormat() == 2) {
                resultBytes = i420ToNv12(temp, getWidth(), getHeight());
            } else {
                resultBytes = swapUvBytes(temp, getWidth(), getHeight());
            }
            frameBuffer.put(resultBytes);
            frameBuffer.rewind();
            format = 1;
            return resultBytes;
        } else {
            // A direct buffer has no accessible array, so its bytes are copied; a heap buffer
            // returns its backing array itself, so writing to that array changes frameBuffer.
            if (frameBuffer.isDirect()) {
                byte[] result = new byte[frameBuffer.capacity()];
                frameBuffer.get(result);
                frameBuffer.rewind();
                return result;
            } else {
                return frameBuffer.array();
            }
        }
    }
}
