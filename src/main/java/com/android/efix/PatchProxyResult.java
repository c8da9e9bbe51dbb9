package com.android.efix;

/**
 * A patch dispatch outcome under the type this class's callers declare it with.
 */
public class PatchProxyResult extends PatchResult {
}
