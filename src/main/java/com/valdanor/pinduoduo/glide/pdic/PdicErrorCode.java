/*
 * Enumerates PDIC decoding failures as codes 100 to 113, each paired with an English description.
 * getCode exposes the number, and describe combines both into the text that PdicException uses as
 * its message.
 */
package com.valdanor.pinduoduo.glide.pdic;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.Locale;

public enum PdicErrorCode {

    //(int errorCode, String describe)
    UNKNOWN(100, "Unknown error"),
    MALLOC_FAILED(101, "Malloc memroy failed"),
    GET_WXGFINFO_FAILED(102, "Get WXGFINFO failed"),
    BITMAP_GETINFO_FAILED(103, "Bitmap get info failed"),
    BITMAP_LOCKPIXELS_FAILED(104, "Bitmap lock pixels failed"),
    BITMAP_UNLOCKPIXELS_FAILED(105, "Bitmap unlock pixels failed"),
    DECODE_PDIC_FAILED(106, "Decode pdic failed"),
    BITMAP_GET_CLASS_FAILED(107, "Bitmap get jni class failed"),
    BITMAP_GET_SET_PIXELS_FAILED(108, "Bitmap get jni setPixels methodID failed"),
    UNSATISFIED_LINK_ERROR(109, "Unsatisfied link error"),

    GET_WIDTH_AND_HEIGHT_ERROR(110, "Get width and height error"),
    IPDIC_DECODER_INIT_ERROR(111, "IPdicDecoder don't init error"),
    IPDIC_DECODER_SIZE_TOO_LARGE(112, "Pdic width or height is too large"),
    NEW_INT_ARRAY_FAILED(113, "new int array failed"),

    ;
    private final String description;

    private int code;

    PdicErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * Locale.ENGLISH fixes the digit format whatever the device locale, so DECODE_PDIC_FAILED
     * yields "PdicError code: 106, description: Decode pdic failed". The method is
     * package-private, so only this package can call it.
     */
    String describe() {
        return SafeCalls.formatLocaleSafely(Locale.ENGLISH,
                "PdicError code: %d, description: %s", code, description);
    }
}
