package com.android.efix;

/**
 * A class's patch redirect field under the type this class's callers declare it with.
 */
public interface b extends PatchRedirect {
}
