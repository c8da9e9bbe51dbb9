/*
 * Callback telling whether scrolling is possible in a given direction.
 */
package com.valdanor.pinduoduo.lego.v8.yoga;

public interface YogaScrollDelegate {
    boolean canScroll(int direction);
}
