package com.selveren.zltdscanimage;

// Stand-in for the scanner engine SDK's CodeCoordinate (native library not available): the four
// corners of a decoded code and the decode timings, filled by the native side.
public class CodeCoordinate {
    private int x1, y1, x2, y2, x3, y3, x4, y4;
    private long decodestart, decodetime, savebmptime;

    public int getX1() { return x1; }
    public int getY1() { return y1; }
    public int getX2() { return x2; }
    public int getY2() { return y2; }
    public int getX3() { return x3; }
    public int getY3() { return y3; }
    public int getX4() { return x4; }
    public int getY4() { return y4; }
    public long getDecodestart() { return decodestart; }
    public long getDecodetime() { return decodetime; }
    public long getSavebmptime() { return savebmptime; }
}
