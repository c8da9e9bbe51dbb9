/*
 * App event kinds, each carrying a fixed int from getValue: 0 for float window, 1 for invoke.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public enum ETitanAppEventType {
    kAppEventFloatWindow(0),
    kAppEventInvoke(1),
    ;

    private int value;

    ETitanAppEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
