/*
 * Runs a decode through a native instance. read checks that the native library is loaded and
 * validates the bitmap and format list. It then creates a native handle, decodes into a two-slot
 * output array and releases the handle, in that order. Subclasses supply the three native steps,
 * which share the handle field stored between them.
 */
package com.valdanor.pinduoduo.pxing.reader;

import android.graphics.Bitmap;

import com.valdanor.pinduoduo.pxing.convert.IntConverter;
import com.valdanor.pinduoduo.pxing.convert.SoLoader;
import com.valdanor.pinduoduo.qrcode.api.ScanResult2;

abstract class BaseReader {
    long handle = 0L;

    /**
     * Each failed precondition throws a ReaderException with its own message before any native
     * handle is created.
     */
    public ScanResult2 read(Bitmap image, int[] formats) throws ReaderException {

        if (!SoLoader.ensureLoaded()) {
            throw new ReaderException("so is not ready");
        }

        if (image == null || image.isRecycled()) {
            throw new ReaderException("Image is null or recycled");
        }

        if (image.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new ReaderException("Only " + Bitmap.Config.ARGB_8888 + " format supported");
        }

        if (formats == null || formats.length == 0) {
            throw new ReaderException("No available decoding formats");
        }

        // The handle is stored in the field because decodeInto and releaseHandle read it from
        // there rather than taking it as a parameter.
        this.handle = allocateHandle(formats);
        if (handle == 0L) {
            throw new ReaderException("Native instance creation error");
        }

        String[] objArr = new String[2];
        int err = decodeInto(image, objArr);
        releaseHandle();

        // The second output slot is parsed as an int, and -1 is used when it is null or not
        // numeric.
        return new ScanResult2(err, objArr[0], IntConverter.toInt(objArr[1], -1));
    }

    abstract long allocateHandle(int[] formats);

    abstract int decodeInto(Bitmap image, String[] objArr);

    abstract void releaseHandle();
}
