/*
 * Decodes a bitmap through a native reader handle, keeping only those requested barcode formats
 * that the format config reports as supported. decode2 filters the formats and then hands off to
 * the base class. The base class drives the native lifecycle through the create, decode and
 * destroy hooks overridden here.
 */
package com.valdanor.pinduoduo.pddxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pddxing.logging.Log;
import com.valdanor.pinduoduo.qrcode.api.DecodeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * This implementation can detect and decode all supported formats in one Bitmap.
 */
public class MultiFormatReader extends BaseReader {

    private native long createInstance(int[] formats);

    private native void destroyInstance(long instance);

    private native int decode(long instance, Bitmap bitmap, Object[] ret);

    @Override
    public DecodeResult decode2(Bitmap image, int[] formats) throws ReaderException {
        if (formats == null) {
            throw new ReaderException("Unsupported formats");
        }
        List<Integer> filterFormats = com.valdanor.pinduoduo.qrcode.api.FormatConfig.getSupportedFormats();
        List<Integer> formatsList = new ArrayList<>();

        // For example, requesting {1, 2, 9} when {1, 2} are supported leaves {1, 2}. If no format
        // matches, the call throws below and never reaches the base decode.
        for (int format : formats) {
            if (filterFormats.contains(format)) {
                formatsList.add(format);
            }
        }

        formats = com.valdanor.pinduoduo.pddxing.util.FormatUtils.toIntArray(formatsList);
        if (formats.length == 0) {
            throw new ReaderException("Unsupported formats");
        }

        return super.decode2(image, formats);
    }

    @Override
    long createNativeInstance(int[] formats) {
        Log.i("MultiFormatReader", "createNativeInstance");

        return createInstance(formats);
    }

    @Override
    int decodeNative(Bitmap image, String[] ret) {
        return decode(nativeHandle, image, ret);
    }

    @Override
    void destroyNativeInstance() {
        Log.i("MultiFormatReader", "destroyNativeInstance");
        destroyInstance(nativeHandle);
    }
}
