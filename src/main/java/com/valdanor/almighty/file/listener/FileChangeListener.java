/*
 * Callback that receives a file's name and whether it was created, updated or deleted.
 */
package com.valdanor.almighty.file.listener;

import com.valdanor.almighty.file.type.FileChangeType;

public interface FileChangeListener {
    void onFileChanged(String fileName, FileChangeType type);
}
