/*
 * Static build constants: two scope names and the device API level as text.
 */
package com.android.efix;

import android.os.Build;

public class BuildInfo {
    public static final String[] SCOPES = new String[]{"all", "main"};
    public static final String SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);
}
