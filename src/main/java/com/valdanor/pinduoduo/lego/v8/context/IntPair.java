package com.valdanor.pinduoduo.lego.v8.context;

/**
 * Mutable pair of ints; both fields start at 0.
 */
public class IntPair {
    public int first;
    public int second;
}
