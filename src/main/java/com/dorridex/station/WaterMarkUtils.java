/*
 * Checks an image buffer's size against width, height and format, then hands it to a native
 * watermark routine along with the angle, text settings, image tag and listener. Both the public
 * method and the native call are static synchronized, so all watermark calls in the process run
 * one at a time.
 */
package com.dorridex.station;

public class WaterMarkUtils {
    public synchronized static void addWaterMark(byte[] data, long length, int width, int height, int angle, int format,
                                                 int text_height,int text_position,int text_color,String imgTag,AddWaterMarkListener listener) {
        // There is no handle here; a null buffer or size mismatch throws IllegalArgumentException
        // before native code is reached.
        if (!checkDataLength(data, length, width, height, format)) {
            throw new IllegalArgumentException("Illegal data format");
        }
        nativeAddWaterMark(data, length, width, height, angle, format,text_height,text_position,text_color,imgTag,listener);
    }

    private static synchronized native void nativeAddWaterMark(byte[] data, long length, int dataWidth, int dataHeight, int dataAngle, int dataFormat,
                                                       int text_height,int text_position,int text_color,String imgTag,AddWaterMarkListener listener);

    // The expected buffer size depends on the pixel format: 3, 1.5 or 4 bytes per pixel.
    private static boolean checkDataLength(byte[] data, long length, int width, int height, int format) {
        if (data == null) {
            return false;
        }
        switch (format) {
        case 0:
        case 1:
            if (length == width * height * 3) {
                return true;
            }
            break;
        case 2:
        case 3:
        case 6:
            if (length == width * height * 3 / 2) {
                return true;
            }
            break;
        case 4:
        case 5:
            if (length == width * height * 4) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }
}
