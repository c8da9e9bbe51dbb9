/*
 * Maps an integer code to an Orientation: 0 gives V, 1 gives H, and any other value throws the
 * exception built by ErrorFactory.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.regexp.ErrorFactory;

public class OrientationParser {
    public static Orientation parse(int value) {
        switch (value) {
            case 0:
                return Orientation.V;
            case 1:
                return Orientation.H;
            default:
                throw ErrorFactory.newIllegalStateException("OrientationParser", "Unknown enum value: " + value);
        }
    }
}
