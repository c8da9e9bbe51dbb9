package com.android.efix;

/**
 * handled true means the patch ran and result replaces the original return value.
 */
public class PatchResult {
    public boolean handled;
    public Object result;

    /**
     * The instrumented callers read the same flag and value under these names too; setHandled sets
     * them all together.
     */
    public boolean isHandled;
    public boolean intercepted;
    public boolean isIntercepted;
    public boolean patched;
    public boolean isPatched;
    public boolean isSupported;
    public boolean isSuccess;
    public Object value;

    void setHandled(Object result) {
        handled = isHandled = intercepted = isIntercepted = patched = isPatched = isSupported = isSuccess = true;
        this.result = value = result;
    }

    /**
     * Copies an outcome into the result type a caller's form returns; an unhandled one stays unset.
     */
    static <T extends PatchResult> T copy(PatchResult from, T to) {
        if (from.handled) {
            to.setHandled(from.result);
        }
        return to;
    }
}
