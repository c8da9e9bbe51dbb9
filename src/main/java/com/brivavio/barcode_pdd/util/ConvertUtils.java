/*
 * Turns a Point into a two-element {x, y} array, so (12, 40) becomes [12, 40].
 */
package com.brivavio.barcode_pdd.util;

import android.graphics.Point;

public class ConvertUtils {

    public static int[] pointToArray(Point point) {
        return new int[]{point.x, point.y};
    }
}
