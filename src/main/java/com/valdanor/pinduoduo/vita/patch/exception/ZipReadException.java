/*
 * Checked exception that keeps the underlying IOException as its cause and exposes the entry name,
 * offset, error code and detail as public fields.
 */
package com.valdanor.pinduoduo.vita.patch.exception;

import java.io.IOException;

public class ZipReadException extends Exception {

    public long offset;
    public String entryName;
    public int errorCode;
    public String detail;

    public ZipReadException(IOException e, String entryName, long offset, int errorCode, String detail) {
        super(e);
        this.entryName = entryName;
        this.offset = offset;
        this.errorCode = errorCode;
        this.detail = detail;
    }
}
