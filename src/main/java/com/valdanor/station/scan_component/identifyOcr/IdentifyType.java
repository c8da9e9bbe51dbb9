/*
 * Card kinds the scanner supports, each with a string code passed to the OCR manager and the
 * reporter; toOcrType maps the identity card code to IDENTITY and any other code to GENERAL.
 */
package com.valdanor.station.scan_component.identifyOcr;

import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public enum IdentifyType {

    IDENTITY_CARD_TYPE("identity_card");

    private final String code;

    IdentifyType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    OcrType toOcrType() {
        if (NullSafeOps.safeStringEquals(code, IDENTITY_CARD_TYPE.code)) {
            return OcrType.IDENTITY;
        } else {
            return OcrType.GENERAL;
        }
    }
}
