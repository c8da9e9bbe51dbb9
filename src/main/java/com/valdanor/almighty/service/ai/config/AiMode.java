/*
 * Three model run modes, each carrying an int code: 0, 1 or 2.
 */
package com.valdanor.almighty.service.ai.config;

public enum AiMode {
    BACKEND(0),
    NORMAL(1),
    REALTIME(2);

    public final int value;

    AiMode(int value) {
        this.value = value;
    }
}
