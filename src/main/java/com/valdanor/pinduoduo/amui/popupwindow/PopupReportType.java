/*
 * String labels for popup window show and dismiss stages, grouped as constants.
 */
package com.valdanor.pinduoduo.amui.popupwindow;

public @interface PopupReportType {
    String DISMISS = "dismiss";
    String PREPARE_SHOW = "prepare_show";
    String REAL_SHOW_IMPL = "real_show_impl";
    String DISMISS_WINDOW = "dismiss_window";
}
