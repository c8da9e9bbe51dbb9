/*
 * Pairs an integer kind with a string value; the constructor always overwrites the -1 default of
 * kind.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

public class AbExpPair {

    private int kind = -1;

    private String value;

    public AbExpPair(int kind, String value) {
        this.kind = kind;
        this.value = value;
    }
}
