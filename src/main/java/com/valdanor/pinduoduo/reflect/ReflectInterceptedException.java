/*
 * Checked exception that Reflector throws when shouldIntercept vetoes an operation.
 */
package com.valdanor.pinduoduo.reflect;

public class ReflectInterceptedException extends Exception {

    public ReflectInterceptedException(String detailMessage) {
        super(detailMessage);
    }

}
