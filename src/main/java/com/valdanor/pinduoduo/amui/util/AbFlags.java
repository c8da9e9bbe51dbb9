/*
 * Boolean feature switches, each read from AbTest with a default of true. The first three use
 * isFlowControl and the last two use AbTest.isTrue. Every call queries AbTest again, so the result
 * depends on when a caller reads it: PmmTracker stores its flag once when its class loads, while
 * ExceptionSafe checks its flag on each handled exception.
 */
package com.valdanor.pinduoduo.amui.util;

import com.valdanor.core.ab.AbTest;

public class AbFlags {
    public static boolean isExceptionSafeReportEnabled() {
        return AbTest.instance().isFlowControl("ab_open_exception_safe_report_5300", true);
    }

    public static boolean isIconViewTypefaceCacheEnabled() {
        return AbTest.instance().isFlowControl("ab_amui_library_enable_icon_view_typeface_cache", true);
    }

    public static boolean isPmmReportEnabled() {
        return AbTest.instance().isFlowControl("ab_amui_library_enable_report_pmm_5920", true);
    }

    public static boolean isReplaceTintValueWayEnabled() {
        return AbTest.isTrue("ab_social_library_enable_replace_get_tint_value_way_7010", true);
    }

    public static boolean isInitDefaultColorFilterEnabled() {
        return AbTest.isTrue("ab_social_library_enable_init_default_color_filter_7010", true);
    }
}
