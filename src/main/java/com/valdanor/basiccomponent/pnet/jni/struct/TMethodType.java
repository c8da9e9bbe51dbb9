package com.valdanor.basiccomponent.pnet.jni.struct;

/**
 * The HTTP method of a request, as its number crosses the native boundary.
 */
public enum TMethodType {
    GET(0),
    POST(1),
    PUT(2),
    PATCH(3),
    DELETE(4);

    private final int value;

    private TMethodType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
