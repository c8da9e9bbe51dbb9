package com.android.efix;

/**
 * handled true means the patch ran and result replaces the original return value.
 */
public class PatchResult {
    public boolean handled;
    public Object result;
}
