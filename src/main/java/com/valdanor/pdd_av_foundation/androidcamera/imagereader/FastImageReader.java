/*
 * Copies a three-plane camera Image into the buffer that ImageReaderBase.update allocates: the Y
 * plane first, then the chroma planes. Row padding is dropped whenever a plane's row stride
 * exceeds its row width. The chroma layout is detected on every frame from the planes' pixel
 * strides and stored in format (1 NV21, 3 NV12, 2 I420). yLayout and uvLayout record the padding
 * state of the first frame and are not updated afterwards.
 */
package com.valdanor.pdd_av_foundation.androidcamera.imagereader;

import android.media.Image;

import com.valdanor.core.log.Logger;

import java.nio.ByteBuffer;

public class FastImageReader extends ImageReaderBase {

    /// y的padding
    public int yRowStride = 0;

    public FastImageReader(boolean usePool) {
        this.usePool = usePool;
    }

    public FastImageReader() {
        this.usePool = true;
    }

    private void copyYPlane(ByteBuffer dst, Image.Plane yPlane) {
        int yRowStride = yPlane.getRowStride();
        ByteBuffer yBuffer = yPlane.getBuffer();
        // Kept from the first frame only; later frames with a different stride do not change it.
        if (this.yRowStride == 0) this.yRowStride = yRowStride;
        if (yRowStride == width) { // copy the whole buffer directly
            dst.put(yBuffer);
        } else if (width < yRowStride) {
            copyRows(yBuffer, width, yRowStride, height);
        }
        if (yLayout == 0) {
            // 1: no row padding, 2: padded rows
            yLayout = (yRowStride == width) ? 1 : 2;
        }
    }

    private void copyUvPlanes(ByteBuffer dst, Image.Plane uPlane, Image.Plane vPlane) {
        int uPixelStride = uPlane.getPixelStride();
        // V is tested first, so when both planes have a pixel stride of 2, the interleaved rows
        // are taken from the V plane's buffer.
        if (vPlane.getPixelStride() == 2) { // NV21
            format = 1;
            int uStride = vPlane.getRowStride();
            ByteBuffer uBuffer = vPlane.getBuffer();
            if (uStride == width) {
                dst.put(uBuffer);
            } else if (width < uStride) {
                // Interleaved chroma has height / 2 rows of width bytes each, for example 540 rows
                // of 1920 bytes for a 1920x1080 frame.
                copyRows(uBuffer, width, uStride, height / 2);
            }
            if (uvLayout == 0) {
                Logger.i("CameraImageFastReader", "getUV: nv21, width: %d, stride: %d", width, uStride);
                uvLayout = (uStride == width) ? 11 : 12;
            }
        } else if (uPixelStride == 2) { // NV12
            format = 3;
            int uStride = uPlane.getRowStride();
            ByteBuffer uBuffer = uPlane.getBuffer();
            if (uStride == width) {
                dst.put(uBuffer);
            } else if (width < uStride) {
                copyRows(uBuffer, width, uStride, height / 2);
            }
            if (uvLayout == 0) {
                Logger.i("CameraImageFastReader", "getUV: nv12, width: %d, stride: %d", width, uStride);
                uvLayout = (uStride == width) ? 21 : 22;
            }
        } else { // I420
            format = 2;
            int uStride = uPlane.getRowStride();
            ByteBuffer uBuffer = uPlane.getBuffer();
            // Planar chroma rows are width / 2 bytes each, 960 for a 1920-wide frame, with height
            // / 2 rows per plane; U is written before V.
            if (uStride == width / 2) {
                dst.put(uBuffer);
            } else if (width / 2 < uStride) {
                copyRows(uBuffer, width / 2, uStride, height / 2);
            }
            int vStride = vPlane.getRowStride();
            ByteBuffer vBuffer = vPlane.getBuffer();
            if (vStride == width / 2) {
                dst.put(vBuffer);
            } else if (width / 2 < vStride) {
                copyRows(vBuffer, width / 2, vStride, height / 2);
            }
            if (uvLayout == 0) {
                Logger.i("CameraImageFastReader", "getUV: i420, width: %d, uStride: %d, vStride: %d", width, uStride, vStride);
                uvLayout = (uStride == width / 2 && vStride == width / 2) ? 31 : 32;
            }
        }
    }

    private void copyRows(ByteBuffer src, int width, int stride, int height) {
        // Reads the whole source into one array, then copies height rows of width bytes while
        // stepping stride bytes per row; width 1080 with stride 1088 skips 8 padding bytes per
        // row.
        int tempLen = src.capacity();
        byte[] tempArray = new byte[tempLen];
        src.get(tempArray);
        int srcPos = 0;
        for (int i = 0; i < height; ++i) {
            // Takes fewer than width bytes when the source ends early, covering a final row that
            // carries no padding.
            frameBuffer.put(tempArray, srcPos, tempLen - srcPos >= width ? width : tempLen - srcPos);
            srcPos += stride;
        }
    }

    @Override
    public void update(Image image, boolean head) {
        super.update(image, head);
        Image.Plane[] planes = image.getPlanes();
        Image.Plane yPlane = planes[0];
        // Order matters: Y is written first, and the chroma planes append after it at the buffer's
        // current position.
        copyYPlane(frameBuffer, yPlane);
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        copyUvPlanes(frameBuffer, uPlane, vPlane);
    }
}
