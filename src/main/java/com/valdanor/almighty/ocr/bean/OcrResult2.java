/*
 * One recognized text field: the string, the rectangle it was found in, and a bitmap. Only the
 * text has a getter. The rect is reachable only through toString, and the bitmap is stored but
 * never exposed.
 */
package com.valdanor.almighty.ocr.bean;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class OcrResult2 {

    private String text;
    private Rect rect;
    private Bitmap bitmap;

    public OcrResult2(String text, Rect rect, Bitmap bitmap) {
        this.text = text;
        this.rect = rect;
        this.bitmap = bitmap;
    }

    public String getText() {
        return text;
    }


    @Override
    public String toString() {
        return "OcrResult{" +
                "text='" + text + '\'' +
                ", rect=" + rect +
                '}';
    }
}
