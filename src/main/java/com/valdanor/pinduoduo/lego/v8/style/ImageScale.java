package com.valdanor.pinduoduo.lego.v8.style;

import android.text.TextUtils;

/**
 * Converts the ellipsize code of style id 52 (the text's truncation) to the TruncateAt the text
 * views take: the code is TruncateAt's ordinal (0 START, 1 MIDDLE, 2 END, 3 MARQUEE); any other
 * code means no ellipsis.
 */
public class ImageScale {
    public static TextUtils.TruncateAt fromInt(int value) {
        TextUtils.TruncateAt[] values = TextUtils.TruncateAt.values();
        if (value < 0 || value > TextUtils.TruncateAt.MARQUEE.ordinal() || value >= values.length) {
            return null;
        }
        return values[value];
    }
}
