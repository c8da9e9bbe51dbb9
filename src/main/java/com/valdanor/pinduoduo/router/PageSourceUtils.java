/*
 * Keeps three string labels as constants inside a source-retention annotation, so the annotation
 * itself is dropped after compilation.
 */
package com.valdanor.pinduoduo.router;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PageSourceUtils {
    @Retention(RetentionPolicy.SOURCE)
    public @interface JUMP_FROM_NOPAGE_TYPE {
        String PUSH = "push";

        String GLOBAL_NOTIFICATION = "status_bar_notification";

        String SCHEME = "scheme";
    }
}
