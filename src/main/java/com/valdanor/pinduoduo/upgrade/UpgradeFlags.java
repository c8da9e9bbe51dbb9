/*
 * Holds one process-wide static switch, false until some code sets it.
 */
package com.valdanor.pinduoduo.upgrade;

public class UpgradeFlags {
    public static boolean enabled;
}
