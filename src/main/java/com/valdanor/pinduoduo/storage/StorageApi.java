package com.valdanor.pinduoduo.storage;

import java.io.File;

public interface StorageApi extends StorageDirProvider {
    /**
     * Implementations receive both the file and a tag naming the caller.
     */
    boolean delete(File sourceFile, String callerTag);

    boolean deleteFile(File sourceFile, String callerTag);
}
