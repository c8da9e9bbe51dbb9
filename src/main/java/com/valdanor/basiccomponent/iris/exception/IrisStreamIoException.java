/*
 * IOException subclass built from a message alone, catchable separately from the file and network
 * variants.
 */
package com.valdanor.basiccomponent.iris.exception;

import java.io.IOException;

/**
 * 网络流异常
 */
public class IrisStreamIoException extends IOException {
    public IrisStreamIoException(String message) {
        super(message);
    }
}
