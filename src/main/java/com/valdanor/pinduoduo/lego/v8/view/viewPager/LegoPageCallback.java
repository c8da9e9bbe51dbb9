/*
 * Receives scroll-state changes and page changes from a pager.
 */
package com.valdanor.pinduoduo.lego.v8.view.viewPager;

public interface LegoPageCallback {
    void onPageScrollStateChanged(int state);

    void onPageChanged(int position, boolean positionOffset);
}
