package com.valdanor.pinduoduo.basekit.commonutil;

/**
 * Placeholder for the app's decoder of hidden strings (the literals the code keeps encoded, such
 * as pmm's ReportRequestManager fallback hosts). The decoder is not written here: the project's
 * rules forbid writing one, so this class decodes nothing. {@link #decode(String)} returns the
 * bytes of the string it is given, unchanged, and no host comes out of it. Where a run needs a
 * report host, point the setting (ReportRequestConfig's origin/backup hosts) at this machine.
 */
public class StringCallback {

    public static byte[] decode(String value) {
        return value.getBytes();
    }
}
