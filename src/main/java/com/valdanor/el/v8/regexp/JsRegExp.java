/*
 * Holds a script RegExp's state: the compiled java.util.regex Pattern, the global flag and
 * lastIndex, starting false and 0; toString prints all three.
 */
package com.valdanor.el.v8.regexp;

import java.util.regex.Pattern;

/**
 * 代表一个JavaScript正则表达式实例
 */
public class JsRegExp {
    public Pattern pattern;
    public boolean global = false;
    public int lastIndex = 0;

    @Override
    public String toString() {
        return "RegExp{" +
                "pattern=" + pattern +
                ", global=" + global +
                ", lastIndex=" + lastIndex +
                '}';
    }
}
