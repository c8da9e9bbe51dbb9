package com.valdanor.pinduoduo.widget;

import android.view.View;

/**
 * Layout-level queries and child lookup by position used for snapping.
 */
public interface SnapLayoutProvider {

    int H();

    int aB();

    int aD();

    int aa();

    View ae(int position);
}
