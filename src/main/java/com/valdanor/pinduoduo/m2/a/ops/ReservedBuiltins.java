/*
 * Declares only an empty init method and holds no state.
 */
package com.valdanor.pinduoduo.m2.a.ops;

public class ReservedBuiltins {

    public static void init() {
    }

}
