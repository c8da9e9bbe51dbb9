/*
 * The three kinds of change passed to FileChangeListener: creation, update and deletion.
 */
package com.valdanor.almighty.file.type;

public enum FileChangeType {
    NEW_CREATE,
    UPDATE,
    DELETE;
}
