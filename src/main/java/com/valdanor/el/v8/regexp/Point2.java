/*
 * Holds one x, y coordinate pair in double precision for PathCommand.
 */
package com.valdanor.el.v8.regexp;

class Point2 {
    double x;
    double y;

    Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
