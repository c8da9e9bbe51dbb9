/*
 * Contract for checking a file given a database password; returns the verdict.
 */
package com.valdanor.pinduoduo.storage;

import java.io.File;

public interface FileChecker {
    boolean checkFile(File file, String dbPasswd);
}
