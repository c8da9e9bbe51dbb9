/*
 * Builds the superclass with a supplier that always yields null; the superclass decides what that
 * means.
 */
package com.valdanor.station.biztools.ocr;

import com.valdanor.almighty.pnnplugins.ocr.AlmightyOcrDetectIdentityImpl;

public class DefaultOcrPlugin extends AlmightyOcrDetectIdentityImpl {
    public DefaultOcrPlugin() {
        super(() -> emptyValue());
    }

    private static Boolean emptyValue() {
        return null;
    }
}
