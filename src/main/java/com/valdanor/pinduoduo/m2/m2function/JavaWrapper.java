package com.valdanor.pinduoduo.m2.m2function;

/**
 * A script symbol (value type 11): each wrapper is a distinct key, equal only to itself, with the
 * description it was made with (null when made without one).
 */
public class JavaWrapper {
    public final String description;

    public JavaWrapper(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Symbol(" + (description == null ? "" : description) + ")";
    }
}
