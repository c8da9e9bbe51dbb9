package com.android.efix;

/**
 * A redirect dispatch outcome in the short form its callers read: a is whether the patch ran, b its
 * return value.
 */
public class i extends PatchResult {
    public boolean a;
    public Object b;

    @Override
    void setHandled(Object result) {
        super.setHandled(result);
        a = true;
        b = result;
    }
}
