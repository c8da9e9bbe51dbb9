/*
 * Receives a loaded list with its flags and search key, single filter results, and resets.
 */
package com.valdanor.station.send_home;

import java.util.List;

public interface SendHomePageView {
    void onListLoaded(List<SendHomeData.AggregationItem> items, boolean lazyLoad, int count, String searchKey);

    void onItemUpdated(FilterResponse.FilterResult temp, boolean done);

    void onReset();
}
