package com.valdanor.pinduoduo.storage;

import java.io.File;

public interface StorageApi extends StorageDirProvider {
    /**
     * Implementations receive both the file and a name for it.
     */
    boolean isFileValid(File sourceFile, String fileName);

    boolean deleteFile(File sourceFile, String fileName);
}
