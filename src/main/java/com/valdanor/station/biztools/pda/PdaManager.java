package com.valdanor.station.biztools.pda;

import com.valdanor.station.biztools.ocr.OcrListener;

public interface PdaManager {
    void onOcrResult(OcrListener ocrResult, boolean isFail);

    void onOcrReady();

    default void onScanStateChanged(boolean isScanning) {}

    /**
     * Defaults to no code types, returning a new empty array on every call.
     */
    default int[] getCodeTypes() {
        return new int[] {};
    }

    default void onScanTimeout(int timeout, long scanningTime) {}
}
