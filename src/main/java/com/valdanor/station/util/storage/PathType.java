package com.valdanor.station.util.storage;

/**
 * The app's folders in external storage (see ExternalStorage.getStorageFile).
 */
public enum PathType {
    /**
     * Images kept from OCR scans.
     */
    OCR_SAVE("ocr_save");

    private final String dir;

    PathType(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
