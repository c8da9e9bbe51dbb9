package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * The state the native client reports with a response; completed means the whole body is in.
 */
public enum TResponseState {
    kRespStateCompleted(1);

    private final int value;

    private TResponseState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
