/*
 * Maps zero to zero and every other value, negatives included, to -1.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public class MinusOneConverter {
    public static int toMinusOne(int value) {
        return value == 0 ? 0 : -1;
    }
}
