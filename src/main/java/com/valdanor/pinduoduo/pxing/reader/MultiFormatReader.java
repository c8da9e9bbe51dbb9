/*
 * Narrows the requested formats to those listed by FormatRegistry before the base read runs, and
 * binds the three native steps to this class's native methods.
 */
package com.valdanor.pinduoduo.pxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.qrcode.api.FormatRegistry;
import com.valdanor.pinduoduo.qrcode.api.ScanResult2;

import java.util.ArrayList;
import java.util.List;

public class MultiFormatReader extends BaseReader {
    @Override
    public ScanResult2 read(Bitmap image, int[] formats) throws ReaderException {

        // A null array is rejected here because the loop below would otherwise fail on it before
        // the base check runs.
        if (formats == null) {
            throw new ReaderException("Unsupported formats");
        }
        List<Integer> availableList = FormatRegistry.getSupportedFormats();
        List<Integer> qualifiedList = new ArrayList<>();
        // For example, if formats is {1, 2, 99} and only 1 and 2 are supported, qualifiedList
        // becomes [1, 2]. If none are supported, the read fails with "Unsupported formats".
        for (int format : formats) {
            if (availableList.contains(format)) {
                qualifiedList.add(format);
            }
        }

        formats = IntConverter.toIntArray(qualifiedList); // 更新解码格式
        if (formats.length == 0) {
            throw new ReaderException("Unsupported formats");
        }
        return super.read(image, formats);
    }

    @Override
    long allocateHandle(int[] formats) {
        return createInstance(formats);
    }

    @Override
    int decodeInto(Bitmap image, String[] objArr) {
        return decode(handle, image, objArr);
    }

    @Override
    void releaseHandle() {
        destroyInstance(handle);
    }

    /**
     * Returns 0 on failure, which the base read turns into "Native instance creation error".
     */
    private native long createInstance(int[] formats);

    private native int decode(long handle, Bitmap image, Object[] objArr);

    private native void destroyInstance(long handle);
}
