package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * The log level handed to the native client; INFO is the one the clients ask for.
 */
public enum TLogLevel {
    INFO(2);

    private final int value;

    private TLogLevel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
