package com.valdanor.station.biztools.pda;

import com.valdanor.station.biztools.ocr.OcrListener;

public interface PdaManager {
    void onOcrResult(OcrListener ocrResult, boolean isFail);

    void onOcrReady();

    /** Starts the device scanner, handing its results to the given listener. */
    void init(OcrListener listener, boolean force);

    /** Stops the device scanner and lets go of its listener. */
    void destroy();

    /** Records a press of a scan key, for the scan timing reports. */
    void recordKeyEvent(int keyCode, long downTs);

    /** The key codes of the device's scan keys; null when unknown. */
    int[] getKeyCodes();

    /** The scan screen's recognise switch (mobiles are recognised while it is on). */
    void setSwitchState(boolean on);

    default void onScanStateChanged(boolean isScanning) {}

    /**
     * Defaults to no code types, returning a new empty array on every call.
     */
    default int[] getCodeTypes() {
        return new int[] {};
    }

    default void onScanTimeout(int timeout, long scanningTime) {}
}
