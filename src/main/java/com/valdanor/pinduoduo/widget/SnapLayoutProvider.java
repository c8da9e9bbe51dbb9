/*
 * Layout-manager queries for span count, orientation, visible item positions and item views by
 * position.
 */
package com.valdanor.pinduoduo.widget;

import android.view.View;

public interface SnapLayoutProvider {

    int getSpanCount();

    int findFirstVisibleItemPosition();

    int findLastCompletelyVisibleItemPosition();

    int getOrientation();

    View findViewByPosition(int position);
}
