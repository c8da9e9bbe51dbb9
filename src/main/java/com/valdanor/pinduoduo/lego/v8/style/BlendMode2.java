package com.valdanor.pinduoduo.lego.v8.style;

import android.text.TextUtils;

/**
 * Property 116, the list's load-more offset (how many cells before the end the next page is
 * asked for), arrives from the writers as text. A whole number is the offset; anything else gives
 * ListComponent's default, 4.
 */
public class BlendMode2 {
    static final int DEFAULT_OFFSET = 4;

    public static int fromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return DEFAULT_OFFSET;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_OFFSET;
        }
    }
}
