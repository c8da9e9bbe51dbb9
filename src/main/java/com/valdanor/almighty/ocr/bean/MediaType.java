/*
 * Kind of media being scanned; OcrSessionJni.applyMediaType passes its value to native code.
 */
package com.valdanor.almighty.ocr.bean;

public enum MediaType {
    Unkown(0),
    Video(1),
    Photo(2);

    public final int value;

    MediaType(int v) {
        value = v;
    }
}
