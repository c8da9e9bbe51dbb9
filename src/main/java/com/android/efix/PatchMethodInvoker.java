package com.android.efix;

/**
 * Receives the method id and its packed arguments, and returns the patched method's result.
 */
public interface PatchMethodInvoker {
    Object invoke(int method, Object[] subject);
}
