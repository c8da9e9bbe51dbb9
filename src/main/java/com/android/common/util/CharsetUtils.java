/*
 * Holds a deprecated UTF-8 charset constant and a helper that swaps a null charset for the
 * platform default.
 */
package com.android.common.util;

import java.nio.charset.Charset;

public class CharsetUtils {

    @Deprecated
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static Charset orDefault(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

}
