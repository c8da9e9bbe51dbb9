/*
 * Pairs a bottom tab view with its icon drawable and label, as RuralHomeComponent builds them.
 */
package com.valdanor.station;

import android.view.View;

public class HomeTab {
    public View view;
    public int iconRes;
    public String desc;

    public HomeTab(View view, int iconRes, String desc) {
        this.view = view;
        this.iconRes = iconRes;
        this.desc = desc;
    }
}
