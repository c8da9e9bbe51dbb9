/*
 * Reports how the code choice ended: TYPE_RESULT_OCR carries the chosen code; manual input and
 * early return carry null.
 */
package com.valdanor.station.scan_component.multiOcrCode;

public interface ResultCallback {
    int TYPE_RESULT_MANUAL_INPUT = 2;
    int TYPE_RESULT_OCR = 1;
    int TYPE_RESULT_RETURN = 0;

    void onResult(int resultCode, String code);
}
