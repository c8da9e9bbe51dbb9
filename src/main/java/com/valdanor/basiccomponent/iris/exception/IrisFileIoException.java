/*
 * IOException subclass built from a message alone, so callers can catch it apart from other
 * IOExceptions.
 */
package com.valdanor.basiccomponent.iris.exception;

import java.io.IOException;

/**
 * 文件系统异常
 */
public class IrisFileIoException extends IOException {
    public IrisFileIoException(String message) {
        super(message);
    }
}
