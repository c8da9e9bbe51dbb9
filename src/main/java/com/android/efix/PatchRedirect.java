package com.android.efix;

/**
 * Per-class patch entry: a patch sets an instrumented class's static redirect field to one of these,
 * and the class's methods dispatch through it; null means the class is not patched.
 */
public interface PatchRedirect extends PatchMethodInvoker {
    boolean isSupported(int method);
}
