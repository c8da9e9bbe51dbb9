package com.valdanor.pinduoduo.event.encode;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.BitSet;

/**
 * Character tables for spotting values that are already URL-encoded. Each BitSet is indexed by
 * char code, and only codes below 256 are ever set.
 */
public class UrlSafeChars {

    // Characters that may appear in an already encoded value, and the hex digits of an escape.
    static BitSet ALLOWED = new BitSet(256);
    static BitSet HEX_DIGITS = new BitSet(256);

    static {

        // lower-case letters
        for (int ch = 'a'; ch <= 'z'; ch++) {
            ALLOWED.set(ch);
        }

        // upper-case letters, A-F also as hex digits
        for (int ch = 'A'; ch <= 'Z'; ch++) {
            ALLOWED.set(ch);
            // Only upper-case A-F count as hex, so "%2f" is not taken as an escape.
            if (ch <= 'F') HEX_DIGITS.set(ch);
        }

        // digits
        for (int ch = '0'; ch <= '9'; ch++) {
            ALLOWED.set(ch);
            HEX_DIGITS.set(ch);
        }
        // Space is set but never accepted, because isEncoded returns false on any whitespace
        // before it checks this table.
        ALLOWED.set(' ');

        // unreserved characters
        ALLOWED.set('-');
        ALLOWED.set('_');
        ALLOWED.set('.');
        ALLOWED.set('*');

        // '+' stands for an encoded space, and '%' starts a %XX escape.
        ALLOWED.set('+');
        ALLOWED.set('%');
    }


    // True when the string has only allowed characters, no stray '%' and at least one valid %XX escape.
    public static final boolean isEncoded(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        boolean invalid = false;
        boolean gotC = false;
        char[] array = NullSafeOps.safeStringToCharArray(str);

        for (int i = 0; i < array.length; i++) {

            if (Character.isWhitespace(NullSafeOps.safeCharArrayGet(array, i))) {
                return false;
            }

            if (!ALLOWED.get(NullSafeOps.safeCharArrayGet(array, i))) {
                return false;
            }
            NullSafeOps.safeCharArrayGet(array, i);
            if (NullSafeOps.safeCharArrayGet(array, i) == '%') {
                // A '%' in the last two positions cannot have two hex digits after it, so it is
                // invalid.
                if (i >= array.length - 2 || !HEX_DIGITS.get(NullSafeOps.safeCharArrayGet(array, i+1)) || !HEX_DIGITS.get(NullSafeOps.safeCharArrayGet(array, i+2))) {
                    invalid = true;
                } else {
                    gotC = true;
                }
            }
        }
        if (invalid) {
            return false;
        }
        return gotC;
    }


}
