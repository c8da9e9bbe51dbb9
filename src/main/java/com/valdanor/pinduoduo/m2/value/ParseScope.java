package com.valdanor.pinduoduo.m2.value;

/**
 * A linked scope node. parent points to the enclosing scope, and the outermost scope has a null
 * parent.
 */
public class ParseScope {
    public int start;
    public int end;
    public int depth;
    public ParseScope parent;
}
