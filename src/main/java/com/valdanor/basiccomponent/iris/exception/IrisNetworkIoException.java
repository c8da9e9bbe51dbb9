/*
 * IOException subclass built from a message alone, distinct from the other Iris IOException types.
 */
package com.valdanor.basiccomponent.iris.exception;

import java.io.IOException;

/**
 * 网络异常
 */
public class IrisNetworkIoException extends IOException {
    public IrisNetworkIoException(String message) {
        super(message);
    }
}
