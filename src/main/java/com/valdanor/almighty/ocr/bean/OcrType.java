/*
 * Recognition mode for OcrDetector.init; its value is the integer passed to native setConfig.
 */
package com.valdanor.almighty.ocr.bean;

public enum OcrType {
    GENERAL(0), // 默认的 ocr
    IDENTITY(1), //个人证件 -- 身份证
    BANK_CARD(2),
    CODE_DETECT(3);

    public final int value;

    OcrType(int v) {
        value = v;
    }
}
