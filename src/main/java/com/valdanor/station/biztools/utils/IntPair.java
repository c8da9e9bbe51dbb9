/*
 * Mutable pair of ints, both starting at zero.
 */
package com.valdanor.station.biztools.utils;

public class IntPair {
    public int first = 0;
    public int second = 0;
}
