/*
 * Callback with empty default hooks, so subclasses override only the hooks they need.
 */
package com.valdanor.station.uikit.widgets;

public abstract class TimeRangeCallback {

    public void onRangeSelected(long startTimestamp, long endTimestamp) {

    }

    public void onReset() {

    }

}
