/*
 * Predicate that matches any object implementing OcrListener; null never matches, because
 * instanceof is false for null.
 */
package com.valdanor.station.biztools.ocr;

import com.valdanor.router.ModuleService;
import com.valdanor.station.functional.Predicate;

public class InstanceOfIGetOcrResult implements ModuleService,Predicate {
    @Override
    public boolean apply(Object object) {
        return object instanceof OcrListener;
    }
}
