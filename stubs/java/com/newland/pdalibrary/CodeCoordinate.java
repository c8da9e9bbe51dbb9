package com.newland.pdalibrary;

// Stand-in for the scanner engine SDK's CodeCoordinate (native library not available): the
// position of a decoded code, filled by the native side and passed on to preview listeners.
public class CodeCoordinate {
    public int x1, y1, x2, y2, x3, y3, x4, y4;
}
