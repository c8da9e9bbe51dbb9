/*
 * Emptiness and content comparison for any CharSequence types, tolerating null.
 */
package com.valdanor.almighty.util;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || NullSafeOps.safeCharSequenceLength(str) == 0;
    }

    public static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        // The same reference, including both being null, counts as equal; exactly one null does
        // not.
        if (cs1 == cs2) {
            return true;
        }

        if (cs1 == null || cs2 == null) {
            return false;
        }

        final int length = NullSafeOps.safeCharSequenceLength(cs1);
        if (length != NullSafeOps.safeCharSequenceLength(cs2)) {
            return false;
        }

        // Two Strings use equals; mixed types, such as "ab" and a StringBuilder holding "ab", are
        // compared char by char and match.
        if (cs1 instanceof String && cs2 instanceof String) {
            return cs1.equals(cs2);
        }

        // Step-wise comparison
        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

}
