/*
 * Equality that tolerates null (true when both values are null) and an order-sensitive hash over
 * several values.
 */
package com.valdanor.almighty.util;

import java.util.Arrays;

public class ObjectUtils {

    public static boolean equalsSafe(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hashAll(Object... objects) {
        return Arrays.hashCode(objects);
    }
}
