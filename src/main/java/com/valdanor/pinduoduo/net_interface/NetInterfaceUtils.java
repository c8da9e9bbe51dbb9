/*
 * Both hooks have empty bodies, so reset and report do nothing.
 */
package com.valdanor.pinduoduo.net_interface;

public class NetInterfaceUtils {
    public static void reset() {
    }

    public static void report(int module, String json) {
    }
}
