/*
 * Process-wide static slot for the one EfixAdapter. setAdapter rejects null and must run before
 * getAdapter or getEnvironment, which throw IllegalStateException until then; isInitialized lets
 * callers check without throwing.
 */
package com.android.efix;

public class EfixAdapterHolder {
    private static EfixAdapter adapter;

    public static boolean isInitialized() {
        return adapter != null;
    }

    public static void setAdapter(EfixAdapter adapter) {
        if (adapter == null) {
            throw new IllegalStateException("Efix adapter is null");
        }
        EfixAdapterHolder.adapter = adapter;
    }

    public static EfixAdapter getAdapter() {
        if (adapter == null) {
            throw new IllegalStateException("Efix adapter was not initialized");
        }
        return adapter;
    }

    public static EfixEnvironment getEnvironment() {
        return getAdapter().getEnvironment();
    }
}
