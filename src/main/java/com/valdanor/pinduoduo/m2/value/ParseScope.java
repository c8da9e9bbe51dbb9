package com.valdanor.pinduoduo.m2.value;

/**
 * A linked scope node (the interpreter's try frame). parent points to the enclosing scope, and the
 * outermost scope has a null parent. catchPc/finallyPc are the code addresses of the catch and
 * finally blocks (-1 when absent); resumePc is where a finally entered on the normal path returns.
 */
public class ParseScope {
    public int catchPc;
    public int finallyPc;
    public int resumePc;
    public ParseScope parent;
}
