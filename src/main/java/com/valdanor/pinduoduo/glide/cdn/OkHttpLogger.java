/*
 * Forwards method a to Logger.i and method b to Logger.e, passing tag, format and arguments
 * through unchanged.
 */
package com.valdanor.pinduoduo.glide.cdn;

import com.valdanor.core.log.Logger;

import okhttp3.aa;

public class OkHttpLogger implements aa {
    @Override
    public void a(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
    }

    @Override
    public void b(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
    }
}
