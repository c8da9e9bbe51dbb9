package com.android.efix;

/**
 * A patch dispatch outcome in the short form some callers read: a is whether the patch ran, b its
 * return value. The static a(...) dispatches through a class's redirect field.
 */
public class h extends PatchResult {
    public boolean a;
    public Object b;

    @Override
    void setHandled(Object result) {
        super.setHandled(result);
        a = true;
        b = result;
    }

    public static i a(Object[] args, Object receiver, PatchRedirect redirect, boolean isStatic, int method) {
        return copy(PatchDispatcher.dispatchRedirect(args, receiver, redirect, isStatic, method), new i());
    }
}
