/*
 * Exposes three experiment switches as static booleans, each reading one fixed key. The first two
 * use AbTest.isFlowControl with true as the second argument, the third uses AbTest.isTrue with
 * false.
 */
package com.valdanor.pinduoduo.app_base_ui.dialog;

import com.valdanor.core.ab.AbTest;

public class BaseUiAbTest {

    public static boolean isNewHourFeatureEnabled() {
        return AbTest.instance().isFlowControl("ab_base_ui_enable_date_picker_new_hour_feature_6480", true);
    }

    public static boolean isDatePickerEdgeCaseFixEnabled() {
        return AbTest.instance().isFlowControl("ab_base_ui_fix_date_picker_edge_case_6480", true);
    }

    public static boolean isMaxMinSameCaseFixEnabled() {
        return AbTest.isTrue("ab_base_ui_fix_max_min_same_case_6640", false);
    }

}
