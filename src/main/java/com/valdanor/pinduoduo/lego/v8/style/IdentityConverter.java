/*
 * Returns its integer argument unchanged, so 7 yields 7.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public class IdentityConverter {
    public static int identity(int value) {
        return value;
    }
}
