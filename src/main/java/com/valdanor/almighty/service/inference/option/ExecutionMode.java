/*
 * Lists execution modes; each carries an int value equal to its declaration position: 0, 1 and 2.
 */
package com.valdanor.almighty.service.inference.option;

public enum ExecutionMode {
    // backend as default
    BACKEND(0),
    // normal
    NORMAL(1),
    // realtime
    REALTIME(2);

    public final int value;
    ExecutionMode(int value) {
        this.value = value;
    }
}
