/*
 * Outcome of an OCR pass, mapped from native integer codes.
 */
package com.valdanor.almighty.ocr.bean;

public enum ResultCode {

    OK,

    FRAME,

    NO_RESULT,

    /**
     * 不可信
     */
    UNBELIEVABLE,

    OTHER;

    /**
     * Any code other than 1, 4, 5 or 480 maps to OTHER, so fromCode(2) yields OTHER and never
     * throws.
     */
    public static ResultCode fromCode(int code) {
        switch (code) {
            case 1:
                return OK;
            case 4:
                return FRAME;
            case 5:
                return NO_RESULT;
            case 480:
                return UNBELIEVABLE;
            default:
                return OTHER;
        }

    }
}
