/*
 * Checked exception thrown by reader validation and native setup failures.
 */
package com.valdanor.pinduoduo.pxing.reader;

public class ReaderException extends Exception {
    public ReaderException() {
        super();
    }

    public ReaderException(String message) {
        super(message);
    }
}
