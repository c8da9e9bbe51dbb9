/*
 * Package-private enum of five path element kinds; ordinal() follows this declaration order.
 */
package com.valdanor.el.v8.regexp;

enum PathElementType {
    kCGPathElementAddCurveToPoint,
    kCGPathElementAddQuadCurveToPoint,
    kCGPathElementMoveToPoint,
    kCGPathElementAddLineToPoint,
    kCGPathElementCloseSubpath
}
