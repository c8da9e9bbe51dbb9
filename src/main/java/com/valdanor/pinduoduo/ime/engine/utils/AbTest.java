/*
 * Forwards a gray-flag lookup and its default value to the instance returned by core
 * AbTest.instance().
 */
package com.valdanor.pinduoduo.ime.engine.utils;


public class AbTest {
    public static boolean getGrayValue(String key, boolean defaultVal) {
        return com.valdanor.core.ab.AbTest.instance().getGrayValue(key, defaultVal);
    }
}
