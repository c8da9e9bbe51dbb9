/*
 * Both methods return true only when every bit of subFlag is set in allFlags, so a subFlag of 0
 * always matches.
 */
package com.valdanor.pinduoduo.amui.popupwindow.rule;

public class FlagUtils {
    public static boolean hasFlag(int allFlags, int subFlag){
        return (allFlags & subFlag) == subFlag;
    }

    public static boolean hasAllFlags(int allFlags, int subFlag){
        return (allFlags & subFlag) == subFlag;
    }
}
