/*
 * Message-less checked exception whose public flags and error code callers set directly;
 * setFileInfo records file name and size.
 */
package com.valdanor.pinduoduo.vita.patch.exception;

public class ZipVerifyException extends Exception {


    public boolean isRetryable;
    public boolean isFatal;
    public String fileName;
    public long fileSize;
    public int errorCode;

    public void setFileInfo(String fileName, long fileSize) {
        this.fileName = fileName;
        this.fileSize = fileSize;
    }
}
